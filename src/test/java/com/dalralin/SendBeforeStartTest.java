/*
 * Checks that sends on a service that has not been started each log one ERROR naming the direction
 * and message type, and that the calls throw nothing.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dalralin.backup.server.om.uuid.UUID;

public class SendBeforeStartTest {
	
	@Test
	public void sendsBeforeStartLogTheMessageTypeAndThrowNothing() throws Exception {
		MessageEventServiceWrapper service = MessageEventServiceWrapper.getInstance();
		LogCapture serviceLog = new LogCapture(MessageEventServiceWrapper.class);
		service.registerOutboundMessage("backup", new UUID("host-1"), new byte[1]);
		service.registerInboundMessage("status", "host-1", new byte[1]);
		
		// Lines are expected in call order, outbound first. Only the level and rendered text are
		// compared, since LogCapture drops any throwable.
		assertEquals("ERROR Could not send outbound backup message", serviceLog.next());
		assertEquals("ERROR Could not send inbound status message", serviceLog.next());
	}
}
