/*
 * Runs a pipe server on a virtual thread and checks that messages sent with the static Pipe.send
 * reach its callback byte for byte, one per send and in order. After stop, send reports failure.
 * user.home points to a temporary directory while the test runs.
 */
package ch.hin.hinac2.windows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PipeTest {

    @Test
    void deliversOneMessagePerConnectionUntilStopped(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        // Capacity 2 fits the two expected messages; a third would make add throw
        // IllegalStateException.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(2);
        Pipe pipe = new Pipe(data -> received.add(new String(data, StandardCharsets.UTF_8)));
        Thread.ofVirtual().start(pipe);

        // The ü checks that non-ASCII text survives the trip as UTF-8 bytes.
        assertTrue(Pipe.send("hinac2://ctsdk?userId=ü".getBytes(StandardCharsets.UTF_8)));
        assertTrue(Pipe.send("second".getBytes(StandardCharsets.UTF_8)));
        // poll waits up to five seconds and gives null on timeout, which then fails the
        // comparison.
        assertEquals("hinac2://ctsdk?userId=ü", received.poll(5, TimeUnit.SECONDS));
        assertEquals("second", received.poll(5, TimeUnit.SECONDS));

        pipe.stop();
        assertFalse(Pipe.send("late".getBytes(StandardCharsets.UTF_8)));
    }
}
