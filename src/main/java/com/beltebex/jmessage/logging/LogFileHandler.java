/*
 * Appends java.util.logging records to a file in a configured log directory and, when enabled,
 * rotates that file once per day before each write. Rotation is guarded by a marker file in the
 * root directory. The process that creates the marker concatenates the live log and its dated
 * copies into a temp file and deletes them. It then greps lines by date back into the live log and
 * into one file per earlier day, using bash scripts it writes to the root directory. Each write
 * holds an exclusive lock on a channel over a separate lock file, so processes sharing the log
 * path take turns appending.
 */
package com.beltebex.jmessage.logging;

import com.beltebex.jmessage.JMessageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class LogFileHandler extends StreamHandler {
	/**
	 * Milliseconds in 24 hours, used to step back one whole day per backup file.
	 */
	private static final long ONE_DAY = 86400000L;
	private static final String sRotationStampFile = "jmessage.stamp";
	/**
	 * publish polls tryLock every 100 ms and gives up once retryCount exceeds this, so a record is
	 * dropped after 51 sleeps, about 5.1 seconds.
	 */
	private static final int MAX_RETRY = 50;

	/**
	 * The yyyyMMdd form is used for date comparisons and backup suffixes; the yyyy-MM-dd form is
	 * the grep pattern, so rotation only keeps lines whose formatted text contains the date that
	 * way.
	 */
	private SimpleDateFormat sdfYYYMMDD = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
	private SimpleDateFormat sdfLogEntries = new SimpleDateFormat("yyyy-MM-dd",
			Locale.ENGLISH);
	private boolean isHandlingLogRotation = false;
	private int iLogBackupCount = 5;

	private String sRootDir;
	private String sLogFileName;
	private String sLogPath;

	private Formatter fmLogFormatter;
	/**
	 * Because $1 is unquoted, bash expands a glob passed in it, so "name*" concatenates the live
	 * log and every dated copy.
	 */
	private final String sCatScript = "#!/bin/bash\ncat $1 > $2\n";
	private final String sGrepScript = "#!/bin/bash\ngrep $1 $2 > $3;chmod a+rw $3\n";

	private FileChannel mutex;

	public LogFileHandler(String fileName, Formatter logFormatter, Properties propSettings)
			throws IOException {
		// Initialize handler
		String sProp = propSettings.getProperty("logsToKeep", "5");
		// Unparsable values leave the defaults of 5 backups and no rotation.
		try {
			iLogBackupCount = Integer.parseInt(sProp);
		} catch (Exception e) {
			// Do nothing.
		}
		sProp = propSettings.getProperty("rollLogs", "false");
		try {
			isHandlingLogRotation = Boolean.parseBoolean(sProp);
		} catch (Exception e) {
			// Do nothing.
		}
		sRootDir = propSettings.getProperty("rootDir", "~$DIR~/jmessage/");
		sRootDir = JMessageUtil.apply$DIR(sRootDir);
		// A trailing slash is added so file names can be appended by plain concatenation.
		if (!sRootDir.endsWith("/"))
			sRootDir = sRootDir + "/";

		sLogPath = propSettings.getProperty("logPath",
				"~$DIR~/jmessage/log/");
		sLogPath = JMessageUtil.apply$DIR(sLogPath);
		if (!sLogPath.endsWith("/"))
			sLogPath = sLogPath + "/";

		sLogFileName = fileName;
		fmLogFormatter = logFormatter;
		initializeStream();

		setLevel(Level.ALL);
		// The lock channel is opened after the stream and stays open until close().
		mutex = initializeLockFileChanel();

	}

	private void initializeStream() throws IOException {
		File logFile = new File(sLogPath + sLogFileName);
		if (!logFile.exists()) {
			File logDir = new File(sLogPath);
			if (!logDir.exists())
				logDir.mkdirs();
			logFile.createNewFile();
			// Made writable by everyone so processes of other users can append to the same file.
			logFile.setWritable(true, false);

		}
		// Append mode keeps existing content when the stream is reopened after rotation.
		FileOutputStream fos = new FileOutputStream(logFile, true);
		setOutputStream(fos);
		setFormatter(fmLogFormatter);
	}

	private FileChannel initializeLockFileChanel() throws IOException {
		FileChannel fcLock = null;
		File lockFile = new File(sLogPath + "ppro-" + sLogFileName
				+ ".lck");
		if (!lockFile.exists()) {
			lockFile.createNewFile();
			lockFile.setWritable(true, false);
		}
		fcLock = new RandomAccessFile(lockFile, "rw").getChannel();
		return fcLock;
	}

	public void rollLogsDaily() throws IOException {
		rollLogsDaily(false);
	}

	/**
	 * Rotation happens if forced, if the log was last modified on an earlier day, or if the stamp
	 * file was not touched today. A missing stamp is created and reported as the epoch day, so the
	 * first run always rotates.
	 */
	public void rollLogsDaily(boolean forceRotate) throws IOException {
		if (lockStamp()) {
			try {
				flush();

				String sToday = today();
				String sLogDate = getLastModifiedDate(sLogPath + sLogFileName);
				String sLastRotateDate = getLastModifiedDate(sRootDir
						+ sRotationStampFile);
				if (forceRotate || (!sLogDate.equals(sToday))
						|| (!sLastRotateDate.equals(sToday))) {
					rollFiles();
					initializeStream();
				}
			} finally {
				unlockStamp();
			}
		} else {
			// Another process holds the rotation marker; after a short wait the stream is reopened
			// so this handler writes to the file the rotator recreates.
			// StreamHandler.setOutputStream flushes and closes the previous stream.
			try {
				Thread.sleep(200);
				initializeStream();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void unlockStamp() {
		File f = new File(sRootDir + sRotationStampFile + ".LOCK");
		if (f.exists())
			f.delete();
	}

	/**
	 * createNewFile only succeeds for one caller, which makes the marker act as a cross-process
	 * lock. A marker older than 120 seconds is treated as abandoned; after a random sleep of up to
	 * 200 ms its age is checked again, and it is replaced. lNow is not refreshed after the sleep.
	 */
	private boolean lockStamp() throws IOException {
		boolean didLock = false;
		File f = new File(sRootDir + sRotationStampFile + ".LOCK");
		if (!f.exists()) {
			didLock = f.createNewFile();
			f.setWritable(true, false);
		} else {
			didLock = false;
			long lOldAge = 120000;
			long lNow = new Date().getTime();
			if (lNow - f.lastModified() > lOldAge) {
				try {
					Thread.sleep((long) (200.0 * Math.random()));
				} catch (InterruptedException e) {
					// Do nothing.
				}
				if (f.exists()) {
					if (lNow - f.lastModified() > lOldAge) { // Deal with race
																// condition. :(
						System.err
								.println(new Date()
										+ " - Cleaning up old jmessage.stamp.LOCK file.");
						f.delete();
						f.createNewFile();
						f.setWritable(true, false);
						didLock = true;
					}

				}
			}
		}
		return didLock;
	}

	public String today() {
		return sdfYYYMMDD.format(new Date());
	}

	/**
	 * Returns the file's modification day as yyyyMMdd, or the epoch day after creating a missing
	 * file, which never equals today.
	 */
	public String getLastModifiedDate(String filePath) {

		File f = new File(filePath);
		String sLastModifiedDate = null;
		if (f.exists()) {
			sLastModifiedDate = sdfYYYMMDD.format(new Date(f.lastModified()));
		} else {
			try {
				f.createNewFile();
				f.setWritable(true, false);
			} catch (IOException e) {
				System.err.println(new Date() + " Couldn't create " + filePath);
				JMessageUtil.logError(e);
			}
			sLastModifiedDate = sdfYYYMMDD.format(new Date(0));
		}
		return sLastModifiedDate;
	}

	/**
	 * With iLogBackupCount of 5, the live log keeps today's entries and five files named
	 * name.yyyyMMdd hold the previous five days. Older entries are dropped. Failures are logged
	 * and not rethrown, so the caller still reopens the stream.
	 */
	private void rollFiles() {
		// jmessage.log
		// jmessage.log.yyyyMMdd
		String sTmp = sLogPath + "tmp_" + sLogFileName;
		String sCommandLine = null;
		try {
			flush();
			// Flushing and copying everything into the temp file before the rm keeps entries from
			// being lost when the files are deleted.
			catFromTo(sLogPath + sLogFileName + "*", sTmp);
			sCommandLine = "rm -f " + sLogPath + sLogFileName + "*";
			systemRolloutViaScript(sCommandLine);

			Date now = new Date();
			grepFromTo(sdfLogEntries.format(now), sTmp,
					sLogPath + sLogFileName);
			for (int i = 1; i < iLogBackupCount + 1; i++) {
				Date d = new Date(now.getTime() - (i * ONE_DAY));
				grepFromTo(sdfLogEntries.format(d), sTmp, sLogPath
						+ sLogFileName + "." + sdfYYYMMDD.format(d));
			}

			new File(sTmp).delete();
			// The stamp is recreated so its modification time records that rotation ran today.
			File stampFile = new File(sRootDir + sRotationStampFile);
			if (stampFile.exists())
				stampFile.delete();
			stampFile.createNewFile();
			stampFile.setWritable(true, false);
		}

		catch (Throwable t) {
			JMessageUtil.logError(t);
		}
	}

	@SuppressWarnings("unused")
	private void rollErrorLog() throws IOException, InterruptedException {
		String sErrorLog = sLogPath + "jmessage-error.log";
		String sCommand = "echo \"$(tail -n 15000 " + sErrorLog + ")\" > "
				+ sErrorLog;
		systemRolloutViaScript(sCommand);
	}

	private void systemRollout(String sCommandLine) throws IOException,
			InterruptedException {
		Process p = Runtime.getRuntime().exec(sCommandLine);
		p.waitFor();
	}

	/**
	 * Runtime.exec does not use a shell, so the command is wrapped in a bash script to let the
	 * glob in rm expand.
	 */
	private void systemRolloutViaScript(String sCommandLine) throws IOException,
			InterruptedException {
		String scriptContent = "#!/bin/bash\n" + sCommandLine;
		String sFullScriptName = createScript("rollout.sh", scriptContent);
		Process p = Runtime.getRuntime().exec(sFullScriptName);
		p.waitFor();
		new File(sFullScriptName).delete();
	}

	private void catFromTo(String sSource, String sTarget) throws IOException,
			InterruptedException {
		String sFullScriptName = createScript("cat.sh", sCatScript);
		String strCommand = sFullScriptName + " " + sSource + " " + sTarget;

		Process p = Runtime.getRuntime().exec(strCommand);
		p.waitFor();
		p.destroy();
		new File(sFullScriptName).delete();
	}

	private void grepFromTo(String sPattern, String sSource, String sTarget)
			throws InterruptedException, IOException {
		String sFullScriptName = createScript("grepTo.sh", sGrepScript);
		String strCommand = sFullScriptName + " " + sPattern + " " + sSource
				+ " " + sTarget;

		Process p = Runtime.getRuntime().exec(strCommand);
		p.waitFor();
		p.destroy();
		new File(sFullScriptName).delete();
	}

	/**
	 * Scripts use fixed names in the root directory, so each call overwrites the previous script
	 * of the same name before marking it executable.
	 */
	private String createScript(String sName, String sContent)
			throws IOException, InterruptedException {
		String sScriptName = sRootDir + sName;
		File fScriptFile = new File(sScriptName);
		FileWriter fwScript = new FileWriter(fScriptFile);
		try {
			fwScript.write(sContent);
			fwScript.flush();
		} finally {
			fwScript.close();
		}

		String strCommand = "chmod a+x " + sScriptName;
		systemRollout(strCommand);

		return sScriptName;
	}

	@Override
	public synchronized void publish(final LogRecord record) {

		try {
			// Rotation errors are logged, but the record is still written afterward.
			if (isHandlingLogRotation) {
				rollLogsDaily();
			}
		} catch (Exception e) {
			JMessageUtil.logError(e);
		}
		int retryCount = 0;
		FileLock lock = null;
		try {
			lock = mutex.tryLock();
			while (lock == null) {
				if (retryCount > MAX_RETRY) {
					return;
				}
				Thread.sleep(100);
				retryCount++;
				lock = mutex.tryLock();
			}
			if (retryCount > 0)
				record.setMessage("Log Retry " + retryCount + " : "
						+ record.getMessage());
			super.publish(record);
			super.flush();
		} catch (Exception e) {

			JMessageUtil.logError(e);
		} finally {
			try {
				// lock is null if the retry limit was reached or tryLock threw; the resulting
				// exception is absorbed here.
				lock.release();
			} catch (Exception ie) {
			}
		}

	}

	@Override
	public void close() throws SecurityException {
		// Level OFF makes isLoggable reject records while the lock channel and the stream are
		// being closed.
		super.setLevel(Level.OFF);
		try {
			mutex.close();
		} catch (IOException e) {
		}
		super.close();
	}
}
