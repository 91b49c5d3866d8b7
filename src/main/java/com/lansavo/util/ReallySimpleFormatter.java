/*
 * Formats each log record as a timestamp, level and message on one line, followed by the stack
 * trace of any attached throwable. The timestamp uses a US short date and medium time, held in one
 * Date and one DateFormat per instance that every call reuses.
 */
package com.lansavo.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A <code>java.util.logging.Formatter</code> that will, well, format a view like
 * <code><pre>
 *
 * TIMESTAMP - NAME_OF_LOG_LEVEL: MESSAGE
 *
 * </pre></code>
 *
 * with exceptions properly shown and timestamps always in US format
 */
public class ReallySimpleFormatter extends Formatter{
	private static String line;
	private static String spacer;
	private Date time;
	private DateFormat format;

	public ReallySimpleFormatter(){
		this.time = new Date();
		this.format = DateFormat.getDateTimeInstance(
			DateFormat.SHORT,
			DateFormat.MEDIUM,
			Locale.US
		);
	} //ReallySimpleFormatter()

	static {
		line = System.getProperty("line.separator");
		spacer = " - ".intern();
	} //static initializer()

	/**
	 * Synchronized because the shared Date and DateFormat are mutated on each call.
	 */
	public synchronized String format(LogRecord r){ //implements Formatter.format
		StringBuffer buf = new StringBuffer();

		this.time.setTime(r.getMillis());
		buf.append(this.format.format(this.time)).append(spacer);
		buf.append(r.getLevel().getLocalizedName());
		buf.append(": ").append(formatMessage(r)).append(line);

		if(r.getThrown() != null){
			try{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				r.getThrown().printStackTrace(pw);

				pw.close();
				buf.append(sw.toString());
			} //try
			catch(Exception e){
				// If printing the trace fails, the record is returned with its header line only.
				Logger.global.warning("Error formatting record, this shouldn't happen");
			} //catch
		} //if

		return buf.toString();
	} //format(LogRecord)

} //class ReallySimpleFormatter
