/*
 * Tests the file logging that JMessageUtil.buildLogger sets up with LogFileHandler and
 * LogFormatter, all inside a temporary log folder. settings builds the properties each test needs,
 * and log resolves a name inside the log folder. The tests cover the line format, concurrent
 * writers, rebuilding a logger, daily rotation driven by each line's leading date, removal of old
 * archives, and the stamp file whose time marks the last rotation. One test also forces a rotation
 * directly on a handler.
 */
package com.beltebex.jmessage.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.beltebex.jmessage.JMessageUtil;

public class LogFileHandlerTest {

	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms.
	 */
	private static final long ONE_DAY = 86400000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Properties settings(String sLogLevel, boolean bRollLogs) {
		Properties props = new Properties();
		props.setProperty("rootDir", tmp.getRoot().getPath());
		props.setProperty("logPath", tmp.getRoot() + "/log/");
		props.setProperty("logLevel", sLogLevel);
		props.setProperty("rollLogs", "" + bRollLogs);
		// The rotation test depends on this value of 2 when it checks which archives remain.
		props.setProperty("logsToKeep", "2");
		return props;
	}

	private File log(String sName) {
		return new File(tmp.getRoot(), "log/" + sName);
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Formats in the default time zone: "yyyy-MM-dd" matches the start of a log line, and
	 * "yyyyMMdd" matches an archive's file suffix.
	 */
	private static String day(long lMillis, String sPattern) {
		return new SimpleDateFormat(sPattern).format(new Date(lMillis));
	}

	@Test
	public void logsDatedLinesToFile() throws Exception {
		Properties props = settings("info", false);
		// This folder does not exist yet, so the handler is expected to create it.
		props.setProperty("logPath", tmp.getRoot() + "/log/new/");
		Logger logger = JMessageUtil.buildLogger("LogFileHandlerTest.logs", "test.log", props);
		logger.info("first");
		logger.warning("second");
		String[] lines = read(log("new/test.log")).split("\n");
		assertEquals(2, lines.length);
		// The format is LogFormatter's: date, time, level name, then the message.
		assertTrue(lines[0], lines[0].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} INFO first"));
		assertTrue(lines[1], lines[1].startsWith(day(System.currentTimeMillis(), "yyyy-MM-dd")));
	}

	@Test
	public void threadsPublishingAtOnceLoseNoRecord() throws Exception {
		final Logger logger = JMessageUtil.buildLogger("LogFileHandlerTest.threads", "threads.log", settings("info", false));
		logger.setUseParentHandlers(false);
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 200; j++)
						logger.info("line " + j);
				}
			};
			threads[i].start();
		}
		for (Thread t : threads)
			t.join();
		// 4 threads × 200 records = 800 lines, so no record is lost or merged with another.
		assertEquals(800, read(log("threads.log")).split("\n").length);
	}

	@Test
	public void rebuiltLoggerKeepsOneHandlerAndItsLevel() throws Exception {
		JMessageUtil.buildLogger("LogFileHandlerTest.once", "once.log", settings("warning", false));
		// Building the same logger name twice must still leave exactly one LogFileHandler.
		Logger logger = JMessageUtil.buildLogger("LogFileHandlerTest.once", "once.log", settings("warning", false));
		int iFileHandlers = 0;
		for (Handler h : logger.getHandlers())
			if (h instanceof LogFileHandler)
				iFileHandlers++;
		assertEquals(1, iFileHandlers);
		logger.info("below level");
		logger.severe("above level");
		String sLog = read(log("once.log"));
		assertFalse(sLog.contains("below level"));
		assertTrue(sLog.contains("SEVERE above level"));
		// Only the SEVERE record passes the warning level, and a single line shows there is no
		// second handler writing a duplicate.
		assertEquals(1, sLog.split("\n").length);
	}

	@Test
	public void rotatesLogByDayOfEachLine() throws Exception {
		long lNow = System.currentTimeMillis();
		String sYesterday = day(lNow - ONE_DAY, "yyyy-MM-dd");
		new File(tmp.getRoot(), "log").mkdir();
		// roll.log holds one line from earlier today and one from yesterday; the archives are from
		// five days ago and two days ago.
		Files.write(log("roll.log").toPath(), (day(lNow, "yyyy-MM-dd") + " 00:00:01 INFO earlier today\n"
				+ sYesterday + " 10:00:00 INFO yesterday\n").getBytes());
		Files.write(log("roll.log." + day(lNow - 5 * ONE_DAY, "yyyyMMdd")).toPath(),
				(day(lNow - 5 * ONE_DAY, "yyyy-MM-dd") + " 10:00:00 INFO too old\n").getBytes());
		String sTwoDaysAgo = day(lNow - 2 * ONE_DAY, "yyyy-MM-dd") + " 10:00:00 INFO two days ago\n";
		Files.write(log("roll.log." + day(lNow - 2 * ONE_DAY, "yyyyMMdd")).toPath(), sTwoDaysAgo.getBytes());
		File fStamp = new File(tmp.getRoot(), "jmessage.stamp");
		fStamp.createNewFile();
		// A stamp time from yesterday means no rotation has happened yet today.
		fStamp.setLastModified(lNow - ONE_DAY);

		// With rollLogs true and a stale stamp, rotation is expected while the logger is built,
		// before "now" is written.
		Logger logger = JMessageUtil.buildLogger("LogFileHandlerTest.roll", "roll.log", settings("info", true));
		logger.info("now");

		String sToday = read(log("roll.log"));
		assertTrue(sToday.contains("INFO earlier today\n"));
		assertTrue(sToday.endsWith("INFO now\n"));
		assertFalse(sToday.contains("yesterday"));
		// Yesterday's line moves into the archive named for yesterday, while today's lines stay in
		// roll.log.
		assertEquals(sYesterday + " 10:00:00 INFO yesterday\n", read(log("roll.log." + day(lNow - ONE_DAY, "yyyyMMdd"))));
		assertEquals(sTwoDaysAgo, read(log("roll.log." + day(lNow - 2 * ONE_DAY, "yyyyMMdd"))));
		// With logsToKeep 2, the five-day-old archive is expected to be deleted, while yesterday's
		// and the two-day-old archive stay.
		assertFalse(log("roll.log." + day(lNow - 5 * ONE_DAY, "yyyyMMdd")).exists());
		// After rotating, the stamp's time is moved to today.
		assertEquals(day(lNow, "yyyyMMdd"), day(fStamp.lastModified(), "yyyyMMdd"));
	}

	@Test
	public void forcedRotationKeepsTodaysLines() throws Exception {
		Properties props = settings("info", false);
		new File(tmp.getRoot(), "log").mkdir();
		Files.write(log("forced.log").toPath(), (day(System.currentTimeMillis() - ONE_DAY, "yyyy-MM-dd") + " 10:00:00 INFO old\n").getBytes());
		new File(tmp.getRoot(), "jmessage.stamp").createNewFile();
		// rollLogs is false and the stamp was just created with today's time, so building the
		// handler does not rotate.
		LogFileHandler handler = new LogFileHandler("forced.log", new LogFormatter(), props);
		Logger logger = Logger.getLogger("LogFileHandlerTest.forced");
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		logger.info("kept");
		// true forces a rotation despite today's stamp: yesterday's "old" line leaves the file,
		// while today's "kept" line stays.
		handler.rollLogsDaily(true);
		logger.info("after");
		String sLog = read(log("forced.log"));
		assertFalse(sLog.contains("old"));
		assertTrue(sLog.contains("INFO kept\n"));
		assertTrue(sLog.endsWith("INFO after\n"));
	}

}
