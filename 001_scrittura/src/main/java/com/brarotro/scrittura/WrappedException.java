/*
 * An exception that carries another throwable in a public field and, whenever its stack trace is
 * printed, prints its own trace, then a marker line naming both classes, then the carried
 * throwable's trace. The carried throwable is kept only in that field and is not passed to the
 * superclass as a cause.
 */
package com.brarotro.scrittura;

public class WrappedException extends java.lang.Exception {
  /**
   * Null when nothing is wrapped; then only this exception's own trace is printed.
   */
  public java.lang.Throwable wrappedException = null;

  public WrappedException() {
  }

  public WrappedException(java.lang.String detailedMessage) {
    super(detailedMessage);
  }

  public WrappedException(java.lang.Throwable wrappedException) {
    this.wrappedException = wrappedException;
  }

  public WrappedException(java.lang.String detailedMessage, java.lang.Throwable wrappedException) {
    super(detailedMessage);
    this.wrappedException = wrappedException;
  }

  public void printStackTrace() {
    // Routes to the PrintStream overload, so the nested trace also goes to standard error.
    printStackTrace(System.err);
  }

  public void printStackTrace(java.io.PrintWriter stream) {
    // Locking the stream keeps both traces and the marker line together when other threads write
    // to the same stream.
    synchronized (stream) {
      super.printStackTrace(stream);
      if (wrappedException != null) {
        stream.println("-- " + getClass().getName() + " nested within (probably caused by) " + wrappedException.getClass().getName());
        wrappedException.printStackTrace(stream);
      }
    }
  }

  public void printStackTrace(java.io.PrintStream stream) {
    synchronized (stream) {
      super.printStackTrace(stream);
      if (wrappedException != null) {
        stream.println("-- " + getClass().getName() + " nested within (probably caused by) " + wrappedException.getClass().getName());
        wrappedException.printStackTrace(stream);
      }
    }
  }
}
