/*
 * Tests JMessageUtil's static helpers, each against a fresh temporary folder: token replacement,
 * shell commands and scripts, file copying and matching, text checks, typed property reads,
 * encrypted credential files, lock files, expiry stamps and process identity. captureOut
 * temporarily swaps System.out or System.err to capture what a helper prints. The printFile test
 * starts a child JVM whose entry point is this class's own main, because that helper ends the
 * process. Credential tests share one key and init vector, so a file written with them can be read
 * back.
 */
package com.beltebex.jmessage;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JMessageUtilTest {

	/**
	 * 16 characters each, giving the 16-byte key and init vector that the credential tests store
	 * and read with.
	 */
	private static final String KEY = "0123456789abcdef";
	private static final String IV = "fedcba9876543210";

	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so tests can reuse
	 * names such as "source" or "cred.properties" without clashing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** printFile exits, so its test runs it in a child JVM. */
	public static void main(String[] args) {
		// args[0] is the resource name passed by printsResourceFileThenExits, which checks this
		// process's output and exit code.
		JMessageUtil.printFile(args[0]);
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Swaps in a PrintStream over an in-memory buffer, runs r, and restores the old stream in
	 * finally, so a failing r cannot leave the stream redirected for later tests; the text is
	 * decoded with the platform default charset.
	 */
	private static String captureOut(boolean bStdErr, Runnable r) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream old = bStdErr ? System.err : System.out;
		PrintStream ps = new PrintStream(bout, true);
		if (bStdErr) System.setErr(ps); else System.setOut(ps);
		try {
			r.run();
		} finally {
			if (bStdErr) System.setErr(old); else System.setOut(old);
		}
		return bout.toString();
	}

	@Test
	public void applyDirReplacesTokenInStringAndProperties() {
		// The "~$DIR~" token is replaced by $DIR; for example "~$DIR~/jmessage/log/" becomes $DIR
		// + "/jmessage/log/".
		assertEquals(JMessageUtil.$DIR + "/jmessage/log/", JMessageUtil.apply$DIR("~$DIR~/jmessage/log/"));
		Properties props = new Properties();
		props.setProperty("rootDir", "~$DIR~/a");
		props.setProperty("logPath", "~$DIR~/b");
		// The Properties overload changes the object in place, replacing the token in every value.
		JMessageUtil.apply$DIR(props);
		assertEquals(JMessageUtil.$DIR + "/a", props.getProperty("rootDir"));
		assertEquals(JMessageUtil.$DIR + "/b", props.getProperty("logPath"));
	}

	@Test
	public void runsCommandsPlainlyAndThroughScript() throws Exception {
		File fPlain = new File(tmp.getRoot(), "plain");
		JMessageUtil.systemRollout("touch " + fPlain);
		assertTrue(fPlain.exists());

		File fScripted = new File(tmp.getRoot(), "scripted");
		// The pipe and redirection need a shell, so this goes through a script; "hello" comes out
		// as "HELLO\n".
		JMessageUtil.systemRolloutViaScript("echo hello | tr a-z A-Z > " + fScripted);
		assertEquals("HELLO\n", read(fScripted));
		File fClasses = new File(JMessage.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// No JMessageRollout.sh is expected beside the classes folder after the run, so the script
		// must not be left behind.
		assertFalse(new File(fClasses.getParentFile(), "JMessageRollout.sh").exists());

		// The script is expected in the parent of the code source folder, the same place
		// getClassLocation returns, and to be executable.
		File fScript = new File(JMessageUtil.createScript("jmessage-test.sh", "#!/bin/bash\necho ok\n"));
		assertEquals(fClasses.getParentFile(), fScript.getParentFile());
		assertTrue(fScript.canExecute());
		fScript.delete();
	}

	@Test
	public void shellExecJoinsLinesAsAsked() throws Exception {
		// true joins output lines with "\n" and drops the last newline; false puts them together
		// with no separator.
		assertEquals("a\nb", JMessageUtil.shellExec("echo a; echo b", true));
		assertEquals("ab", JMessageUtil.shellExec("echo a; echo b", false));
		assertEquals(JMessageUtil.shellExec("hostname -f", false), JMessageUtil.getHostname());
		assertFalse(JMessageUtil.getHostname().isEmpty());
	}

	/**
	 * The timeout catches a hang: a child process whose stdout or stderr is not read can block
	 * once the pipe buffer fills.
	 */
	@Test(timeout = 20000)
	public void commandsWithLargeOutputReturn() throws Exception {
		String sLoud = "seq 1 100000; seq 1 100000 >&2";
		// Only the 100000 stdout lines are counted, so the stderr output is expected not to be
		// mixed into the result.
		assertEquals(100000, JMessageUtil.shellExec(sLoud, true).split("\n").length);
		File fDone = new File(tmp.getRoot(), "done");
		// The touch runs after the loud part, so fDone exists only if the script ran to its end.
		JMessageUtil.systemRolloutViaScript(sLoud + "; touch " + fDone);
		assertTrue(fDone.exists());
		// There is no assertion here; the test passes if the call returns within the timeout.
		JMessageUtil.systemRollout("seq 1 100000");
	}

	@Test
	public void copiesFileGivenAsPathOrFile() throws Exception {
		File fSource = tmp.newFile("source");
		Files.write(fSource.toPath(), "abc".getBytes());
		File fDest = new File(tmp.getRoot(), "dest");
		JMessageUtil.copyFileObject(fSource.getPath(), fDest, false);
		assertEquals("abc", read(fDest));
	}

	@Test
	public void copyTruncatesOrAppendsAndRejectsOtherSources() throws Exception {
		File fSource = tmp.newFile("source");
		Files.write(fSource.toPath(), "abc".getBytes());
		File fDest = tmp.newFile("dest");
		Files.write(fDest.toPath(), "0123456789".getBytes());
		// false truncates: the 10 existing bytes are replaced by the 3 bytes "abc".
		JMessageUtil.copyFile(fSource, fDest, false);
		assertEquals("abc", read(fDest));
		// true appends, so "abc" plus "abc" gives "abcabc".
		JMessageUtil.copyFileObject(fSource, fDest.getPath(), true);
		assertEquals("abcabc", read(fDest));
		try {
			// An Integer is neither a path string nor a File, so an IOException is expected.
			JMessageUtil.copyFileObject(Integer.valueOf(1), fDest, false);
			fail("IOException expected");
		} catch(IOException e) {
		}
	}

	@Test
	public void findsFilesMatchingPattern() throws Exception {
		tmp.newFile("app.log");
		tmp.newFile("app.log.20240101");
		tmp.newFile("other.txt");
		// The pattern is a regex matched against file names: "app\\.log.*" matches app.log and
		// app.log.20240101 but not other.txt.
		File[] files = JMessageUtil.findArchiveFiles(tmp.getRoot(), "app\\.log.*");
		HashSet<String> names = new HashSet<String>();
		for (File f : files)
			names.add(f.getName());
		assertEquals(new HashSet<String>(Arrays.asList("app.log", "app.log.20240101")), names);
		// A null pattern gives an empty array rather than an exception.
		assertEquals(0, JMessageUtil.findArchiveFiles(tmp.getRoot(), null).length);
	}

	@Test
	public void checksText() {
		assertTrue(JMessageUtil.notNullOrEmpty("x"));
		assertFalse(JMessageUtil.notNullOrEmpty(""));
		assertTrue(JMessageUtil.isNullOrEmpty(null));
		assertFalse(JMessageUtil.isNullOrEmpty("x"));
		// The match ignores case: "world" is found in "Hello World".
		assertTrue(JMessageUtil.containsAny("Hello World", new String[] {"xyz", "world"}));
		assertFalse(JMessageUtil.containsAny("Hello World", new String[] {"xyz"}));
		// The result is a set, so the repeated address appears once, and the sentence's final
		// period is not part of the address.
		assertEquals(new HashSet<String>(Arrays.asList("a.b@example.org", "c@d.io")),
				JMessageUtil.getEmailAddressesInString("To a.b@example.org, c@d.io and a.b@example.org."));
	}

	@Test
	public void readsSettings() {
		Properties props = new Properties();
		props.setProperty("count", "7");
		props.setProperty("bad", "seven");
		props.setProperty("flag", "TRUE");
		assertEquals(7, JMessageUtil.getIntProperty(props, "count", 1));
		// "seven" cannot be parsed, so the default 1 is returned, as it is for a missing key.
		assertEquals(1, JMessageUtil.getIntProperty(props, "bad", 1));
		assertEquals(1, JMessageUtil.getIntProperty(props, "missing", 1));
		assertTrue(JMessageUtil.getBooleanProperty(props, "flag", false));
		// A value that is present but not "true" gives false even with a default of true; the
		// default is used only for a missing key.
		assertFalse(JMessageUtil.getBooleanProperty(props, "bad", true));
		assertTrue(JMessageUtil.getBooleanProperty(props, "missing", true));
		assertEquals(Level.FINE, JMessageUtil.getLogLevel("Fine"));
		// Level names match without regard to case, and an unknown name falls back to INFO.
		assertEquals(Level.INFO, JMessageUtil.getLogLevel("nonsense"));

		final Properties one = new Properties();
		one.setProperty("k", "v");
		assertTrue(captureOut(false, new Runnable() {
			public void run() {
				JMessageUtil.printProperties(one);
			}
		}).contains("k: v"));
		final StringBuilder sbLogged = new StringBuilder();
		Logger logger = Logger.getLogger("JMessageUtilTest.readsSettings");
		// Without parent handlers, records reach only the capture handler below and not the
		// console.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) { sbLogged.append(r.getLevel()).append(' ').append(r.getMessage()).append('|'); }
			public void flush() {}
			public void close() {}
		});
		JMessageUtil.logProperties(one, logger, Level.WARNING);
		// Each property is logged at the given level as "key: value".
		assertTrue(sbLogged.toString().contains("WARNING k: v|"));
	}

	@Test
	public void storesCredentialsEncryptedAndReadsThemClear() throws Exception {
		File fProps = new File(tmp.getRoot(), "cred.properties");
		Properties props = new Properties();
		props.setProperty("smtp.password", "s3cret");
		JMessageUtil.encryptPropertiesFile(props, fProps.getPath(), new StringBuffer("test"), KEY, IV);
		// The clear password must not appear anywhere in the stored file.
		assertFalse(read(fProps).contains("s3cret"));
		assertEquals("s3cret", JMessageUtil.getPropertyValue(load(fProps), "smtp.password", null, KEY, IV));
	}

	private static Properties load(File f) throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			props.load(in);
		}
		return props;
	}

	@Test
	public void credentialRulesKeepOtherKeysClearAndSurviveResave() throws Exception {
		File fProps = new File(tmp.getRoot(), "cred.properties");
		Properties props = new Properties();
		// All six credential keys are expected to be stored unreadable, while a.host stays in
		// clear text.
		String[] credentialKeys = {"a.uid", "a.password", "a.refreshToken", "a.clientId", "a.clientSecret", "a.passphrase"};
		for (String sKey : credentialKeys)
			props.setProperty(sKey, "value-" + sKey);
		props.setProperty("a.host", "mail.example.org");
		JMessageUtil.encryptPropertiesFile(props, fProps.getPath(), new StringBuffer(), KEY, IV);
		String sStored = read(fProps);
		assertTrue(sStored.contains("a.host=mail.example.org"));
		for (String sKey : credentialKeys)
			assertFalse(sStored.contains("value-" + sKey));

		// Saving the already encrypted file again must not encrypt twice: every value still
		// decrypts to its original in a single step.
		JMessageUtil.encryptPropertiesFile(load(fProps), fProps.getPath(), new StringBuffer(), KEY, IV);
		Properties loaded = load(fProps);
		for (String sKey : credentialKeys)
			assertEquals("value-" + sKey, JMessageUtil.getPropertyValue(loaded, sKey, null, KEY, IV));
		assertEquals("mail.example.org", JMessageUtil.getPropertyValue(loaded, "a.host", null, KEY, IV));
		// A missing key returns the given default, which here is "fallback" and on the next line
		// null.
		assertEquals("fallback", JMessageUtil.getPropertyValue(loaded, "missing", "fallback", KEY, IV));
		assertNull(JMessageUtil.getPropertyValue(loaded, "missing", null, KEY, IV));
	}

	@Test
	public void locksFileBetweenProcesses() throws Exception {
		String sFile = new File(tmp.getRoot(), "data.properties").getPath();
		// The lock is a file at sFile + ".LOCK", as the next test shows.
		JMessageUtil.createLockFile(sFile);
		assertTrue(JMessageUtil.isLocked(sFile, 60));
		JMessageUtil.deleteLockFile(sFile);
		assertFalse(JMessageUtil.isLocked(sFile, 60));
	}

	@Test
	public void staleLockIsDeletedAndReportedUnlocked() throws Exception {
		String sFile = new File(tmp.getRoot(), "data.properties").getPath();
		JMessageUtil.createLockFile(sFile);
		File fLock = new File(sFile + ".LOCK");
		// The lock is set two minutes old, past the limit of 60, so it is expected to count as
		// stale: deleted, and sleepIfLocked returns within 300 ms instead of waiting.
		fLock.setLastModified(System.currentTimeMillis() - 120000);
		long lStart = System.currentTimeMillis();
		JMessageUtil.sleepIfLocked(sFile, 60);
		assertTrue(System.currentTimeMillis() - lStart < 300);
		assertFalse(fLock.exists());
		assertFalse(JMessageUtil.isLocked(sFile, 60));
	}

	@Test
	public void printsResourceFileThenExits() throws Exception {
		// The resource lies under the package path, with the temporary folder added to the child's
		// classpath below, so printFile can find "help.txt" by name.
		File fResourceDir = tmp.newFolder("com", "beltebex", "jmessage");
		Files.write(new File(fResourceDir, "help.txt").toPath(), "line one\nline two\n".getBytes());
		// The child uses the same java binary and classpath; merging stderr into stdout lets
		// readAll collect all of the output.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + tmp.getRoot(),
				JMessageUtilTest.class.getName(), "help.txt").redirectErrorStream(true).start();
		// Output is read before waitFor, so the child cannot block on a full pipe.
		String sOutput = new String(readAll(p), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertEquals("line one\nline two\n", sOutput);
	}

	private static byte[] readAll(Process p) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		// Stops when read returns -1 at the end of the stream.
		while ((length = p.getInputStream().read(buffer)) > 0)
			bout.write(buffer, 0, length);
		return bout.toByteArray();
	}

	@Test
	public void tellsWhetherTimestampHasExpired() {
		assertTrue(JMessageUtil.hasExpired("" + (System.currentTimeMillis() - 1000)));
		assertFalse(JMessageUtil.hasExpired("" + (System.currentTimeMillis() + 10 * JMessageUtil.MS_1_MINUTE)));
	}

	@Test
	public void expiryRulesForEmptyAndLastMinute() {
		// A null or empty stamp counts as expired.
		assertTrue(JMessageUtil.hasExpired(null));
		assertTrue(JMessageUtil.hasExpired(""));
		// A stamp only 30 seconds ahead already counts as expired, while ten minutes ahead does
		// not, so the last minute before expiry is treated as expired.
		assertTrue(JMessageUtil.hasExpired("" + (System.currentTimeMillis() + 30000)));
	}

	@Test
	public void identifiesThisRun() throws Exception {
		assertTrue(JMessageUtil.getSessionId().matches("\\d{9}"));
		// The pid is the part of the runtime name before "@".
		assertEquals(ManagementFactory.getRuntimeMXBean().getName().split("@")[0], JMessageUtil.getPid());
		assertEquals("127.0.0.1", JMessageUtil.getHostAddress("localhost", 1));
		assertTrue(JMessageUtil.getResourcePath(this).endsWith("com/beltebex/jmessage/JMessageUtilTest.class"));
		// An anonymous class gets a resource path ending in $N.class, and a null object gives
		// null.
		assertTrue(JMessageUtil.getResourcePath(new Object() {}).matches(".*/JMessageUtilTest\\$\\d+\\.class"));
		assertNull(JMessageUtil.getResourcePath(null));
	}

	@Test
	public void reportsErrorsWithTimestampOrAsText() {
		final Exception e = new IllegalStateException("broken thing");
		String sErr = captureOut(true, new Runnable() {
			public void run() {
				JMessageUtil.logError(e);
			}
		});
		// The stderr line should start with a three-letter word, a date and time, a colon and the
		// exception's toString; (?s) lets .* run over the stack trace lines.
		assertTrue(sErr, sErr.matches("(?s)\\w{3} \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}: java.lang.IllegalStateException: broken thing.*"));
		assertTrue(JMessageUtil.getStackTrace(e).startsWith("java.lang.IllegalStateException: broken thing"));
	}

}
