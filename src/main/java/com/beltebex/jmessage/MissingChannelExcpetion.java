/*
 * Checked exception whose no-argument constructor always supplies one fixed message about absent
 * channels.
 */
package com.beltebex.jmessage;

public class MissingChannelExcpetion extends Exception {

	public MissingChannelExcpetion() {
		super("No message channels / topics were specified.");
	}
	
}
