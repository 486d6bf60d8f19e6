package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The Profiler is for debugging purposes and writes HTML output to a log file
 * whose name is set via {@code setFileName}. The channel of log messages which
 * get printed to the log file is controlled via {@code setChannel}; any channel
 * other than {@code OFF} will turn on logging if it is off.
 * <p>
 * By default the profiler output will be sent to the file {@code profile.html}.
 */
public final class Profiler extends BaseLogger {

    /** The class-name and logger name. */
    private static final String TAG = "Profiler";
    /**
     * Passed to the base constructor and returned by getName, so both always report the same
     * logger name.
     */
    private static final String LOGGER_NAME = "wc.xprofiler";

    /** Defines constants for use in formatting. */
    private static final String FONT_OPEN = "<font color=\"";
    private static final String FONT_OPEN_END = "\">";
    private static final String FONT_CLOSE = "</font>";

    /** The Singleton instance. */
    private static final Profiler INSTANCE = new Profiler();

    /** An Integer representing that an item has not been set. */
    public static final int UNSET = -1;

    /** The name of the profiling HTML file. */
    private String fileName;
    /** Only run profiling for this port. Default is off. */
    private int portFilter = UNSET;
    /** Only run profiling for these tags. Default is empty, to run all. */
    private final Set<String> tagFilter = Collections.synchronizedSet(new HashSet<>());

    /** Used to provide the current tag and port to use for logging a message. */
    private static final ThreadLocal<String> threadTag;
    private static final ThreadLocal<Integer> threadPort;

    static {
        // Disable the default logging, which sends output to the console.
        Logger globalLogger = LogManager.getLogManager().getLogger("");
        // Only the first handler on the root logger is removed; any further handlers stay
        // attached. The checks let class loading go on when the root logger has no handlers.
        if (globalLogger != null) {
            Handler[] handlers = globalLogger.getHandlers();
            if (handlers != null && handlers.length > 0) {
                globalLogger.removeHandler(handlers[0]);
            }
        }

        // A thread that never calls setThreadTag reports "-", so once the tag filter is non-empty
        // its proxy messages pass only if "-" is in the filter.
        threadTag = new ThreadLocal<String>() {
            @Override
            public String initialValue() {
                return "-";
            }
        };

        // A thread that never sets a port reports UNSET, so once a port filter is set its proxy
        // messages never match it.
        threadPort = new ThreadLocal<Integer>() {
            @Override
            public Integer initialValue() {
                return UNSET;
            }
        };
    }

    /**
     * Set the log entry tag for the current thread.
     *
     * @param tag
     */
    public static void setThreadTag(String tag) {
        // Affects only the calling thread; other threads keep their own tag or the "-" default.
        threadTag.set(tag);
    }

    /**
     * Get the log entry tag for the current thread.
     *
     * @return The thread tag.
     */
    public static String getThreadTag() {
        return threadTag.get();
    }

    /**
     * Set the server port for the current thread to the local port of the
     * socket. Does nothing if the socket is null.
     *
     * @param socket
     */
    public static void setThreadPort(Socket socket) {
        if (socket != null) {
            threadPort.set(socket.getLocalPort());
        }
    }

    /**
     * Set the log entry port for the current thread.
     *
     * @param port
     */
    public static void setThreadPort(int port) {
        threadPort.set(port);
    }

    /**
     * Get the log entry port for the current thread.
     *
     * @return The thread port.
     */
    public static int getThreadPort() {
        return threadPort.get();
    }

    /**
     * Get a reference to the unique instance.
     *
     * @return A reference to the unique instance.
     */
    public static Profiler getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return LOGGER_NAME;
    }

    /**
     * Construct the unique instance.
     */
    private Profiler() {
        // Level OFF keeps isEnabled false and drops every message until setChannel attaches a
        // handler and raises the level.
        super(LOGGER_NAME);
        fileName = "profile.html";
        super.getLogger2().setLevel(Level.OFF);
    }

    /**
     * Start logging to the file.
     */
    private void startFileLogging(boolean truncate) {
        // The lock keeps setFileName from changing the name while the handler is being opened.
        // When a handler is already attached, nothing happens and truncate is ignored.
        ReentrantLock lock = super.getLock();
        lock.lock();
        try {
            if (super.getLogger2().getHandlers().length == 0) {
                try {
                    // FileHandler takes an append flag, so truncate=true opens with append=false.
                    // FileHandler also creates a ".lck" file next to fileName, which setFileName
                    // removes.
                    FileHandler handler = new FileHandler(fileName, !truncate);
                    ProfilerFormatter formatter = new ProfilerFormatter();
                    handler.setFormatter(formatter);
                    handler.setEncoding("UTF-8");
                    super.getLogger2().addHandler(handler);

                    // When the system property profiler.console is "true" (case-insensitive), the
                    // same HTML formatter also writes to the console.
                    if (Boolean.parseBoolean(System.getProperty("profiler.console", "false"))) {
                        ConsoleHandler conHandler = new ConsoleHandler();
                        conHandler.setFormatter(formatter);
                        conHandler.setEncoding("UTF-8");
                        super.getLogger2().addHandler(conHandler);
                    }

                    // Start with it turned off
                    super.getLogger2().setLevel(Level.OFF);
                    // Records are kept away from the root logger's handlers, so they are not
                    // written a second time there.
                    super.getLogger2().setUseParentHandlers(false);

                } catch (SecurityException | IOException ex) {
                    // On failure no handler is attached, so isEnabled stays false and the next
                    // non-OFF setChannel tries to open the file again.
                    EventLog.getInstance().logInfo(TAG, EventLog.EventCategory.SYSTEM,
                            "Unable to start profiler: " + ex.getMessage());
                    if (getInstance().isErrorLoggable()) {
                        getInstance().trace(TAG, "startLogger", ex);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Set the profiling channel level, i.e., "turn it on" or "turn it off."
     * This method will truncate the file if it exists.
     *
     * @param channel The channel to set.
     */
    public void setChannel(Channel channel) {
        setChannel(channel, true);
    }

    /**
     * Set the profiling channel level, i.e., "turn it on" or "turn it off."
     *
     * @param channel  The channel to set.
     * @param truncate If set to {@code true} will truncate the old log file,
     *                 otherwise it will append to an existing log file.
     */
    public void setChannel(Channel channel, boolean truncate) {
        // While the profiler is already enabled, a channel change keeps the open file and ignores
        // truncate.
        if (channel == Channel.OFF) {
            close();
        } else {
            if (!isEnabled()) {
                startFileLogging(truncate);
            }
            // This must come after startFileLogging, which resets the level to OFF. TRACE, ERR,
            // WARN, MIN and DEBUG all map to INFO, so choosing any of them enables all five.
            super.getLogger2().setLevel(channel.level);
        }
    }

    /**
     * Returns a string representation of the Throwable including its cause, all
     * with no HTML formatting.
     *
     * @param t
     * @return formatted exception and cause.
     */
    public static String formatThrowable(Throwable t) {
        // Only the direct cause is described; a cause of the cause is left out.
        final StringBuilder sb = new StringBuilder();
        sb.append(describeThrowable(t));
        if (t.getCause() != null) {
            sb.append("Caused by: ").append(describeThrowable(t.getCause()));
        }
        return sb.toString();
    }

    /**
     * Returns a printable representation the Throwable, using Strings, all with
     * no HTML formatting.
     *
     * @param t
     * @return
     */
    private static String describeThrowable(Throwable t) {
        final StringBuilder sb = new StringBuilder();
        sb.append(t).append("\n");
        for (final StackTraceElement element : t.getStackTrace()) {
            sb.append("\t").
                    append(element.getClassName()).
                    append("(").
                    append(element.getFileName()).
                    append(":").
                    append(element.getMethodName()).
                    append("@");

            // A negative line number means the line is not available, so "Unknown" is printed
            // instead.
            if (element.getLineNumber() < 0) {
                sb.append("Unknown");
            } else {
                sb.append(element.getLineNumber());
            }

            sb.append(")").
                    append("\n");
        }
        return sb.toString();
    }

    /**
     * Checks if this logger is enabled. A logger is not enabled if it's set to
     * OFF (level is OFF) or no file is open.
     *
     * @return <tt>true</tt> if logger is enabled, <tt>false</tt> otherwise.
     */
    public boolean isEnabled() {
        // Both conditions must hold. After a failed file open setChannel still sets the level, but
        // this keeps returning false.
        return super.getLogger2().getLevel() != Level.OFF && super.getLogger2().getHandlers().length != 0;
    }

    /**
     * Get the current logging level.
     *
     * @return
     */
    public Level getLevel2() {
        return super.getLogger2().getLevel();
    }

    /**
     * Checks if a message at ERR level would be logged by this logger.
     *
     * @return True if and only if the active log level is consistent
     * with level ERR.
     */
    public boolean isErrorLoggable() {
        // ERR, DEBUG, MIN and WARN share Level.INFO, so these four checks always return the same
        // answer.
        return super.getLogger2().isLoggable(Channel.ERR.level);
    }

    /**
     * Checks if a message at DEBUG level would be logged by this logger.
     *
     * @return True if and only if the active log level is consistent
     * with level DEBUG.
     */
    public boolean isDebugLoggable() {
        return super.getLogger2().isLoggable(Channel.DEBUG.level);
    }

    /**
     * Checks if a message at MIN level would be logged by this logger.
     *
     * @return True if and only if the active log level is consistent
     * with level MIN.
     */
    public boolean isMinLoggable() {
        return super.getLogger2().isLoggable(Channel.MIN.level);
    }

    /**
     * Checks if a message at WARN level would be logged by this logger.
     *
     * @return True if and only if the active log level is consistent
     * with level WARN.
     */
    public boolean isWarnLoggable() {
        return super.getLogger2().isLoggable(Channel.WARN.level);
    }

    /**
     * Checks if a message at MED level would be logged by this logger.
     *
     * @return True if and only if the active log level is consistent
     * with level MED.
     */
    public boolean isMedLoggable() {
        return super.getLogger2().isLoggable(Channel.MED.level);
    }

    /**
     * Checks if a message at PROXY level would be logged by this
     * logger, filtering by port and tag. The port filter is ignored while it is
     * {@code UNSET} and the tag filter is ignored while it is empty. Otherwise
     * the port and tag must match the filters for the message to be logged.
     *
     * @param port The port of the request which may or may not be logged.
     * @param tag  The tag of the calling thread to filter by.
     * @return True if and only if the active log level is consistent
     * with level PROXY and the tag and port are not filtered (should be logged).
     */
    public boolean isLoggable2(int port, String tag) {
        // Example: with portFilter 8080, a request on port 8081 is rejected even when the level is
        // PROXY.
        return
            (portFilter == UNSET || portFilter == port) &&
            (tagFilter.isEmpty() || tagFilter.contains(tag)) &&
            super.getLogger2().isLoggable(Channel.PROXY.level);
    }

    public boolean isProxyLoggable() {
        return isLoggable2(threadPort.get(), threadTag.get());
    }

    /**
     * Set the port filter. If set to positive integer the proxy-level log
     * messages will only be logged if the port matches.
     *
     * @param port
     */
    public void setPortFilter(int port) {
        // UNSET turns the filter off; any other value, including zero, must match exactly.
        this.portFilter = port;
    }

    /**
     * Set the tag filter. If set to a non-empty set the proxy-level log messages
     * will only be logged if the tag matches.
     *
     * @param filter A set of Stings representing tags to filter by.
     */
    public void setTagFilter(Collection<String> filter) {
        // Replaces the filter rather than merging into it; an empty collection turns tag filtering
        // off. Holding the set's lock keeps checks from seeing it half replaced.
        synchronized (this.tagFilter) {
            this.tagFilter.clear();
            this.tagFilter.addAll(filter);
        }
    }

    /**
     * Get the tag filter defined by {@code setTagFilter}.
     *
     * @return A Collection of Strings that filter on thread tags.
     */
    public Collection<String> getTagFilter() {
        // This is the live set, so changes made through it alter filtering at once.
        return this.tagFilter;
    }

    /**
     * Logs MSG at the level of the given channel. If that level would not be
     * logged, an error is printed to standard error instead.
     *
     * @param level The level to log the message at.
     * @param cl    The class the message is from.
     * @param mth   The method that is logging the message.
     * @param msg   The message to log.
     */
    private void logMessage(Channel level, String cl, String mth, String msg) {
        // Messages the current level would drop go to standard error, so they still show when a
        // caller skips the is...Loggable check.
        if (!super.getLogger2().isLoggable(level.level)) {
            System.err.println("ERROR:" + level.name() + " is not ready! msg(" + cl + "::" + mth + ":" + msg + ")");
        } else {
            // The parts are passed as MessageFormat parameters, so braces inside msg are not
            // parsed as placeholders. Example: WARN, "A", "m", "x" gives <font
            // color="#FFFF00">A::m:x</font>.
            super.getLogger2().log(level.level, "{0}{1}::{2}:{3}{4}",new Object[]{level.openTag,cl,mth,msg, level.closeTag});
        }
    }

    /*
     * Convenience methods for logging
     */
    public void warn(String cl, String mth, String msg) {
        logMessage(Channel.WARN, cl, mth, msg);
    }

    public void info(String cl, String mth, String msg) {
        logMessage(Channel.MIN, cl, mth, msg);
    }

    public void notice(String cl, String mth, String msg) {
        logMessage(Channel.MED, cl, mth, msg);
    }

    public void debug(String cl, String mth, String msg) {
        logMessage(Channel.DEBUG, cl, mth, msg);
    }

    public void error(String cl, String mth, String msg) {
        logMessage(Channel.ERR, cl, mth, msg);
    }

    public void trace(String cl, String mth, Throwable t) {
        // TRACE logs at Level.INFO, so a trace appears whenever any INFO channel is active.
        logMessage(Channel.TRACE, cl, mth, formatThrowable(t));
    }

    /**
     * Log a proxy-level event. The port and tag of the current thread are
     * checked against the port and tag filters. To log a message with a given
     * port and tag, see {@code proxy(int, String, String, String, String)}.
     *
     * @param cl
     * @param mth
     * @param msg
     */
    public void proxy(String cl, String mth, String msg) {
        // Messages dropped by the port or tag filter are also reported on standard error, not only
        // those below the level.
        if (!isProxyLoggable()) {
            System.err.println("ERROR:pproxy is not ready! msg(" + cl + "::" + mth + ":" + msg + ")");
        } else {
            logMessage(Channel.PROXY, cl, mth, msg);
        }
    }

    /**
     * The port and tag are used only for filtering; they do not appear in the logged message.
     */
    public void proxy(int port, String tag, String cl, String mth, String msg) {
        if (!isLoggable2(port, tag)) {
            System.err.println("ERROR:pproxy is not ready! msg(" + cl + "::" + mth + ":" + msg + ")");
        } else {
            logMessage(Channel.PROXY, cl, mth, msg);
        }
    }

    /**
     * Get the name of the file to which the Profiler logs.
     *
     * @return The filename.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the log file name to which the messages are saved.
     * <p>
     * If there is a profiler already running on another file it will be shut down.
     * This ensures that the output lands in the correct file.
     * <p>
     * If the profiler is disabled nothing is written to a file until enabled by the
     * user.
     *
     * @param fileName Use this fileName as the file name by default unless overwritten.
     */
    public void setFileName(String fileName) {
        ReentrantLock lock = super.getLock();
        lock.lock();
        try {
            // Names are compared ignoring case, so a change of case alone keeps the current file
            // open. Otherwise the new name takes effect at the next startFileLogging.
            if (!this.fileName.equalsIgnoreCase(fileName) && isEnabled()) {
                close();
            }
            // A stale lock file for the new name, left from an earlier run, is removed before the
            // name is stored, but not while a file is still open under it.
            if (!isEnabled()) {
                deleteLockFile(fileName + ".lck");
            }
            this.fileName = fileName;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Delete the given lock file,
     * @param fileName The lock file name.
     */
    private void deleteLockFile(String fileName) {
        try  {
            if (Files.deleteIfExists(Paths.get(fileName))) {
                System.out.println("Deleted profiling lck file " + fileName);
            }
        } catch (IOException e) {
           System.err.println("ERROR: Deleting profiling lck file " + fileName + ". " + e);
        }
    }

    /**
     * Resets all internal values of the profiler to their default values.
     */
    public void reset() {
        // Clears only the filters; the level, file name, open handler and the per-thread values
        // stay as they are.
        portFilter = UNSET;
        this.tagFilter.clear();
    }

    /**
     * Return the current calling call-stack with no limit on the depth. This is
     * identical in function to {@code formatCallStack(Integer.MAX_VALUE)}.
     *
     * @return The current call-stack.
     */
    public static String callStack() {
        return formatCallStack(Integer.MAX_VALUE);
    }

    /**
     * Return a view of the current call-stack with a limit on how many items
     * in the stack are included.
     *
     * @return The current call-stack.
     */
    public static String formatCallStack(int depth) {
        StringBuilder sb = new StringBuilder();
        // Index 0 is this method and index 1 its direct caller.
        StackTraceElement[] trace = new Exception().getStackTrace();

        // Counts down from min(depth, length-1) and stops before index 1, so entries come out
        // outermost first. Example: depth 4 gives frames 4, 3, 2; a depth below 2 gives an empty
        // string.
        for (int i = Math.min(depth, trace.length - 1); i > 1; i--) {
            // The part after the last dot is kept; a name with no dot gives -1 and is kept whole.
            int index = trace[i].getClassName().lastIndexOf(".");
            if (index == trace[i].getClassName().length()) {
                index = -1;
            }
            sb.append("[")
                    .append(trace[i].getClassName().substring(index + 1))
                    .append(":")
                    .append(trace[i].getMethodName())
                    .append(":").append(trace[i].getLineNumber())
                    .append("]")
                    .append(":");
        }
        // Drop the trailing separator, if any entry was appended
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * A set of constants controlling the different profiling channels that can
     * be turned on and off.
     */
    public enum Channel {
        /**
         * Do not log anything.
         */
        OFF(Level.OFF),
        /**
         * Profiling from try-catch block catching Throwables.
         */
        TRACE(Level.INFO, "red"),
        /**
         * Profiling only errors and catching exceptions.
         */
        ERR(Level.INFO, "red"),
        /**
         * An WARN-level channel for the Profiler class.
         */
        WARN(Level.INFO, "#FFFF00"),
        /**
         * An MINIMAL-level channel for the Profiler class.
         */
        MIN(Level.INFO),
        /**
         * A DEBUG-level channel for the Profiler class.
         */
        DEBUG(Level.INFO, "#9900FF"),
        /**
         * A MEDIUM-level channel for the Profiler class.
         */
        MED(Level.FINE),
        /**
         * Run all levels of profiling.
         */
        PROXY(Level.FINER, "#339933");

        /**
         * The level to log at.
         */
        private final Level level;

        /**
         * Tags to insert into the message for HTML markup.
         */
        private final String openTag;
        private final String closeTag;

        private Channel(Level level) {
            this(level, null);
        }

        /**
         * A null color gives empty tags, so the message has no markup. Example: "red" gives <font
         * color="red"> ... </font>.
         */
        private Channel(Level level, String color) {
            this.level = level;

            if (null == color) {
                this.openTag = "";
                this.closeTag = "";
            } else {
                this.openTag = FONT_OPEN + color + FONT_OPEN_END;
                this.closeTag = FONT_CLOSE;
            }
        }

        /**
         * Decides if a given log level equals this channel's level.
         *
         * @param level The level to check.
         * @return
         */
        public boolean matches(Level level) {
            // Compares exact levels only, and several channels share INFO, so
            // TRACE.matches(Level.INFO) and ERR.matches(Level.INFO) are both true.
            return this.level.equals(level);
        }
    }
}
