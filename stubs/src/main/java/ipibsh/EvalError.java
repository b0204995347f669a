// Stands in for ipibsh.EvalError, the renamed BeanShell's script error: carries the message, source
// and line of a bsh 2.0b6 (org.apache-extras.beanshell) error, or a message the project raises itself.
package ipibsh;

public class EvalError extends Exception {

	private final String sourceFile;
	private final int lineNumber;

	public EvalError(String message) {
		this(message, null, -1);
	}

	EvalError(String message, String sourceFile, int lineNumber) {
		super(message);
		this.sourceFile = sourceFile;
		this.lineNumber = lineNumber;
	}

	public String getErrorSourceFile() {
		return sourceFile;
	}

	public int getErrorLineNumber() {
		return lineNumber;
	}
}
