/*
 * Runs the Driver and SSHJumpHost against a live realm, which realm.sh starts once for the class
 * and stops afterwards. The sh helper fails the test on a nonzero exit and returns the merged
 * output, which also supplies expected values such as the host name. The tests cover the printed
 * summary, commands over an open session, and a refused connection when the ticket cache is gone.
 */
package gov.zenvirio.dart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.Session;

import gov.zenvirio.dart.impl.UserAndHost;
import gov.zenvirio.dart.jh.impl.SSHJumpHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Driver's run and the host summary against a real KDC and sshd on loopback
 * (src/test/sh/realm.sh, run as root). The surefire configuration points KRB5_CONFIG and
 * KRB5CCNAME into target/realm for the ssh client.
 */
public class JumpHostTest {
    static final String USER = "dartuser";
    static final Path REALM = Path.of("target", "realm").toAbsolutePath();

    @BeforeAll
    static void startRealm() throws Exception {
        sh("bash", "src/test/sh/realm.sh", "start", REALM.toString(), USER);
    }

    @AfterAll
    static void stopRealm() throws Exception {
        sh("bash", "src/test/sh/realm.sh", "stop", REALM.toString());
    }

    static String sh(String... cmd) throws Exception {
        // Stderr is merged into stdout, so one read drains the process and the assertion message
        // shows all of its output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    public void driverPrintsHostnameAndUser() throws Exception {
        String[] res = DriverUsageTest.run("-dst", USER + "@localhost", "-jh", USER + "@localhost",
                "-krb5", REALM.resolve("krb5.conf").toString(), "-jaas", REALM.resolve("jaas.conf").toString());
        // The trailing newline makes the match exact, so a longer name that starts with the same
        // text fails.
        assertTrue(res[0].contains("hostname: " + sh("hostname", "-f") + "\n"), res[0] + res[1]);
        assertTrue(res[0].contains("user: " + USER + "\n"), res[0] + res[1]);
    }

    @Test
    public void idAndUptimeOverOpenSessionKeepsStderrOpen() throws Exception {
        // With no Driver here, the files its -krb5 and -jaas options name are set directly;
        // DARTUserAuthGSSAPIWithMIC logs in through JAAS only when the login config property is
        // set.
        System.setProperty("java.security.krb5.conf", REALM.resolve("krb5.conf").toString());
        System.setProperty("java.security.auth.login.config", REALM.resolve("jaas.conf").toString());
        Session session = new SSHJumpHost().connect(UserAndHost.makeFrom(USER + "@localhost"),
                UserAndHost.makeFrom(USER + "@localhost"));
        PrintStream err = System.err;
        PrintStream testErr = new PrintStream(new ByteArrayOutputStream(), true);
        // Stderr is swapped for a buffer, so the check below shows whether closing the channel
        // also closed the stream the program holds.
        System.setErr(testErr);
        try {
            String[] lines = new PostTestCommands().sendIdAndUptime(session).split("\n");
            // The expected lines are the short host name, then the user, then uptime output with
            // its load average.
            assertEquals(sh("hostname", "-s"), lines[0]);
            assertEquals(USER, lines[1]);
            assertTrue(lines[2].contains("load average"), lines[2]);
            // the channel's end must not close the program's stderr
            testErr.println("still open");
            assertFalse(testErr.checkError());
        }
        finally {
            System.setErr(err);
            session.disconnect();
        }
    }

    @Test
    public void connectionWithoutTicketFails() throws Exception {
        Path cc = REALM.resolve("ccache"), kept = REALM.resolve("ccache.kept");
        // Moving the cache aside leaves the client with no ticket; the finally block moves it back
        // so later tests still find it.
        Files.move(cc, kept);
        try {
            SSHJumpHost jh = new SSHJumpHost();
            assertThrows(IOException.class, () -> jh.connect(UserAndHost.makeFrom(USER + "@localhost"),
                    UserAndHost.makeFrom(USER + "@localhost")));
        }
        finally {
            Files.move(kept, cc);
        }
    }
}
