// Stand-in for the maker's condition evaluator (com.brarotro.tools.expr). A condition is read and
// evaluated in one pass:
//   or:         and { ("||" | "or") and }
//   and:        not { ("&&" | "and") not }
//   not:        "!" not | comparison          ("!" applies to the whole comparison after it)
//   comparison: operand [ ("==" | "=" | "!=" | "<>" | "<" | "<=" | ">" | ">=") operand ]
//   operand:    ( "(" or ")" | 'text' | "text" | number | true | false | name ) { "." method "(" [ or { "," or } ] ")" }
// Names (letters, digits, _ and [ ]) are looked up in the ValueFetcher; a method is called on the
// value's Java object (for example equals, length). A value alone is true when it is true or "true".
package com.brarotro.tools.expr;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class ExpressionParser {

	private static final String[] OPERATORS = { "==", "!=", "<>", "<=", ">=", "=", "<", ">" };

	private final String text;
	private final ValueFetcher fetcher;
	private int pos = 0;

	private ExpressionParser(String text, ValueFetcher fetcher) {
		this.text = text;
		this.fetcher = fetcher;
	}

	public static boolean evaluateExpression(String expression, ValueFetcher fetcher) {
		ExpressionParser parser = new ExpressionParser(expression, fetcher);
		boolean result = parser.or();
		parser.skipSpaces();
		if (parser.pos < expression.length())
			throw parser.error("Unexpected text");
		return result;
	}

	private boolean or() {
		boolean result = and();
		while (accept("||") || acceptWord("or"))
			result = and() | result;
		return result;
	}

	private boolean and() {
		boolean result = not();
		while (accept("&&") || acceptWord("and"))
			result = not() & result;
		return result;
	}

	private boolean not() {
		if (accept("!"))
			return !not();
		return comparison();
	}

	private boolean comparison() {
		ExprValue left = operand();
		for (String op : OPERATORS) {
			if (accept(op)) {
				ExprValue right = operand();
				int cmp = left.compareTo(right);
				switch (op) {
				case "==": case "=": return cmp == 0;
				case "!=": case "<>": return cmp != 0;
				case "<=": return cmp <= 0;
				case ">=": return cmp >= 0;
				case "<": return cmp < 0;
				default: return cmp > 0;
				}
			}
		}
		return left.value instanceof Boolean ? ((Boolean) left.value).booleanValue()
			: "true".equalsIgnoreCase(left.toString());
	}

	private ExprValue operand() {
		skipSpaces();
		if (pos >= text.length())
			throw error("Missing operand");
		char c = text.charAt(pos);
		ExprValue value;
		if (accept("(")) {
			value = new ExprValue(or());
			expect(")");
		} else if (c == '"' || c == '\'') {
			int end = text.indexOf(c, pos + 1);
			if (end == -1)
				throw error("Unclosed string");
			value = new ExprValue(text.substring(pos + 1, end));
			pos = end + 1;
		} else if (Character.isDigit(c) || c == '-') {
			int start = pos++;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			String number = text.substring(start, pos);
			value = number.indexOf('.') == -1 ? new ExprValue(Integer.parseInt(number))
				: new ExprValue(Double.parseDouble(number));
		} else {
			String name = name();
			if (name.equals("true") || name.equals("false"))
				value = new ExprValue(name.equals("true"));
			else
				value = fetcher.getVariableValue(name);
		}
		while (accept(".")) {
			String method = name();
			expect("(");
			ArrayList<Object> args = new ArrayList<Object>();
			if (!accept(")")) {
				do {
					args.add(operand().value);
				} while (accept(","));
				expect(")");
			}
			value = call(value, method, args.toArray());
		}
		return value;
	}

	private ExprValue call(ExprValue target, String name, Object[] args) {
		for (Method m : target.value.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != args.length)
				continue;
			Object result;
			try {
				result = m.invoke(target.value, args);
			} catch (IllegalArgumentException e) {
				continue;
			} catch (Exception e) {
				throw error("Cannot call " + name + ": " + e);
			}
			if (result instanceof Boolean)
				return new ExprValue(((Boolean) result).booleanValue());
			if (result instanceof Integer || result instanceof Short || result instanceof Byte)
				return new ExprValue(((Number) result).intValue());
			if (result instanceof Number)
				return new ExprValue(((Number) result).doubleValue());
			if (result instanceof Date)
				return new ExprValue((Date) result);
			return new ExprValue(result == null ? "" : result.toString());
		}
		throw error("No method " + name + " with " + args.length + " arguments on " + target.value.getClass().getName());
	}

	private String name() {
		skipSpaces();
		int start = pos;
		while (pos < text.length() && isNameChar(text.charAt(pos)))
			pos++;
		if (start == pos)
			throw error("Name expected");
		return text.substring(start, pos);
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '[' || c == ']';
	}

	private boolean accept(String token) {
		skipSpaces();
		if (!text.startsWith(token, pos))
			return false;
		pos += token.length();
		return true;
	}

	private boolean acceptWord(String word) {
		skipSpaces();
		int end = pos + word.length();
		if (!text.regionMatches(true, pos, word, 0, word.length()) || (end < text.length() && isNameChar(text.charAt(end))))
			return false;
		pos = end;
		return true;
	}

	private void expect(String token) {
		if (!accept(token))
			throw error("'" + token + "' expected");
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at " + pos + " in: " + text);
	}
}
