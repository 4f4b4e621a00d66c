/*
 * Checks that a service told not to start its own broker sends through a non-persistent broker
 * that the test has already started under the name localhost.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import com.dalralin.backup.server.message.MessageReceiver;

public class ExistingBrokerTest {
	
	@Test
	public void startWithoutBrokerFlagUsesTheBrokerAlreadyRunning() throws Exception {
		LogCapture.cleanStore();
		BrokerService running = new BrokerService();
		running.setBrokerName("localhost");
		running.setPersistent(false);
		running.setUseJmx(false);
		running.start();
		
		MessageEventServiceWrapper service = MessageEventServiceWrapper.getInstance();
		// Set before start; the assertions below expect no broker field and no data folder
		// afterwards.
		service.setStartBrokerFlag(false);
		LogCapture received = new LogCapture(MessageReceiver.class);
		service.start();
		service.registerInboundMessage("status", "host-1", new byte[2]);
		
		assertEquals("INFO Received status message for host host-1 on queue://inbound: 2 bytes", received.next());
		assertNull(service.broker);
		// cleanStore deleted data first, so its absence shows that no store was written.
		assertFalse(new File("data").exists());
		running.stop();
	}
}
