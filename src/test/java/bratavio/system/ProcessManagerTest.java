/*
 * Runs ProcessManager against a shell script and a resource that can't be fetched: execute must
 * return a program's standard output even when its error stream is large, and getResource must
 * report the failure and leave no local file.
 */
package bratavio.system;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ProcessManagerTest {

    @Test
    void aProgramThatWritesMuchToItsErrorStreamStillEnds() throws Exception {
        Path program = Path.of("target/noisy");
        // The script writes 300000 bytes to stderr before echoing its second argument; if that
        // stream went unread while it ran, the pipe would fill and block the script, and the
        // preemptive 20 s limit would fail the test.
        Files.writeString(program, "#!/bin/sh\nhead -c 300000 /dev/zero >&2\necho \"$2\"\n");
        program.toFile().setExecutable(true);

        String out = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> new ProcessManager().execute("target/noisy n ((..))"));
        // Only standard output comes back, with its trailing newline; the tokens after the program
        // name are its arguments, so "((..))" is $2.
        assertEquals("((..))\n", out);
    }

    @Test
    void aResourceThatCantBeFetchedIsReportedAndLeavesNoFile() throws Exception {
        // loaded as Runner loads it, through a URLClassLoader
        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File("target/classes/").toURI().toURL()}, null)) {
            // With a null parent this loader defines its own ProcessManager class, separate from
            // the test's, so it is used through reflection.
            Class<?> manager = loader.loadClass(ProcessManager.class.getName());
            File local = new File("target/missing-program");
            // Removing a leftover from an earlier run gives the exists check below its meaning.
            local.delete();
            Object found = manager.getMethod("getResource", String.class, String.class, boolean.class, boolean.class)
                    .invoke(manager.getConstructor().newInstance(), local.getPath(), "no/such/program", true, false);
            assertEquals(false, found);
            assertFalse(local.exists());
        }
    }
}
