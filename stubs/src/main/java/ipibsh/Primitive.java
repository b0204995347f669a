// Stands in for ipibsh.Primitive, the renamed BeanShell's wrapper of a primitive value (and of VOID,
// "no such variable", and NULL): holds the bsh 2.0b6 Primitive it hands on to the interpreter.
package ipibsh;

public final class Primitive {

	public static final Primitive VOID = new Primitive(bsh.Primitive.VOID);
	public static final Primitive NULL = new Primitive(bsh.Primitive.NULL);

	final bsh.Primitive value;

	private Primitive(bsh.Primitive value) {
		this.value = value;
	}

	public Primitive(boolean v) { this(new bsh.Primitive(v)); }
	public Primitive(byte v) { this(new bsh.Primitive(v)); }
	public Primitive(short v) { this(new bsh.Primitive(v)); }
	public Primitive(char v) { this(new bsh.Primitive(v)); }
	public Primitive(int v) { this(new bsh.Primitive(v)); }
	public Primitive(long v) { this(new bsh.Primitive(v)); }
	public Primitive(float v) { this(new bsh.Primitive(v)); }
	public Primitive(double v) { this(new bsh.Primitive(v)); }

	/** A number that is no wrapper type (BigDecimal, ...) is held as its double value. */
	public Primitive(Number v) {
		this(new bsh.Primitive(bsh.Primitive.isWrapperType(v.getClass()) ? (Object) v : Double.valueOf(v.doubleValue())));
	}

	public Object getValue() {
		return value.getValue();
	}

	public String toString() {
		return value.toString();
	}

	/** Project-side value to interpreter-side value. */
	static Object toBsh(Object v) {
		return v instanceof Primitive ? ((Primitive) v).value : v;
	}

	/** Interpreter-side value to the project side: plain Java values, VOID and NULL as Primitive. */
	static Object fromBsh(Object v) {
		if (v == bsh.Primitive.VOID)
			return VOID;
		if (v == bsh.Primitive.NULL)
			return NULL;
		return v instanceof bsh.Primitive ? ((bsh.Primitive) v).getValue() : v;
	}
}
