/*
 * Declares the lifecycle that Main drives: a name for log lines, a started state, then start and
 * shutdown, each wrapping any failure in its own checked exception.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

/**
 * A service that the server runs: it is started once and shut down when the server stops.
 */
public interface Wrapper {
	
	public String getName();
	
	public Boolean isStarted();
	
	public void start() throws StartupException;
	
	public void shutdown() throws ShutdownException;
}
