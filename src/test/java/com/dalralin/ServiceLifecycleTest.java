/*
 * Starts the service with its own broker and checks the deployed config and the on-disk store. It
 * then sends one message and shuts down. Afterwards the containers and the broker must be stopped,
 * and later sends must be dropped without logging.
 */
package com.dalralin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.dalralin.backup.server.message.MessageReceiver;
import com.dalralin.backup.server.om.uuid.UUID;

public class ServiceLifecycleTest {
	
	@Test
	public void startRunsBrokerOnDeployedConfigAndShutdownStopsEverything() throws Exception {
		LogCapture.cleanStore();
		MessageEventServiceWrapper service = MessageEventServiceWrapper.getInstance();
		service.start();
		
		assertTrue(service.isStarted());
		assertTrue(service.broker.isStarted());
		String config = new String(Files.readAllBytes(Paths.get("conf/activemq.xml")), "UTF-8");
		// No "$${" text may remain in the deployed config.
		assertFalse(config.contains("$${"));
		// The expected store path is conf's data sibling made absolute plus /kahadb; started in
		// /work, this is /work/conf/../data/kahadb.
		assertTrue(config.contains(new File("conf/../data").getAbsolutePath() + "/kahadb"));
		// db.data shows that the broker actually created its KahaDB store.
		assertTrue(new File("data/kahadb/db.data").exists());
		
		LogCapture received = new LogCapture(MessageReceiver.class);
		service.registerOutboundMessage("backup", new UUID("host-1"), new byte[3]);
		// Waits for delivery, so the host-1 container exists before shutdown.
		received.next();
		service.shutdown();
		
		assertFalse(service.cdpListenerContainers.get("host-1").isRunning());
		assertTrue(service.broker.isStopped());
		LogCapture serviceLog = new LogCapture(MessageEventServiceWrapper.class);
		service.registerOutboundMessage("backup", new UUID("host-2"), new byte[3]);
		service.registerInboundMessage("status", "host-1", new byte[3]);
		// Unlike next(), this checks the queue immediately, so it only shows that nothing was
		// logged while the two calls ran.
		assertTrue(serviceLog.lines.isEmpty());
		assertFalse(service.cdpSenders.containsKey("host-2"));
	}
}
