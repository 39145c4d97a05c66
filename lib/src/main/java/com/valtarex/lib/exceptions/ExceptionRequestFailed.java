package com.valtarex.lib.exceptions;

/**
 * Checked exception. The cause-only form takes its message from the cause, as Exception(Throwable)
 * does.
 */
public class ExceptionRequestFailed extends Exception {
	// advanced by the file exceptions while Trace.verbose is set
	public static int failureCount = 0;

	public ExceptionRequestFailed(String message) {
		super(message);
	}

	public ExceptionRequestFailed() {
		super();
	}

	public ExceptionRequestFailed(String message, Throwable cause) {
		super(message, cause);
	}

	public ExceptionRequestFailed(Throwable cause) {
		super(cause);
	}
}
