package com.beltebex.jmessage;

import com.beltebex.jmessage.logging.LogFileHandler;
import com.beltebex.jmessage.logging.LogFormatter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JMessageUtil {

	public static final long MS_1_MINUTE = (60 * 1000);
	public static String $DIR  = "/ppro";
	/**
	 * The regex matches the literal token ~$DIR~; the backslash escapes the dollar sign, which
	 * would otherwise be an end-of-input anchor.
	 */
	private static String $DIR_TAG  = "~\\$DIR~";
	private static final SimpleDateFormat sdfLog = new SimpleDateFormat ("EEE yyyy-MM-dd HH:mm:ss"); 
	private static Logger logger;

	static {
		// A non-empty DIR environment variable overrides the default. One trailing slash is
		// dropped, so "/opt/x/" becomes "/opt/x" and "~$DIR~/logs" gives "/opt/x/logs".
		String s = System.getenv("DIR");
		if (s != null && !s.isEmpty()) {
			if (s.endsWith("/"))
				s = s.substring(0, s.length()-1);
			$DIR = s;
		}		
	}
	
	public static String apply$DIR(String sOriginal) {
		return sOriginal.replaceAll($DIR_TAG, $DIR);
	}

	public static String createScript(String sFileName, String sContent) throws IOException, InterruptedException {
		String sScriptName = JMessage.getClassLocation() + sFileName;
		File fScriptFile = new File(sScriptName);
		FileWriter fwScript = new FileWriter (fScriptFile);
		try {
			fwScript.write(sContent);
			fwScript.flush();
		} finally {
			// The file must be closed before chmod and execution, otherwise the script could run with
			// partial content.
			fwScript.close();
		}
		String[] strCommand = {"chmod", "a+x", sScriptName};
    	Runtime.getRuntime().exec(strCommand).waitFor();
		return sScriptName;
	}

 
	public static void systemRollout(String sCommandLine) throws IOException, InterruptedException {
		// The line is split on whitespace and run without a shell, so pipes, quotes and globs are
		// not interpreted. Use systemRolloutViaScript or shellExec for those. Output is discarded.
		Process p = new ProcessBuilder(sCommandLine.trim().split("\\s+")).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		p.waitFor();
	}

	public static void systemRolloutViaScript(String sCommandLine) throws IOException, InterruptedException {
		String scriptContent = "#!/bin/bash\n" +
				sCommandLine;
		// Every call writes the same fixed script name. The file is deleted only after the process
		// ends; an exception leaves it behind.
		String sFullScriptName = createScript("JMessageRollout.sh", scriptContent);
		Process p = new ProcessBuilder(sFullScriptName).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		p.waitFor();
		new File(sFullScriptName).delete();
	}
	


 	private static File toFile(Object oFileThing) throws IOException {
		File retFile = null;
		// Only String or File sources are accepted; null and any other type raise IOException.
		if (oFileThing instanceof String) {
			retFile = new File((String) oFileThing);
		} else if (oFileThing instanceof File) {
			retFile = (File) oFileThing;
		}
		
		if (retFile == null) {
			throw new IOException("Invlalid file source.");
		}
		return retFile;
	}// toFile
	
	/**
	 * Copies the source file, given as a path or a File, to the destination.
	 * 
	 * @param oSource
	 * @param oDest
	 * @param bAppend
	 * @throws IOException
	 */
	public static void copyFileObject(Object oSource, Object oDest, boolean bAppend) throws IOException {
		File fSource = toFile(oSource);
		File fDest = toFile(oDest);
		copyFile(fSource,fDest, bAppend);
	}

	/**
	 * Copies the source file to the destaination file
	 * 
	 * @param source
	 * @param dest
	 * @param append
	 * @throws IOException
	 */
	public static void copyFile(File source, File dest, boolean append) throws IOException {
		InputStream is = null;
		FileOutputStream  os = null;
		try {
		    is = new FileInputStream(source);
		    // With append false, an existing destination is truncated.
		    os= new FileOutputStream(dest, append);
		    byte[] buffer = new byte[1024];
		    int length;
		    while ((length = is.read(buffer)) > 0) {
		        os.write(buffer, 0, length);
		    }
		} finally {
		    if (is != null)
		        is.close();
		    if (os != null)
		        os.close();
		}
	}

	/**
	 * Finds all files in a folder against a pattern. 
	 * 
	 * @param directory
	 * @param sFilenamePattern
	 * @return
	 */
	public static File[] findArchiveFiles(File directory, final String sFilenamePattern){
	    File[] files = directory.listFiles(new FilenameFilter() {
	        @Override
	        public boolean accept(File directory, String fileName) {
	            // String.matches requires the whole file name to match. A null pattern matches
	            // nothing. listFiles returns null if the directory cannot be listed.
	            if(sFilenamePattern != null && fileName.matches(sFilenamePattern))
	                return true;
	            return false;    
	        }
	    });
	    return files;
	}
	
	/**
	 * Tests if the string is neither null nor ""
	 * 
	 * @param val
	 * @return
	 */
	public static boolean notNullOrEmpty(String val) {
		return val != null && val.length() > 0;
	}

	/**
	 * Tests if the string is null or ""
	 * 
	 * @param val
	 * @return
	 */
	public static boolean isNullOrEmpty(String val) {
		return val == null || val.length() == 0;
	}


	/**
	 * Prints a timestamp and the stack trace of the error to standard error.
	 * 
	 * @param e
	 */
	public static synchronized void logError(Throwable e) {
		System.err.print(sdfLog.format(new Date()) + ": ");
		e.printStackTrace();
	}

	
	/**
	 * Get an integer value from a properties object. Returns the default value if error parsing.
	 * 
	 * @param props
	 * @param sKey
	 * @param iDefaultValue
	 * @return
	 */
	public static int getIntProperty(Properties props, String sKey, int iDefaultValue) {
		int retval = iDefaultValue;
		String s = props.getProperty(sKey);
		if (notNullOrEmpty(s)) {
			try {
				// The value is not trimmed, so " 5" falls back to the default.
				retval = Integer.parseInt(s);
			} catch(Exception e){
			}
		}
		return retval;
	}

	
	/**
	 * Checks if any of the strings are in the lower-cased source string.
	 * 
	 * @param value
	 * @param searchValues
	 * @return
	 */
	public static boolean containsAny(String value, String[] searchValues) {
	    boolean found = false;
 	    // Only the source string is lowercased, so the search values must already be lowercase to
 	    // match.
 	    value = value.toLowerCase();
 	    for(String s: searchValues){
	        if (value.contains(s)){
	            found = true;
	            break;
	        }
	    }
	    return found;
	}	
	
	
	/**
	 * Returns the location of the class file of the object, e.g. the jar it is in.
	 * 
	 * @param o
	 * @return
	 */
	public static String getResourcePath(Object o) {
		if (o == null)
			return null;

		Class<?> c = o.getClass();
		ClassLoader loader = c.getClassLoader();

		// A null loader means the bootstrap loader, so the top of the system loader chain is used
		// to look the class up.
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
			while (loader != null && loader.getParent() != null)
				loader = loader.getParent();
		}

		if (loader != null) {
			String name = c.getName();
			URL resource = loader.getResource(name.replace(".", "/") + ".class");
			if (resource != null)
				return resource.toString();
		}

		return "Unknown";
	}	


	/**
	 * Returns the last nine digits of the current time in milliseconds.
	 * 
	 * @return
	 */
	public static String getSessionId() {
		String sNow = new Date().getTime() + "";
		// For 1234567890123 ms this gives "567890123". Values repeat every 10^9 ms and are equal
		// within one millisecond.
		return sNow.substring(sNow.length()-9);
	}
	
	
	/**
	 * Checks if the lock file exits and returns the condition as boolean.
	 * A lock file older than the expiration age is deleted.
	 * 
	 * @param strPropsFileName
	 * @param ilockExpiredSeconds
	 * @return
	 */
	public static boolean isLocked(String strPropsFileName, int ilockExpiredSeconds) {
		boolean bLocked = false; 
		
		String strLockFileName = strPropsFileName + ".LOCK";
		File fLock = new File(strLockFileName);
		bLocked = fLock.exists();
		
		long lNow = new Date().getTime(); 
		long lExpiredAge = ilockExpiredSeconds * 1000;
		// Staleness is judged by the lock file's modification time. With 30 seconds, a lock older
		// than 30000 ms is deleted and reported as unlocked.
		if (bLocked && ((lNow - fLock.lastModified()) > lExpiredAge)) {
			fLock.delete();
			bLocked = false;
		}
		
		return bLocked;
	}
	
	
	/**
	 * Creates a lock file for other tasks/programs to see.
	 * 
	 * @param strFileToLock
	 * @throws IOException
	 */
	public static void createLockFile(String strFileToLock) throws IOException {
		String strLockFileName = strFileToLock + ".LOCK";
		File fLock = new File(strLockFileName);
		if (!fLock.exists()) {
			fLock.createNewFile();
			// Makes the lock file writable by all users, so processes under other accounts can
			// touch or remove it.
			fLock.setWritable(true, false);
		}
	}	
	

	/**
	 * Delete an existing lock file.
	 * 
	 * @param strFileToUnlock
	 */
	public static void deleteLockFile(String strFileToUnlock) {
		String strLockFileName = strFileToUnlock + ".LOCK";
		File fLock = new File(strLockFileName);
		if (fLock.exists()) {
			fLock.delete();
		}
	}	
	

	/**
	 * Sleep the thread if the lock file exists.
	 * 
	 * @param strFileName
	 * @param iLockExpirationSeconds
	 */
	public static void sleepIfLocked(String strFileName, int iLockExpirationSeconds) {
		int lockRetry = 0;
		// At most ten 333 ms sleeps (about 3.3 s), then this returns whether or not the lock is
		// still held. Each check may also delete a stale lock.
		while (JMessageUtil.isLocked(strFileName, iLockExpirationSeconds) && lockRetry <= 9) {
			lockRetry++;
			try {
				Thread.sleep(333);
			} catch(InterruptedException e1) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}	
	


	/**
	 * Prints a resource file to system out, then exits the program.
	 * 
	 * @param sFileName
	 */
	public static void printFile(String sFileName) {
		// A name without a leading slash resolves relative to JMessage's package.
		InputStream isHelpStream= JMessage.class.getResourceAsStream(sFileName);
		BufferedReader brHelpReader = new BufferedReader(new InputStreamReader(isHelpStream));
		try {
			String strLine = "";

			while  ((strLine = brHelpReader.readLine()) != null) {
				System.out.println(strLine);
			}
			brHelpReader.close();
		} catch(IOException e) {
			JMessageUtil.logError(e);
		}
		
		// The JVM exits with status 0 even when reading failed.
		System.exit(0);


	}
	
	
	public static void encryptPropertiesFile(Properties props, String propFileName, StringBuffer sbComments, String key, String initVector  ) throws IOException {
		/* Encrypt the credential properties, then store the file. */
		Iterator<?> iter = props.keySet().iterator();
		while (iter.hasNext())  {
			String strKey = (String)iter.next();
			if (strKey.endsWith(".uid") || strKey.endsWith(".password") || strKey.endsWith(".refreshToken")  
					|| strKey.endsWith(".clientId") || strKey.endsWith(".clientSecret") || strKey.endsWith(".passphrase")) {
				// Values are replaced in place, so after this call the caller's Properties hold
				// encrypted credentials. Only existing keys change, which does not structurally
				// modify the table, so the iterator stays valid.
				props.setProperty(strKey, Crypto.encryptPropertyValue(props.getProperty(strKey)  ,  key,  initVector));
			}
		}

		File f = new File(propFileName);
		FileOutputStream out = new FileOutputStream( f, false);
		try {
			props.store(out, sbComments.toString());
		} finally {
			out.close();
		}
	}
	
	/**
	 * Get a decrypted property value from a properties object.
	 * 
	 * @param prop
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static String getPropertyValue(Properties prop, String name, String defaultValue, String key, String initVector) {
		String retval = prop.getProperty(name);
		if (retval==null || retval.length()==0) {
			retval = defaultValue;
		}
		// The default also goes through getClearValue, so it may be given in encrypted form.
		return Crypto.getClearValue(retval, key, initVector);
	}
	
	/**
	 * Test if the passed millisecond time stamp has expired.
	 * Calculates the current time + 1 minute for test. Giving 
	 * process 1 minute to complete before error / question.
	 * 
	 * @param sMillisecondTimeStamp
	 * @return
	 */
	public static boolean hasExpired(String sMillisecondTimeStamp) {
		boolean bExpired = true;
		if (JMessageUtil.notNullOrEmpty(sMillisecondTimeStamp)) {
			long lExpiration = Long.parseLong(sMillisecondTimeStamp);
			// The timestamp counts as expired one minute early. For an expiration of 100000, any
			// time after 40000 returns true. A null or empty value is always expired, and a
			// non-numeric one throws NumberFormatException.
			bExpired = (new Date().getTime() > (lExpiration - MS_1_MINUTE));
		}
		return bExpired;
	}	
	
	


	/**
	 * Logs the properties, one log call per entry, between separator lines.
	 * 
	 * @param prop
	 * @param logger
	 * @param logLevel
	 */
	public static void logProperties(Properties prop, Logger logger, Level logLevel) {
		logger.log(logLevel, "-------------------------------------");
		for (Object key : prop.keySet()) {
			logger.log(logLevel, key + ": " + prop.getProperty(key.toString()));
		}
		logger.log(logLevel, "-------------------------------------");
	}
		

	/**
	 * Print the properties in a pretty format.
	 * 
	 * @param prop
	 */
	public static void printProperties(Properties prop) {
		System.out.println("-------------------------");
		for (Object key : prop.keySet()) {
			System.out.println(key + ": " + prop.getProperty(key.toString()));
		}
		System.out.println("-------------------------");
	}	
	
	

	/**
	 * Execute a shell command line and return the results as a string.
	 * 
	 * @param sCommandline
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String shellExec(String sCommandline, boolean isMultilineResult) throws  IOException, InterruptedException {
		
		StringBuffer sbResults = new StringBuffer(300);
		String sNewLineIfNeeded = isMultilineResult ? "\n" : "";
		
	    ProcessBuilder processBuilder = new ProcessBuilder();
	    // bash -c interprets the whole line, so pipes and redirects work. Only stdout is
	    // collected. When the result is single-line, lines are joined with no separator.
	    processBuilder.command("bash", "-c", sCommandline);
	    processBuilder.redirectError(new File("/dev/null"));
	    Process procPID = processBuilder.start();
	    
	    BufferedReader br = new BufferedReader(  new InputStreamReader(procPID.getInputStream()));
	    String sOutput = null;
	    while ( (sOutput = br.readLine()) != null ) {
	    	sbResults.append(sOutput);
	    	sbResults.append(sNewLineIfNeeded);
	    }
	    procPID.waitFor();
	    
		return sbResults.toString().trim();
	}

	/**
	 * Returns the hostname of this server. Returns empty string if an error occurs.
	 * 
	 * @return
	 */
	public static String getHostname() {
		String sHostname = "";
		try {
			sHostname = JMessageUtil.shellExec("hostname -f", false);
		} catch(Exception e) {
			logError(e);
		}
		return sHostname;
	}	

	
	/**
	 * Get a boolean value from a properties object. Returns the default value if error parsing.
	 * 
	 * @param props
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static boolean getBooleanProperty(Properties props, String key, boolean defaultValue) {
		boolean retval = defaultValue;
		String s = props.getProperty(key);
		if (JMessageUtil.notNullOrEmpty(s)) {
			try {
				// parseBoolean never throws. Any non-empty value other than "true" (in any case)
				// yields false, not the default.
				retval = Boolean.parseBoolean(s);
			} catch(Exception e) {}
		}
		return retval;
	}

	
	
	public static HashSet<String> getEmailAddressesInString(String text) {
		HashSet<String> hsEmails = new HashSet<String>();
		
	    // The set removes exact duplicates only; addresses differing in case are kept separately.
	    // Top-level domains are limited to 2–6 letters.
	    Matcher matcher = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}").matcher(text);
	    while (matcher.find()) {
	    	hsEmails.add(matcher.group());
	    }
	    
		return hsEmails;
	}	

	/**
	 * Get the unique process ID for this vm instance.
	 * 
	 * @return
	 */
	public static String getPid() {
		String sPid = "-1";
		try {
			// On Linux, /proc/self resolves to /proc/<pid>. Where that fails, "-1" is returned.
			sPid = "" + Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
		} catch(Exception e) {
		}
		return sPid;
	}	

	/**
	 * Gets the host address, retrying the lookup when it fails.
	 * @param sHosToLookup
	 * @param iRetryAttempts
	 * @return
	 * @throws UnknownHostException
	 */
	public static String getHostAddress(String sHosToLookup, int iRetryAttempts) throws UnknownHostException {
		InetAddress internetAddress = null;
		String sResult = null;
		
		int iRetryCount = 0;
		// Returns null rather than throwing once every attempt fails; zero or fewer attempts means
		// no lookup at all. Failed attempts wait 200 ms each.
		while (internetAddress == null && iRetryCount < iRetryAttempts) {
			try {
				internetAddress = InetAddress.getByName(sHosToLookup);
				sResult = internetAddress.getHostAddress();
			} catch(UnknownHostException e) {
				try {
					Thread.sleep(200);
				} catch(InterruptedException e1) {
					Thread.currentThread().interrupt();
					break;
				}				
				iRetryCount++;
			}
		}
		
		return sResult;
	}


	/**
	 * Get a java log level from a string. Default is info if no match.
	 * @param strLevel
	 * @return
	 */
	public static Level getLogLevel(String strLevel) {
		// Unrecognised names fall back to INFO; a null name throws NullPointerException.
		Level logLevel = Level.INFO;
		if (strLevel.equalsIgnoreCase("severe")) { logLevel = Level.SEVERE; } 
		else if (strLevel.equalsIgnoreCase("warning")) { logLevel = Level.WARNING; }
		else if (strLevel.equalsIgnoreCase("info")) { logLevel = Level.INFO; }
		else if (strLevel.equalsIgnoreCase("config")) { logLevel = Level.CONFIG; }
		else if (strLevel.equalsIgnoreCase("fine")) { logLevel = Level.FINE; }
		else if (strLevel.equalsIgnoreCase("finer")) { logLevel = Level.FINER; }
		else if (strLevel.equalsIgnoreCase("finest")) { logLevel = Level.FINEST; }
		else if (strLevel.equalsIgnoreCase("all")) { logLevel = Level.ALL; }
		else if (strLevel.equalsIgnoreCase("off")) { logLevel = Level.OFF; }
		return logLevel;
	}
	

	/**
	 * Create a logger with a file handler.
	 * 
	 * @param sName
	 * @return
	 */
	public static Logger buildLogger(String sName, String sFileName, Properties propJmessage) {
		Logger logger = Logger.getLogger(sName);
        String sLogLevel = propJmessage.getProperty("logLevel", "info");
		Level logLevel = getLogLevel(sLogLevel);
		logger.setLevel(logLevel);
		
		try {
			boolean pproHandlerExists = false;
			// Logger.getLogger returns the same instance per name, so this check keeps repeated
			// calls from stacking file handlers. The level is still reset on each call.
			Handler[] handlerArray = logger.getHandlers();
			for (Handler h : handlerArray) {
				if (h instanceof LogFileHandler) {
					pproHandlerExists = true;
					break;
				}
			}
			if (!pproHandlerExists) {
	    		// Without a file name, the log goes to the logger name plus ".log".
	    		String logFileName = isNullOrEmpty(sFileName) ? sName + ".log" : sFileName; 
				LogFileHandler fhLogFileHandler = new LogFileHandler(logFileName, new LogFormatter(), propJmessage);
				logger.addHandler(fhLogFileHandler);
			}
			
		} catch(SecurityException e) {
			JMessageUtil.logError(e);
		} catch(IOException e) {
			JMessageUtil.logError(e);
		}
	
		return logger;
	}

	public static String getStackTrace(Throwable th1)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bout);
		th1.printStackTrace(ps);
		ps.flush(); ps.close();
		return bout.toString();
	}	


	/**
	 * Run through and change any $DIR ref in the properties with the OS $DIR.
	 * 
	 * @param props
	 */
	public static void apply$DIR(Properties props) {

		for (Object key : props.keySet()) {
			String sKey = key.toString();
			String sVal = props.getProperty( sKey );
			if (notNullOrEmpty(sVal)) {
				// This only updates existing keys, which is not a structural change, so iterating
				// keySet while calling setProperty does not fail.
				props.setProperty( sKey, JMessageUtil.apply$DIR(sVal));
			}
		}
	}	
	
}
