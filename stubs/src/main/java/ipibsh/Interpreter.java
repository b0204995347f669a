// Stands in for ipibsh.Interpreter, the renamed BeanShell's interpreter with a pool of instances and
// the simpleCondition switch; evaluates with bsh 2.0b6 (org.apache-extras.beanshell).
// With simpleCondition set, == and != compare values (strings by their text, numbers by value) and
// a name without a value compares as "": each "a == b" is rewritten to valueEquals(a, b).
package ipibsh;

import bsh.JavaCharStream;
import bsh.ParserTokenManager;
import bsh.TargetError;
import bsh.Token;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Interpreter {

	private static final List<Interpreter> pool = new ArrayList<Interpreter>();

	/** Tokens that end an operand of == or != (operators of lower precedence, separators). */
	private static final List<String> BOUNDS = Arrays.asList("==", "!=", "&&", "||", "&", "|", "^", "?", ":",
			",", ";", "=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=", ">>=", ">>>=");

	public boolean simpleCondition;

	private final bsh.Interpreter bsh = new bsh.Interpreter();
	private NameSpace global = new NameSpace(bsh.getNameSpace());

	public static synchronized Interpreter getInstance() {
		return pool.isEmpty() ? new Interpreter() : pool.remove(pool.size() - 1);
	}

	/** Takes the interpreter back with a fresh top scope and simpleCondition off. */
	public static synchronized void release(Interpreter interpreter) {
		interpreter.simpleCondition = false;
		interpreter.global = new NameSpace(interpreter.bsh.getNameSpace());
		pool.add(interpreter);
	}

	public NameSpace getNameSpace() {
		return global;
	}

	public Object eval(String script, NameSpace nameSpace) throws EvalError {
		if (simpleCondition)
			script = String.join(" ", valueComparisons(tokens(script)));
		return eval(new StringReader(script), nameSpace, "inline evaluation");
	}

	public Object eval(Reader in, NameSpace nameSpace, String sourceFile) throws EvalError {
		try {
			return Primitive.fromBsh(bsh.eval(in, nameSpace.scope, sourceFile));
		} catch (TargetError e) {
			throw new EvalError(e.getMessage() + ": " + e.getTarget(), e.getErrorSourceFile(), e.getErrorLineNumber());
		} catch (bsh.EvalError e) {
			throw new EvalError(e.getMessage(), e.getErrorSourceFile(), e.getErrorLineNumber());
		}
	}

	/** What == and != mean in a simple condition. */
	public static boolean valueEquals(Object a, Object b) {
		if (a == null || b == null)
			return a == b;
		if (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character)
			return a.toString().equals(b.toString());
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return a.equals(b);
	}

	private static List<String> tokens(String script) {
		ParserTokenManager lexer = new ParserTokenManager(new JavaCharStream(new StringReader(script)));
		List<String> tokens = new ArrayList<String>();
		for (Token t = lexer.getNextToken(); t.kind != 0; t = lexer.getNextToken())
			tokens.add(t.image);
		return tokens;
	}

	private static List<String> valueComparisons(List<String> t) {
		for (int op = firstComparison(t, 0); op >= 0; ) {
			int from = op;
			for (int depth = 0; from > 0; from--) {
				String s = t.get(from - 1);
				if (")]}".contains(s))
					depth++;
				else if ("([{".contains(s) && depth-- == 0 || depth == 0 && BOUNDS.contains(s))
					break;
			}
			int to = op + 1;
			for (int depth = 0; to < t.size(); to++) {
				String s = t.get(to);
				if ("([{".contains(s))
					depth++;
				else if (")]}".contains(s) && depth-- == 0 || depth == 0 && BOUNDS.contains(s))
					break;
			}
			List<String> out = new ArrayList<String>(t.subList(0, from));
			if (t.get(op).equals("!="))
				out.add("!");
			out.add("ipibsh.Interpreter.valueEquals");
			out.add("(");
			out.addAll(operand(t.subList(from, op)));
			out.add(",");
			out.addAll(operand(valueComparisons(new ArrayList<String>(t.subList(op + 1, to)))));
			out.add(")");
			int next = out.size();
			out.addAll(t.subList(to, t.size()));
			t = out;
			op = firstComparison(t, next);
		}
		return t;
	}

	private static int firstComparison(List<String> t, int from) {
		for (int i = from; i < t.size(); i++)
			if (t.get(i).equals("==") || t.get(i).equals("!="))
				return i;
		return -1;
	}

	/** A bare name without a value stands for "". */
	private static List<String> operand(List<String> tokens) {
		String s = tokens.get(0);
		if (tokens.size() != 1 || !Character.isJavaIdentifierStart(s.charAt(0))
				|| Arrays.asList("true", "false", "null", "this", "super", "void").contains(s))
			return tokens;
		return Arrays.asList("(", s, "==", "void", "?", "\"\"", ":", s, ")");
	}
}
