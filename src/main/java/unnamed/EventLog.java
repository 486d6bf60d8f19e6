/*
 * Keeps one process-wide event log that writes lines to an HTML file through java.util.logging.
 * Each log call checks isLogging and, if it is false, ensureHandler attaches an appending UTF-8
 * FileHandler using EventLogFormatter at logFilePath, under the lock inherited from BaseLogger.
 * setLogFilePath closes an open file when the path changes, so the next log call reopens the log
 * at the new path.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;

// Singleton
public final class EventLog extends BaseLogger {
	private static final String LOG_NAME = "wc.events";
	private static final EventLog INSTANCE = new EventLog();

	/**
	 * A relative default, resolved against the process working directory.
	 */
	private String logFilePath = "eventlog.htm";

	private EventLog() {
		super(LOG_NAME);
	}

	public static EventLog getInstance() {
		return INSTANCE;
	}
	@Override
	public String getName() {
		return LOG_NAME;
	}

	private void ensureHandler() {
		final ReentrantLock lock = getLock();
		lock.lock();
		try {
			// Checked again under the lock, so two threads racing through log() attach only one
			// FileHandler.
			if (getLogger2().getHandlers().length == 0) {
				try {
					FileHandler fh = new FileHandler(logFilePath, true);
					fh.setFormatter(new EventLogFormatter());
					fh.setEncoding("UTF-8");
					getLogger2().addHandler(fh);
					getLogger2().setLevel(Level.FINER);
					getLogger2().setUseParentHandlers(false); // disable console
				} catch (SecurityException | IOException ex) {
					// On failure no handler is attached, so isLogging stays false and the next log
					// call tries again.
					ex.printStackTrace(System.err);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean isLogging() {
		return getLogger2().getLevel() != Level.OFF && getLogger2().getHandlers().length != 0;
	}

	public void logInfo(String prefix, EventCategory category, String message) {
		log(Level.INFO, prefix, category, message);
	}
	public void logConfig(String prefix, EventCategory category, String message) {
		log(Level.CONFIG, prefix, category, message);
	}
	public void logSevere(String prefix, EventCategory category, String message) {
		log(Level.SEVERE, prefix, category, message);
	}
	private void log(Level level, String prefix, EventCategory category, String message) {
		// After close() the level is OFF and no handlers remain, so this reopens the file at the
		// current path.
		if (!isLogging()) {
			ensureHandler();
		}

		// EventLogFormatter prepends "[dd/MMM/yyyy:HH:mm:ss", so a line reads "[date:time +0000]
		// prefix label message".
		getLogger2().log(level, String.format(" +0000] %s %s %s", prefix, category.getLabel(), message));
	}

	public String getLogFilePath() {
		return logFilePath;
	}

	public void setLogFilePath(String logFilePath) {
		final ReentrantLock lock = getLock();
		lock.lock();
		try {
			// The path comparison ignores case, so switching only the letter case keeps the
			// current file open.
			if (!this.logFilePath.equalsIgnoreCase(logFilePath) && isLogging()) {
				close();
			}
			// A leftover FileHandler lock file at the target path is removed before switching, but
			// not while a file is still open under it.
			if (!isLogging()) {
				deleteLockFile(logFilePath + ".lck");
			}
			this.logFilePath = logFilePath;
		}
		finally {
			lock.unlock();
		}
	}
	/**
	 * ".lck" is the lock file FileHandler keeps beside its log; a missing file just returns false.
	 */
	private void deleteLockFile(final String filename) {
		try {
			if (Files.deleteIfExists(Paths.get(filename))) {
				System.out.println("Deleted eventlog lck file " + filename);
			}
		} catch (IOException ex) {
			System.err.println("ERROR: Deleting eventlog lck file " + filename + ". " + ex);
		}
	}

	public static enum EventCategory {
		SYSTEM("system"),
		LIST("list"),
		DOWNLOAD("download"),
		IMPORT_DATA("importdata"),
		ARRAY("array"),
		REPORT("report"),
		SYSLOG("syslog"),
		PROXY("proxy"),
		LOGS("logs");

		private final String label;

		private EventCategory(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}
}
