package com.beltebex.jmessage;

import java.io.File;
import java.net.URISyntaxException;

public class JMessage {

	/**
	 * Returns the folder that holds the jar, or the classes folder, that this class was loaded
	 * from, ending in "/".
	 * 
	 * @return
	 */
	public static String getClassLocation() {
		File fLocation = null;
		try {
			fLocation = new File(JMessage.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch(URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return fLocation.getAbsoluteFile().getParent() + "/";
	}

}
