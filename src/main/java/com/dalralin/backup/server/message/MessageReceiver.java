/*
 * Handles each JMS message by logging its type and host properties, its destination and its body
 * length. The tests read these INFO lines to check where and how each message arrived.
 */
package com.dalralin.backup.server.message;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;
import org.springframework.jms.support.JmsUtils;

/**
 * Listens to the outbound and inbound queues and logs what MessageSender sent. The log line is
 * where the rest of the server, which is not in this project, would take the message over.
 */
public class MessageReceiver implements MessageListener {
	
	protected static final Logger debug = Logger.getLogger(MessageReceiver.class);
	
	/**
	 * Expects the BytesMessage that MessageSender builds; the length is read without consuming the
	 * body.
	 */
	public void onMessage(Message aMessage) {
		try {
			// A property that was never set is logged as null, as with the control message in
			// MessagingTest, which has no host.
			debug.info("Received " + aMessage.getStringProperty(MessageSender.MSG_TYPE_PROPERTY)
					+ " message for host " + aMessage.getStringProperty(MessageSender.HOST_PROPERTY)
					+ " on " + aMessage.getJMSDestination()
					+ ": " + ((BytesMessage) aMessage).getBodyLength() + " bytes");
		} catch (JMSException e) {
			// onMessage cannot declare JMSException, so it is rethrown as Spring's unchecked
			// JmsException.
			throw JmsUtils.convertJmsAccessException(e);
		}
	}
}
