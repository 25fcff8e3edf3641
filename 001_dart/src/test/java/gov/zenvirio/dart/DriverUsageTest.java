/*
 * Runs Driver.main with help or faulty arguments and checks what it prints. The run helper
 * captures both standard streams, and JumpHostTest reuses it. Each case expects usage text on
 * stdout and the error message on stderr.
 */
package gov.zenvirio.dart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Usage and the input mistakes that Driver refuses before any connection.
 */
public class DriverUsageTest {

    /** Runs Driver.main and returns what it printed, stdout then stderr. */
    static String[] run(String... args) {
        // The real streams are saved first so the finally block can restore them even when main
        // throws; otherwise later tests would print into these buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            Driver.main(args);
        }
        finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { o.toString(), e.toString() };
    }

    @Test
    public void helpPrintsUsage() {
        String[] res = run("-h");
        assertTrue(res[0].contains("usage: prog"), res[0]);
        assertTrue(res[0].contains("-dst"), res[0]);
    }

    @Test
    public void missingHostsAreReportedWithUsage() {
        String[] noDst = run("-jh", "u@localhost");
        assertTrue(noDst[1].contains("No dest host specified"), noDst[1]);
        assertTrue(noDst[0].contains("usage: prog"), noDst[0]);

        String[] noJh = run("-dst", "u@localhost");
        assertTrue(noJh[1].contains("No jump host"), noJh[1]);
        assertTrue(noJh[0].contains("usage: prog"), noJh[0]);
    }

    @Test
    public void valueWithoutUserIsRefused() {
        String[] res = run("-dst", "localhost", "-jh", "u@localhost");
        assertTrue(res[1].contains("Invalid user@host: localhost"), res[1]);
        // No hostname line shows that the refused value stopped the run before any connection
        // output.
        assertFalse(res[0].contains("hostname:"), res[0]);
        // An empty user part before the @ is refused the same way.
        res = run("-dst", "u@localhost", "-jh", "@localhost");
        assertTrue(res[1].contains("Invalid user@host: @localhost"), res[1]);
    }
}
