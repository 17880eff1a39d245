/*
 * Holds a success flag and a response message, both set once by the constructor and never changed.
 */
package com.beltebex.jmessage;

public class SendResponse {

	private boolean isSuccessful;
	private String sResponse;
		
	public boolean isSuccessful() {
		return isSuccessful;
	}
	
	public String getMessage() {
		return sResponse;
	}
	
	/**
	 * Both arguments are stored as given, so a null message comes back as null.
	 */
	public SendResponse(boolean isSuccessfulParm, String sResponseMessageParm) {
		isSuccessful = isSuccessfulParm;
		sResponse = sResponseMessageParm;
	}
	
}
