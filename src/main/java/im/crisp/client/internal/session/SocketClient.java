/*
 * Owns one TCP socket per connection, with a background thread for connecting and reading and a
 * single-thread executor for writing. connect reads the address and stored identifiers on the
 * caller's thread, opens the socket on a new thread and queues the join request first. It then
 * hands the client to the connect listener and enters the blocking read loop. Each line read is
 * parsed and dispatched to the socket listeners through the main looper. Posts run in order, so
 * the connect listener can register before any event arrives. When reading ends or fails, the
 * writer is shut down.
 */
package im.crisp.client.internal.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.events.InboundEvent;
import im.crisp.client.internal.events.OutboundEvent;
import im.crisp.client.internal.requests.JoinSessionRequest;
import im.crisp.client.internal.storage.Storage;

/**
 * The session socket: one JSON object a line each way, to the address of the
 * {@code crisp_sdk_socket_address} string resource. Listeners are called on the main thread.
 */
public final class SocketClient {

    public interface ConnectListener {

        void onConnected(@NonNull SocketClient client);

        void onError(@NonNull Throwable error);
    }

    public interface SocketListener {

        void onOpen();

        void onEvent(InboundEvent event);

        void onError(@NonNull Throwable error);

        void onClose();
    }

    private final Socket socket;

    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private final List<SocketListener> listeners = new CopyOnWriteArrayList<>();

    private SocketClient(@NonNull final Socket socket) {
        this.socket = socket;
    }

    /**
     * Connects and identifies the visitor with the stored website ID, token ID, session key and
     * push token; the server answers with {@code session:joined}.
     */
    public static void connect(@NonNull final ConnectListener listener) {
        final Context context = Crisp.getAppContext();
        if (context == null) {
            // This error is reported synchronously on the caller's thread. The other failures are
            // posted to the main thread.
            listener.onError(new IllegalStateException("No app context: the chatbox was never opened"));
            return;
        }
        final String address = context.getString(R.string.crisp_sdk_socket_address);
        final Storage storage = Storage.getInstance(context);
        final JoinSessionRequest join = new JoinSessionRequest(storage.getSessionKey(),
                storage.getWebsiteId(), storage.getTokenId(), storage.getPushToken());
        new Thread(() -> {
            final SocketClient client;
            try {
                // The address is split at its last colon, so "host:5000" gives host "host" and
                // port 5000. With no colon, substring(0, -1) throws, and a non-numeric port throws
                // NumberFormatException. Both are RuntimeExceptions reported through onError.
                final int colon = address.lastIndexOf(':');
                client = new SocketClient(new Socket(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))));
            } catch (final IOException | RuntimeException e) {
                post(() -> listener.onError(e));
                return;
            }
            // The client is not yet visible to anyone else, so the join is always the first line
            // written on the socket.
            client.send(join);
            post(() -> listener.onConnected(client));
            // Posted after onConnected, so listeners added there receive onOpen.
            client.dispatch(SocketListener::onOpen);
            // Blocks this thread until the stream ends or fails.
            client.read();
        }, "crisp-socket").start();
    }

    public void addListener(@NonNull final SocketListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull final SocketListener listener) {
        listeners.remove(listener);
    }

    /**
     * Writes the request at once, so later changes to what it holds are not sent, and sends it in
     * order on the writer thread.
     */
    public void send(@NonNull final OutboundEvent request) {
        final byte[] line;
        try {
            // Serialized on the caller's thread. If serialization fails, the request is dropped
            // with a warning and nothing reaches the socket.
            line = (request.toJson().toString() + '\n').getBytes(StandardCharsets.UTF_8);
        } catch (final JSONException e) {
            Log.w(Crisp.TAG, "Could not write " + request.getType(), e);
            return;
        }
        // The single writer thread sends lines in the order send was called.
        writer.execute(() -> {
            try {
                final OutputStream output = socket.getOutputStream();
                output.write(line);
                output.flush();
            } catch (final IOException e) {
                // A write failure is only logged. The listeners learn of a broken socket from the
                // read loop.
                Log.w(Crisp.TAG, "Could not send " + request.getType(), e);
            }
        });
    }

    private void read() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // readLine strips the newline and returns null at end of stream, which leads to
            // onClose. A malformed line ends the loop through JSONException, which leads to
            // onError instead of onClose.
            while ((line = reader.readLine()) != null) {
                final InboundEvent event = InboundEvent.parse(line);
                dispatch(listener -> listener.onEvent(event));
            }
            dispatch(SocketListener::onClose);
        } catch (final IOException | JSONException e) {
            dispatch(listener -> listener.onError(e));
        } finally {
            // shutdown lets writes already queued finish.
            writer.shutdown();
        }
    }

    private void dispatch(@NonNull final Consumer<SocketListener> call) {
        post(() -> {
            // Iterates a snapshot of the CopyOnWriteArrayList, so a listener added or removed
            // during a callback takes effect from the next dispatch.
            for (final SocketListener listener : listeners) {
                call.accept(listener);
            }
        });
    }

    private static void post(@NonNull final Runnable runnable) {
        // Each post goes to the main looper's queue, so runnables run in the order they were
        // posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
