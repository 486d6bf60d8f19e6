package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.Profiler.Channel;

class ProfilerTest {

    private final Profiler profiler = Profiler.getInstance();

    /** Logs to a fresh file under target/ on the given channel. */
    private Path open(String name, Channel channel) throws IOException {
        Path file = Path.of("target", name);
        Files.deleteIfExists(file);
        profiler.setFileName(file.toString());
        profiler.setChannel(channel);
        return file;
    }

    private String closeAndRead(Path file) throws IOException {
        profiler.setChannel(Channel.OFF);
        return Files.readString(file);
    }

    @AfterEach
    void turnOff() {
        profiler.reset();
        profiler.setChannel(Channel.OFF);
    }

    @Test
    void logsMessagesByChannelAndMovesTheFile() throws Exception {
        Path file = open("profiler-job.html", Channel.PROXY);
        profiler.warn("Cls", "mth", "warned");
        profiler.info("Cls", "mth", "informed");
        profiler.notice("Cls", "mth", "noticed");
        profiler.debug("Cls", "mth", "debugged");
        profiler.error("Cls", "mth", "failed");
        profiler.trace("Cls", "mth", new IllegalStateException("traced"));
        profiler.proxy(80, "tag", "Cls", "mth", "proxied");

        Path moved = Path.of("target", "profiler-moved.html");
        Files.deleteIfExists(moved);
        profiler.setFileName(moved.toString());
        assertFalse(profiler.isEnabled());
        profiler.setChannel(Channel.MIN);
        profiler.info("Cls", "mth", "moved");

        String text = Files.readString(file);
        assertTrue(text.contains("<font color=\"#FFFF00\">Cls::mth:warned</font>"));
        assertTrue(text.contains("->Cls::mth:informed\n"));
        assertTrue(text.contains("Cls::mth:noticed"));
        assertTrue(text.contains("<font color=\"#9900FF\">Cls::mth:debugged</font>"));
        assertTrue(text.contains("<font color=\"red\">Cls::mth:failed</font>"));
        assertTrue(text.contains("Cls::mth:java.lang.IllegalStateException: traced"));
        assertTrue(text.contains("<font color=\"#339933\">Cls::mth:proxied</font>"));
        assertTrue(text.endsWith("</pre></body></html>\n"));
        assertFalse(text.contains("moved"));
        assertTrue(closeAndRead(moved).contains("Cls::mth:moved"));
    }

    @Test
    void channelDecidesWhatIsLogged() throws Exception {
        Path file = open("profiler-channels.html", Channel.MIN);
        profiler.info("Cls", "mth", "min info");
        profiler.notice("Cls", "mth", "min notice");
        profiler.setChannel(Channel.OFF);
        profiler.info("Cls", "mth", "off info");
        profiler.setChannel(Channel.MIN, false);
        profiler.info("Cls", "mth", "appended");

        String text = closeAndRead(file);
        assertTrue(text.contains("min info") && text.contains("appended"));
        assertFalse(text.contains("min notice") || text.contains("off info"));
    }

    @Test
    void proxyMessagesPassByPortAndTagFilters() throws Exception {
        Path file = open("profiler-proxy.html", Channel.PROXY);
        profiler.setPortFilter(8080);
        profiler.setTagFilter(Set.of("web"));
        profiler.proxy(8080, "web", "Cls", "mth", "both match");
        profiler.proxy(8081, "web", "Cls", "mth", "other port");
        profiler.proxy(8080, "mail", "Cls", "mth", "other tag");
        Profiler.setThreadPort(8080);
        Profiler.setThreadTag("web");
        profiler.proxy("Cls", "mth", "thread match");
        Profiler.setThreadTag("mail");
        profiler.proxy("Cls", "mth", "thread other tag");
        profiler.reset();
        profiler.proxy(1, "any", "Cls", "mth", "after reset");

        String text = closeAndRead(file);
        assertTrue(text.contains("both match") && text.contains("thread match") && text.contains("after reset"));
        assertFalse(text.contains("other port") || text.contains("other tag"));
    }

    @Test
    void describesThrowablesAndTheCallStack() {
        String described = Profiler.formatThrowable(new IllegalStateException("outer", new IOException("inner")));
        assertTrue(described.startsWith("java.lang.IllegalStateException: outer\n\tunnamed.ProfilerTest(ProfilerTest.java:"
                + "describesThrowablesAndTheCallStack@"));
        assertTrue(described.contains("Caused by: java.io.IOException: inner\n"));

        assertEquals("", Profiler.formatCallStack(1));
        assertEquals(2, Profiler.formatCallStack(3).split("\\]:\\[").length);
        assertTrue(Profiler.callStack().split("\\]:\\[").length > 2);
    }

    @Test
    void streamRoutesMessagesByPriority() throws Exception {
        Path file = open("profiler-stream.html", Channel.PROXY);
        PrintStream out = new PrintStream(new ProfilerOutputStream(), true, StandardCharsets.UTF_8);
        for (String priority : List.of("ERROR", " WARN", " INFO", "DEBUG")) {
            out.print(priority + " (Job.java:7) - message" + '\u0002');
        }
        out.print(" " + '\u0002');

        String text = closeAndRead(file);
        assertTrue(text.contains("<font color=\"red\">:::ERROR (Job.java:7) - message</font>"));
        assertTrue(text.contains("<font color=\"#9900FF\">::: WARN (Job.java:7) - message</font>"));
        assertTrue(text.contains("->::: INFO (Job.java:7) - message\n"));
        assertTrue(text.contains("->:::DEBUG (Job.java:7) - message\n"));
        assertTrue(text.contains("->::: \n"));
    }
}
