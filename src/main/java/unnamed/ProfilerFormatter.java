package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The log formatter to simplify log messages.
 */
public class ProfilerFormatter extends Formatter {

    /** The HTML tags for the header of the output. */
    private static final String HEAD =
            "\n<html><head><title>... profiler log ...</title></head>"
                    + "<style>body{color:black;background-color:white;}pre{font-size:10px;}</style>"
                    + "<body><pre><b>Profiler 2.0 Log</b>\n";
    /**
     * The handler writes HEAD when the file is opened and TAIL when it is closed, giving a
     * complete HTML page.
     */
    private static final String TAIL = "</pre></body></html>\n";

    /** The date format for the log messages. */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Returns a header string for a set of formatted records. It's printed at
     * the beginning of the log file.
     *
     * @param h not used
     */
    @Override
    public String getHead(Handler h) {
        return HEAD;
    }

    /**
     * Returns a tail string for a set of formatted records. It's printed at the
     * end of the log file.
     *
     * @param h not used
     */
    @Override
    public String getTail(Handler h) {
        return TAIL;
    }

    /**
     * Format the given log record and return the formatted string.
     *
     * @param record the log record to be formatted.
     * @return
     */
    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        boolean font = true;

        // The color comes from the record's level. Only SEVERE, FINER and CONFIG records get a
        // font tag; INFO and FINE records are left plain.
        if (record.getLevel() == Level.SEVERE) {
            sb.append("<font color=\"red\">");
        } else if (record.getLevel() == Level.FINER) {
            sb.append("<font color=\"#339933\">");
        } else if (record.getLevel() == Level.CONFIG) {
            sb.append("<font color=\"#9900FF\">");
        } else {
            font = false;
        }

        // The name is read at format time, which is the thread that made the logging call.
        sb.append(Thread.currentThread().getName()).
                append("@").
                append(dateFormat.format(record.getMillis())).
                append("->").
                append(formatMessage(record));

        if (font) {
            sb.append("</font>");
        }

        sb.append("\n");

        return sb.toString();
    }
}
