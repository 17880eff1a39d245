/*
 * Builds a file logger under a new temporary folder, writes two records and prints the resulting
 * log file. It then saves two properties with encryptPropertiesFile and prints the stored file.
 * Last, it loads that file and reads the password back with getPropertyValue, using the same key
 * and init vector.
 */
import com.beltebex.jmessage.JMessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Logger;

/** A caller of the library: a file logger, then a credential stored encrypted and read back. */
public class Example {

	public static void main(String[] args) throws Exception {
		Path dir = Files.createTempDirectory("jmessage-example");
		Properties settings = new Properties();
		settings.setProperty("rootDir", dir + "/");
		settings.setProperty("logPath", dir + "/log/");

		Logger logger = JMessageUtil.buildLogger("example", "example.log", settings);
		logger.info("Example started");
		logger.warning("A second line");
		System.out.println("Log " + dir + "/log/example.log holds:");
		System.out.print(new String(Files.readAllBytes(dir.resolve("log/example.log")), "UTF-8"));

		// Each string is 16 ASCII characters, so 16 bytes in UTF-8, which fits the key and init
		// vector sizes Crypto takes for AES/CBC.
		String key = "0123456789abcdef";
		String initVector = "fedcba9876543210";
		String propFileName = dir + "/credentials.properties";
		Properties credentials = new Properties();
		credentials.setProperty("mail.password", "s3cret");
		credentials.setProperty("mail.host", "mail.example.org");
		JMessageUtil.encryptPropertiesFile(credentials, propFileName, new StringBuffer("credentials"), key, initVector);
		System.out.println("Stored " + propFileName + ":");
		System.out.print(new String(Files.readAllBytes(new File(propFileName).toPath()), "UTF-8"));

		Properties loaded = new Properties();
		try (FileInputStream in = new FileInputStream(propFileName)) {
			loaded.load(in);
		}
		// The null is the default returned when the key is absent; reading works only with the key
		// and init vector used to store the file.
		System.out.println("Password read back: " + JMessageUtil.getPropertyValue(loaded, "mail.password", null, key, initVector));
	}

}
