package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class EventLogFormatter extends Formatter {

	/**
	 * The opening "[" is closed by the " +0000]" that EventLog puts at the start of each message.
	 */
	private final SimpleDateFormat s = new SimpleDateFormat("'['dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH);

	@Override
	public String getHead(Handler h) {
		final StringBuilder x = new StringBuilder();
		// Written each time a handler opens the file, so append mode can repeat this head in one
		// file.
		x.append("\n<html><head><title>... event log ...</title></head>");
		x.append("<style>body{color:black;background-color:white;}pre{font-size:10px;}</style>");
		x.append("<body><pre>");
		x.append("<b>Event Log</b>");
		x.append("\n");
		return x.toString();
	}

	@Override
	public String getTail(Handler h) {
		// Empty tail: the pre and body tags opened by the head are left open.
		final StringBuilder x = new StringBuilder();
		return x.toString();
	}

	@Override
	public String format(final LogRecord record) {
		final StringBuilder x = new StringBuilder();
		boolean logHasWarning = false;

		// SEVERE lines show red, CONFIG lines amber; other levels get no font tag.
		if (record.getLevel() == Level.SEVERE) {
			x.append("<font color=\"red\">");
			logHasWarning = true;
		} 
		else if (record.getLevel() == Level.CONFIG) {
			x.append("<font color=\"#FFCC00\">");
			logHasWarning = true;
		}

		x.append(s.format(record.getMillis())); // datetime
		x.append(formatMessage(record));  // message

		if (logHasWarning) {
			x.append("</font>");
		}

		x.append("\n");
		return x.toString();
	}
}
