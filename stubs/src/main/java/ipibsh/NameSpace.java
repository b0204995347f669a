// Stands in for ipibsh.NameSpace, the renamed BeanShell's variable scope whose lookups and
// assignments the project overrides (getVariable, getVariableImpl, setVariable, setTypedVariable).
// Each one owns a bsh 2.0b6 NameSpace (Scope) that the interpreter evaluates in; the Scope sends
// the interpreter's lookups and assignments to these overridable methods and keeps the plain
// variables in its own table.
package ipibsh;

import bsh.Modifiers;
import bsh.UtilEvalError;

public class NameSpace {

	private final NameSpace parent;
	final Scope scope;

	public NameSpace(NameSpace parent, String name) {
		this.parent = parent;
		// A null parent throws NullPointerException here, where BeanShell's NameSpace accepts one
		// as a top-level scope.
		scope = new Scope(parent.scope, name);
	}

	/** The top scope of an interpreter, under bsh's own global namespace (default imports, commands). */
	NameSpace(bsh.NameSpace global) {
		parent = null;
		scope = new Scope(global, "global");
	}

	public NameSpace getParent() {
		return parent;
	}

	public Object getVariable(String name) throws EvalError {
		return getVariable(name, true);
	}

	/** The value of the name, or Primitive.VOID when it has none. */
	public Object getVariable(String name, boolean recurse) throws EvalError {
		Object value = getVariableImpl(name, recurse);
		return value == null ? Primitive.VOID : value;
	}

	/** The value of a plain variable of this scope (and, with recurse, of the enclosing ones), or null. */
	protected Object getVariableImpl(String name, boolean recurse) throws EvalError {
		Object value;
		try {
			value = scope.plainValue(name, recurse && parent == null);
		} catch (UtilEvalError e) {
			throw new EvalError(e.getMessage());
		}
		if (value == bsh.Primitive.VOID)
			value = null;
		else
			value = Primitive.fromBsh(value);
		if (value == null && recurse && parent != null)
			value = parent.getVariableImpl(name, true);
		return value;
	}

	/** Sets the variable where it is already defined in the chain of scopes, otherwise here. */
	public void setVariable(String name, Object value) throws EvalError {
		try {
			scope.setPlain(name, value == null ? bsh.Primitive.NULL : Primitive.toBsh(value));
		} catch (UtilEvalError e) {
			throw new EvalError(e.getMessage());
		}
	}

	public void setTypedVariable(String name, Class type, Object value, boolean isFinal) throws EvalError {
		Modifiers modifiers = new Modifiers();
		if (isFinal)
			modifiers.addModifier(Modifiers.FIELD, "final");
		try {
			scope.setPlainTyped(name, type, Primitive.toBsh(value), modifiers);
		} catch (UtilEvalError e) {
			throw new EvalError(e.getMessage());
		}
	}

	/** The bsh namespace the interpreter works in, handing variable access to the enclosing NameSpace. */
	final class Scope extends bsh.NameSpace {

		Scope(bsh.NameSpace parent, String name) {
			super(parent, name);
		}

		public Object getVariable(String name, boolean recurse) throws UtilEvalError {
			try {
				return Primitive.toBsh(NameSpace.this.getVariable(name, recurse));
			} catch (EvalError e) {
				throw new UtilEvalError(e.getMessage());
			}
		}

		public void setVariable(String name, Object value, boolean strictJava) throws UtilEvalError {
			try {
				NameSpace.this.setVariable(name, Primitive.fromBsh(value));
			} catch (EvalError e) {
				throw new UtilEvalError(e.getMessage());
			}
		}

		public void setVariableOrProperty(String name, Object value, boolean strictJava) throws UtilEvalError {
			setVariable(name, value, strictJava);
		}

		public void setTypedVariable(String name, Class type, Object value, Modifiers modifiers) throws UtilEvalError {
			try {
				NameSpace.this.setTypedVariable(name, type, Primitive.fromBsh(value),
						modifiers != null && modifiers.hasModifier("final"));
			} catch (EvalError e) {
				throw new UtilEvalError(e.getMessage());
			}
		}

		Object plainValue(String name, boolean recurse) throws UtilEvalError {
			return super.getVariable(name, recurse);
		}

		void setPlain(String name, Object value) throws UtilEvalError {
			super.setVariable(name, value, false);
		}

		void setPlainTyped(String name, Class type, Object value, Modifiers modifiers) throws UtilEvalError {
			super.setTypedVariable(name, type, value, modifiers);
		}
	}
}
