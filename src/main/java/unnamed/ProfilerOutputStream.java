package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gathers written bytes until DELIMITER and sends each complete message to the Profiler. Each byte
 * is cast to a char on its own, so multi-byte characters are not rebuilt.
 */
public class ProfilerOutputStream extends OutputStream {

    /** The delimiter. */
    private final static char DELIMITER = 0x02;

    /**
     * The pattern by which to assemble log messages.
     *
     * <ul>
     * <li>%p - priority (log level) of event.
     * <li>%F - file of source of event.
     * <li>%L - line number of source of event.
     * <li>%m - text message of event.
     * </ul>
     * Each message is ended by the delimiter.
     */
    public static final String PATTERN = "%5p (%F:%L) - %m" + DELIMITER;
    /** The buffer that will be building the log. */
    private final StringBuilder buffer;

    /**
     * Construct the ProfilerOutputStream.
     */
    public ProfilerOutputStream() {
        this.buffer = new StringBuilder();
    }

    @Override
    public void write(int b) throws IOException {
        char c = (char) b;

        if (c == DELIMITER) {
            if (buffer.length() > 0) {
                // The route depends only on the priority's first letter, the message's first
                // non-blank character: 'E' goes to error, 'W' to debug, anything else, a blank
                // message too, to info.
                String priority = buffer.toString().trim();
                switch (priority.isEmpty() ? ' ' : priority.charAt(0)) {
                    case 'E':
                        if (Profiler.getInstance().isErrorLoggable()) {
                            Profiler.getInstance().error("","",buffer.toString());
                        }
                        break;
                    case 'W':
                        if (Profiler.getInstance().isDebugLoggable()) {
                            Profiler.getInstance().debug("","",buffer.toString());
                    }
                        break;
                    default:
                        if (Profiler.getInstance().isMinLoggable()) {
                            Profiler.getInstance().info("","",buffer.toString());
                        }
                        break;
                }
                // The buffer is cleared even when the level drops the message. Two delimiters in a
                // row log nothing.
                buffer.delete(0, buffer.length());
            }
        } else {
            buffer.append(c);
        }

    }
}
