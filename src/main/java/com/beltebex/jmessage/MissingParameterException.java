/*
 * Checked exception carrying only the caller's message text, with no cause attached.
 */
package com.beltebex.jmessage;

public class MissingParameterException extends Exception {

	public MissingParameterException(String sMessage) {
		super(sMessage);
	}
	
}
