package com.beltebex.jmessage.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: the record's time, its level and the message. LogFileHandler splits the
 * log by the yyyy-MM-dd date at the start of each line when it rotates.
 */
public class LogFormatter extends Formatter {

	private SimpleDateFormat sdfLogEntry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	@Override
	public synchronized String format(LogRecord record) {
		return sdfLogEntry.format(new Date(record.getMillis())) + " " + record.getLevel().getName() + " "
				+ formatMessage(record) + System.lineSeparator();
	}

}
