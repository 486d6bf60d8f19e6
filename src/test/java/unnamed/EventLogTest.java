/*
 * Tests the EventLog singleton writing HTML lines to a file. Each line carries a timestamp, the
 * source, the lowercase category and the text, and severe and config lines are coloured. The tests
 * also check what happens when the path changes and when the log is closed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import unnamed.EventLog.EventCategory;

class EventLogTest {

    /**
     * There is one shared instance, so the path and the open file carry over between tests; each
     * test sets its own path first.
     */
    private final EventLog log = EventLog.getInstance();

    private static Path fresh(String name) throws Exception {
        Path file = Path.of("target", name);
        Files.deleteIfExists(file);
        return file;
    }

    @Test
    void appendsCategorisedLinesMovesAndCloses() throws Exception {
        Path first = fresh("eventlog-first.htm");
        Path second = fresh("eventlog-second.htm");
        log.setLogFilePath(first.toString());
        log.logInfo("Tester", EventCategory.SYSTEM, "started");
        log.logSevere("Tester", EventCategory.PROXY, "refused");
        log.logConfig("Tester", EventCategory.LIST, "changed");

        log.setLogFilePath(second.toString());
        log.logInfo("Tester", EventCategory.DOWNLOAD, "moved");
        log.close();

        String text = Files.readString(first);
        // Timestamps end in a +0000 offset, so times are written in UTC.
        assertTrue(text.contains(" +0000] Tester system started\n"));
        assertTrue(text.contains("<font color=\"red\">["));
        assertTrue(text.contains(" +0000] Tester proxy refused</font>"));
        assertTrue(text.contains("<font color=\"#FFCC00\">["));
        assertTrue(text.contains(" +0000] Tester list changed</font>"));
        // After the path changes, later lines go only to the new file.
        assertFalse(text.contains("moved"));
        assertTrue(Files.readString(second).contains("Tester download moved"));
        assertFalse(log.isLogging());
    }

    @Test
    void loggingAfterCloseReopensTheFile() throws Exception {
        Path file = fresh("eventlog-reopen.htm");
        log.setLogFilePath(file.toString());
        log.logInfo("Tester", EventCategory.LOGS, "before");
        log.close();

        // Logging after close opens the same file again and appends, keeping the earlier line.
        log.logInfo("Tester", EventCategory.LOGS, "after");
        log.close();

        String text = Files.readString(file);
        assertTrue(text.contains("before") && text.contains("after"));
    }
}
