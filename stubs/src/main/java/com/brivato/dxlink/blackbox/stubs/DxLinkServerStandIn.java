/*
 * Stand-in for a dxLink WebSocket server, for starting and testing the prober here: it is not a
 * dxLink server. It listens on a loopback port and does only the SETUP and AUTH exchange that the
 * prober takes part in; the WebSocket work is done by Java-WebSocket.
 */
package com.brivato.dxlink.blackbox.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dxLink server stand-in on a loopback port, with an optional token.
 * <p>
 * On {@code SETUP} it answers with its own {@code SETUP}, then {@code AUTH_STATE} {@code UNAUTHORIZED} when it
 * has a token and {@code AUTHORIZED} when it has none. On {@code AUTH} it answers {@code AUTH_STATE}
 * {@code AUTHORIZED} when the token matches, otherwise {@code ERROR} {@code UNAUTHORIZED}.
 */
public class DxLinkServerStandIn extends WebSocketServer {
    private static final Logger log = LoggerFactory.getLogger(DxLinkServerStandIn.class);

    private static final String VERSION = "1.0.0-stand-in";
    private static final int KEEPALIVE_TIMEOUT_SECONDS = 60;

    private final String token;
    private final Gson gson = new Gson();
    private final CountDownLatch started = new CountDownLatch(1);

    private DxLinkServerStandIn(int port, String token) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.token = token;
        setReuseAddr(true);
    }

    /**
     * Starts a stand-in and waits until it listens.
     *
     * @param port  the loopback port, 0 for a free one
     * @param token the token that AUTH must carry, or null for a server that needs none
     * @return the listening stand-in; {@link #getPort()} gives its port
     */
    public static DxLinkServerStandIn start(int port, String token) throws InterruptedException {
        DxLinkServerStandIn server = new DxLinkServerStandIn(port, token);
        server.start();
        server.started.await();
        return server;
    }

    /**
     * Runs a stand-in until the process is stopped.
     *
     * @param args the loopback port, then optionally the token
     */
    public static void main(String[] args) throws InterruptedException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    }

    @Override
    public void onStart() {
        log.info("dxLink stand-in listening on ws://{}:{}/", getAddress().getHostString(), getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        log.info("Connection from {}", conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        String type = message.get("type").getAsString();
        switch (type) {
            case "SETUP" -> {
                send(conn, Map.of("type", "SETUP", "channel", 0, "version", VERSION,
                        "keepaliveTimeout", KEEPALIVE_TIMEOUT_SECONDS,
                        "acceptKeepaliveTimeout", KEEPALIVE_TIMEOUT_SECONDS));
                sendAuthState(conn, token == null ? "AUTHORIZED" : "UNAUTHORIZED");
            }
            case "AUTH" -> {
                JsonElement given = message.get("token");
                if (token == null || given != null && token.equals(given.getAsString())) {
                    sendAuthState(conn, "AUTHORIZED");
                } else {
                    send(conn, Map.of("type", "ERROR", "channel", 0, "error", "UNAUTHORIZED",
                            "message", "Token was refused"));
                }
            }
            default -> log.warn("Ignored a message of type {}", type);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log.info("Connection closed: {} {}", code, reason);
    }

    @Override
    public void onError(WebSocket conn, Exception exception) {
        log.error("dxLink stand-in error", exception);
        started.countDown();
    }

    private void sendAuthState(WebSocket conn, String state) {
        send(conn, Map.of("type", "AUTH_STATE", "channel", 0, "state", state));
    }

    private void send(WebSocket conn, Map<String, Object> message) {
        conn.send(gson.toJson(message));
    }
}
