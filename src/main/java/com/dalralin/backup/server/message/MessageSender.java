/*
 * Fields filled by setters are turned into a BytesMessage when sendMessage runs inside the
 * template's session callback. Every setter must be called before sendMessage. One instance sends
 * whatever values were set last, so successive sends through it reuse the same destination unless
 * it is reset.
 */
package com.dalralin.backup.server.message;

import javax.jms.BytesMessage;
import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

/**
 * Sends one message to its destination: the bytes, with the message type and the host as string
 * properties, which MessageReceiver reads back.
 */
public class MessageSender {
	
	/**
	 * These property names are shared with MessageReceiver, which reads them back for its log
	 * line.
	 */
	public static final String MSG_TYPE_PROPERTY = "msgType";
	public static final String HOST_PROPERTY = "host";
	
	protected JmsTemplate jmsTemplate;
	protected Destination destination;
	protected byte[] byteData;
	protected String msgType;
	protected String host;
	
	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}
	
	public void setDestination(Destination destination) {
		this.destination = destination;
	}
	
	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}
	
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void sendMessage() {
		// JmsTemplate opens the session, calls this creator, sends to the destination and releases
		// its resources, turning any JMSException into an unchecked Spring exception.
		jmsTemplate.send(destination, session -> {
			BytesMessage aMessage = session.createBytesMessage();
			// Writes the whole array, so the receiver reports its full length; new byte[3] is
			// logged as 3 bytes.
			aMessage.writeBytes(byteData);
			aMessage.setStringProperty(MSG_TYPE_PROPERTY, msgType);
			aMessage.setStringProperty(HOST_PROPERTY, host);
			return aMessage;
		});
	}
}
