/*
 * Checked exception that only wraps the cause of a failed Wrapper start.
 */
package com.dalralin.backup.server.exception;

public class StartupException extends Exception {
	
	public StartupException(Throwable cause) {
		super(cause);
	}
}
