/*
 * Stand-in for the chat's session server, which can't be had here. It listens on loopback at the
 * port of the socket address setting, one JSON object a line each way. A join (a connection's
 * first line, or session:join) gets session:joined with the session of the key, else of the token
 * ID, else a new one, then the settings; session:reset gives the connection a new session. Every
 * request is stored on its session and printed as one line.
 */
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionServer implements Closeable {

    private static final class Session {

        final String id = "session_" + UUID.randomUUID();

        final String key = UUID.randomUUID().toString();

        final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    }

    private final ServerSocket serverSocket = new ServerSocket();

    private final boolean helpdeskEnabled;

    private final Map<String, Session> sessionsById = new ConcurrentHashMap<>();

    private final Map<String, Session> sessionsByKey = new ConcurrentHashMap<>();

    private final Map<String, Session> sessionsByToken = new ConcurrentHashMap<>();

    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    private final Thread acceptor = new Thread(this::accept, "session-server");

    /**
     * @param address         the socket address setting, {@code host:port}
     * @param helpdeskEnabled what the settings sent after each join say of Helpdesk
     */
    public SessionServer(String address, boolean helpdeskEnabled) throws IOException {
        this.helpdeskEnabled = helpdeskEnabled;
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(address.substring(address.lastIndexOf(':') + 1))));
        acceptor.start();
    }

    /**
     * @return the requests stored on the session, oldest first
     */
    public List<JSONObject> getRequests(String sessionId) {
        final Session session = sessionsById.get(sessionId);
        return session != null ? session.requests : List.of();
    }

    /**
     * The port is free once this returns: the socket is only let go when its accept ends.
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket connection : connections) {
            connection.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                final Socket connection = serverSocket.accept();
                connections.add(connection);
                new Thread(() -> serve(connection), "session-server-connection").start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void serve(Socket connection) {
        try (connection; BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            final OutputStream output = connection.getOutputStream();
            Session session = null;
            String line;
            while ((line = reader.readLine()) != null) {
                final JSONObject request = new JSONObject(line);
                final String type = request.getString("type");
                final JSONObject data = request.optJSONObject("data");
                final boolean join = session == null || type.equals("session:join");
                final boolean reset = !join && type.equals("session:reset");
                if (join) {
                    session = join(data != null ? data : new JSONObject());
                } else if (reset) {
                    session = newSession(null);
                }
                session.requests.add(request);
                System.out.println("[session server] " + session.id + " " + line);
                if (join || reset) {
                    write(output, "session:joined", new JSONObject()
                            .put("session_id", session.id)
                            .put("session_key", session.key));
                }
                if (join) {
                    write(output, "settings", new JSONObject().put("helpdesk_enabled", helpdeskEnabled));
                }
            }
        } catch (IOException | JSONException e) {
            // the visitor went away, or sent a line that is no request
        } finally {
            connections.remove(connection);
        }
    }

    private Session join(JSONObject data) {
        final String key = data.optString("session_key", null);
        final String token = data.optString("token_id", null);
        Session session = key != null ? sessionsByKey.get(key) : null;
        if (session == null && token != null) {
            session = sessionsByToken.get(token);
        }
        return session != null ? session : newSession(token);
    }

    private Session newSession(String token) {
        final Session session = new Session();
        sessionsById.put(session.id, session);
        sessionsByKey.put(session.key, session);
        if (token != null) {
            sessionsByToken.put(token, session);
        }
        return session;
    }

    private static void write(OutputStream output, String type, JSONObject data) throws IOException, JSONException {
        output.write((new JSONObject().put("type", type).put("data", data) + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }
}
