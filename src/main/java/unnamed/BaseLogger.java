/*
 * Wraps one named java.util.logging Logger together with a lock that subclasses share through
 * getLock. close turns the logger OFF and detaches, flushes and closes each handler under that
 * lock, so nothing is written until a handler is added again.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseLogger implements ManagedLog {
	private final ReentrantLock lock = new ReentrantLock();
	private final Logger logger;

	public BaseLogger(String loggerName) {
		this.logger = Logger.getLogger(loggerName);
	}

	@Override
	public final void close() {
		lock.lock();
		try {
			logger.setLevel(Level.OFF);
			// getHandlers returns an array, so removing handlers inside this loop does not disturb
			// the iteration.
			for (Handler handler : logger.getHandlers()) {
				logger.removeHandler(handler);
				handler.flush();
				handler.close();
			}
		}
		finally {
			lock.unlock();
		}
	}

	public Logger getLogger2() {
		return logger;
	}
	public ReentrantLock getLock() {
		return lock;
	}
}
