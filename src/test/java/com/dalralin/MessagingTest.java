/*
 * Starts one service for the whole class and checks routing by the receiver's log lines. An
 * outbound message with a host goes to dynamicQueues/<host> through one listener container per
 * host, an outbound message with no host goes to dynamicQueues/control, and an inbound message
 * goes to the inbound queue. All tests share one capture, so each must take exactly the lines that
 * its own sends produce.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

import com.dalralin.backup.server.message.MessageReceiver;
import com.dalralin.backup.server.om.uuid.UUID;

public class MessagingTest {
	
	static MessageEventServiceWrapper service;
	static LogCapture received;
	
	@BeforeClass
	public static void start() throws Exception {
		// Start begins with no store and no cleanup flags left by earlier runs.
		LogCapture.cleanStore();
		// Attached before start so that no receiver line can be missed.
		received = new LogCapture(MessageReceiver.class);
		service = MessageEventServiceWrapper.getInstance();
		service.start();
	}
	
	@AfterClass
	public static void shutdown() throws Exception {
		service.shutdown();
	}
	
	@Test
	public void outboundMessagesReachTheirHostsQueueThroughOneContainerEach() throws Exception {
		service.registerOutboundMessage("backup", new UUID("host-1"), new byte[3]);
		// Taken after the first host-1 send, so the later host-1 send can be checked to reuse this
		// container.
		DefaultMessageListenerContainer container = service.cdpListenerContainers.get("host-1");
		service.registerOutboundMessage("backup", new UUID("host-2"), new byte[4]);
		service.registerOutboundMessage("backup", new UUID("host-1"), new byte[5]);
		
		// Compared as sets because messages on different queues may arrive in any order. The three
		// expected lines differ in host or size, so a lost or repeated delivery yields a different
		// set.
		assertEquals(Set.of(
				"INFO Received backup message for host host-1 on queue://dynamicQueues/host-1: 3 bytes",
				"INFO Received backup message for host host-2 on queue://dynamicQueues/host-2: 4 bytes",
				"INFO Received backup message for host host-1 on queue://dynamicQueues/host-1: 5 bytes"),
				Set.of(received.next(), received.next(), received.next()));
		// The second host-1 send must reuse the first container, and host-2 must get a different
		// one.
		assertSame(container, service.cdpListenerContainers.get("host-1"));
		assertNotSame(container, service.cdpListenerContainers.get("host-2"));
	}
	
	@Test
	public void outboundWithoutHostGoesToTheControlQueue() throws Exception {
		// A null UUID is accepted; the message is routed to the control queue and its host is
		// logged as null.
		service.registerOutboundMessage("control", null, new byte[1]);
		assertEquals("INFO Received control message for host null on queue://dynamicQueues/control: 1 bytes", received.next());
	}
	
	@Test
	public void inboundReachesTheInboundQueue() throws Exception {
		service.registerInboundMessage("status", "host-1", new byte[2]);
		assertEquals("INFO Received status message for host host-1 on queue://inbound: 2 bytes", received.next());
	}
}
