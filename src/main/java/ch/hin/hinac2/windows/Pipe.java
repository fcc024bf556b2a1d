package ch.hin.hinac2.windows;

import ch.hin.hinac2.utils.OSHelper;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel over which a second start hands its URI to the running instance: a Unix-domain socket
 * named by a file in the runtime directory. Each connection carries one message.
 */
public class Pipe implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Pipe.class);

    private final Consumer consumer;
    private final Path file = socketFile();
    private final ServerSocketChannel server;

    /**
     * Binds the socket at once, replacing a file that an instance which did not stop left behind.
     */
    public Pipe(Consumer consumer) throws IOException {
        this.consumer = consumer;
        Files.createDirectories(file.getParent());
        Files.deleteIfExists(file);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(file));
    }

    private static Path socketFile() {
        return OSHelper.getRuntimeDirectory().resolve("hinac2.pipe");
    }

    /**
     * Hands the message to the running instance; false when none listens.
     */
    public static boolean send(byte[] message) {
        try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(socketFile()))) {
            ByteBuffer buffer = ByteBuffer.wrap(message);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes messages until {@link #stop()}.
     */
    @Override
    public void run() {
        try {
            while (true) {
                try (SocketChannel client = server.accept()) {
                    consumer.messageReceived(Channels.newInputStream(client).readAllBytes());
                }
            }
        } catch (ClosedChannelException e) {
            LOGGER.info("Pipe stopped");
        } catch (IOException e) {
            LOGGER.error("Pipe failed", e);
        }
    }

    public void stop() throws IOException {
        server.close();
        Files.deleteIfExists(file);
    }

    public interface Consumer {
        void messageReceived(byte[] data);
    }
}
