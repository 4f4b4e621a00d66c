/*
 * Starts the singleton service and exits with status 1 if the start throws. On success it
 * registers a shutdown hook that stops the service and logs the outcome, then parks the main
 * thread so the JVM stays up until the hook runs.
 */
package com.dalralin;

import org.apache.log4j.Logger;

/**
 * Starts the message event service and runs it until the process is stopped (Ctrl-C or SIGTERM),
 * which shuts it down.
 */
public class Main {
	
	protected static final Logger debug = Logger.getLogger(Main.class);
	
	public static void main(String[] args) throws InterruptedException {
		final MessageEventServiceWrapper service = MessageEventServiceWrapper.getInstance();
		try {
			service.start();
		} catch (Exception e) {
			debug.error(service.getName() + " could not start", e);
			System.exit(1);
		}
		// The hook is added only after a successful start, so the System.exit(1) above never runs
		// a shutdown on a service that failed to start.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				service.shutdown();
				debug.info(service.getName() + " stopped");
			} catch (Exception e) {
				debug.error(service.getName() + " could not stop", e);
			}
		}));
		debug.info(service.getName() + " started");
		// Joining its own thread never returns, so main blocks here until the JVM exits.
		Thread.currentThread().join();
	}
}
