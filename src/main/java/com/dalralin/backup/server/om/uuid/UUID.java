/*
 * Holds one string and returns it unchanged from toString, with no check on its format.
 */
package com.dalralin.backup.server.om.uuid;

/**
 * The id of a host; its string form names the host's queue.
 */
public class UUID {
	
	private final String value;
	
	public UUID(String value) {
		this.value = value;
	}
	
	public String toString() {
		return value;
	}
}
