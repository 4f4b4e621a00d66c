/*
 * Checked exception that only wraps the cause of a failed Wrapper shutdown.
 */
package com.dalralin.backup.server.exception;

public class ShutdownException extends Exception {
	
	public ShutdownException(Throwable cause) {
		super(cause);
	}
}
