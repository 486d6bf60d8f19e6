/*
 * Renders log records as HTML lines inside a pre block: the header opens the page, and each record
 * becomes a bracketed timestamp plus the message. SEVERE and CONFIG records are wrapped in colored
 * font tags.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class EventLogFormatter extends Formatter {

	/**
	 * The quoted '[' opens the bracket that EventLog closes with " +0000]". SimpleDateFormat keeps
	 * internal state, so one instance is shared by every format call on this formatter.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("'['dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH);

	@Override
	public String getHead(Handler h) {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n<html><head><title>... event log ...</title></head>");
		sb.append("<style>body{color:black;background-color:white;}pre{font-size:10px;}</style>");
		sb.append("<body><pre>");
		sb.append("<b>Event Log</b>");
		sb.append("\n");
		return sb.toString();
	}

	@Override
	public String getTail(Handler h) {
		// No closing tags are written, so the pre, body and html elements stay open at the end of
		// the file.
		return "";
	}

	@Override
	public String format(final LogRecord record) {
		final StringBuilder sb = new StringBuilder();
		boolean logHasWarning = false;

		// SEVERE is shown in red and CONFIG in amber. All other levels, INFO included, get no font
		// tag, and logHasWarning stays false.
		if (record.getLevel() == Level.SEVERE) {
			sb.append("<font color=\"red\">");
			logHasWarning = true;
		} 
		else if (record.getLevel() == Level.CONFIG) {
			sb.append("<font color=\"#FFCC00\">");
			logHasWarning = true;
		}

		sb.append(dateFormat.format(record.getMillis())); // datetime
		sb.append(formatMessage(record));  // message

		if (logHasWarning) {
			sb.append("</font>");
		}

		sb.append("\n");
		return sb.toString();
	}
}
