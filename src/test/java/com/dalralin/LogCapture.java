/*
 * Attaches itself as a log4j appender to one class's logger and queues each event as a "LEVEL
 * message" line, so a test can wait for lines logged on listener threads. It also clears the store
 * and the cleanup flags between tests.
 */
package com.dalralin;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.util.FileSystemUtils;

/**
 * Collects what one class logs, as "LEVEL message" lines.
 */
class LogCapture extends AppenderSkeleton {
	
	/**
	 * A blocking queue, because listener threads append while the test thread polls.
	 */
	final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	
	LogCapture(Class<?> aClass) {
		// The appender is never removed, so each capture keeps collecting lines from that class
		// for the rest of the JVM.
		Logger.getLogger(aClass).addAppender(this);
	}
	
	/** Waits for the next line. */
	String next() throws InterruptedException {
		// Fails the test after 20 seconds with no line instead of blocking forever.
		String aLine = lines.poll(20, TimeUnit.SECONDS);
		assertNotNull("nothing was logged", aLine);
		return aLine;
	}
	
	/** Removes the store and the cleanup flags that earlier runs left. */
	static void cleanStore() {
		FileSystemUtils.deleteRecursively(new File("data"));
		// The flags sit in conf, while the store sits in its sibling data.
		new File("conf/kahadbindex.cleanup").delete();
		new File("conf/kahadb.cleanup").delete();
	}
	
	protected void append(LoggingEvent event) {
		// Builds the line itself, so no layout is needed and any attached throwable is left out.
		lines.add(event.getLevel() + " " + event.getRenderedMessage());
	}
	
	public void close() {
	}
	
	public boolean requiresLayout() {
		return false;
	}
}
