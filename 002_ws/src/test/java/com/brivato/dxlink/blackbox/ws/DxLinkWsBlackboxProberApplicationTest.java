package com.brivato.dxlink.blackbox.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudprober.probes.external.CloudproberProbesExternal.ProbeReply;
import cloudprober.probes.external.CloudproberProbesExternal.ProbeRequest;

import com.brivato.dxlink.blackbox.core.Utils;
import com.brivato.dxlink.blackbox.stubs.CloudproberStandIn;
import com.brivato.dxlink.blackbox.stubs.DxLinkServerStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the prober program in a child java process against the dxLink stand-in.
 */
class DxLinkWsBlackboxProberApplicationTest {
	private static final String TOKEN = "right-token";
	/**
	 * One line of metric output: %s is filled with the phase name, followed by a value such as 12,
	 * 3.5 or 1.2E-4.
	 */
	private static final String METRIC = "dxlink_ws_%s_latency_ms \\d+(\\.\\d+)?(E-?\\d+)?";

	private static DxLinkServerStandIn server;
	/** A server that closes each connection on its first message without answering it. */
	private static WebSocketServer closingServer;

	@BeforeAll
	static void startServer() throws InterruptedException {
		server = DxLinkServerStandIn.start(0, TOKEN);
		// Requests go out only after onStart has counted this down, so the closing server is
		// already listening.
		CountDownLatch started = new CountDownLatch(1);
		closingServer = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

			@Override
			public void onMessage(WebSocket conn, String message) {
				// Closing without any answer means the prober never gets a SETUP reply from this
				// server.
				conn.close();
			}

			@Override
			public void onError(WebSocket conn, Exception exception) {}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		closingServer.start();
		started.await();
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		server.stop();
		closingServer.stop();
	}

	private static void send(OutputStream toProber, int requestId, String... options) throws IOException {
		ProbeRequest.Builder request = ProbeRequest.newBuilder().setRequestId(requestId).setTimeLimit(5000);
		// Options are name, value pairs; an odd count would throw ArrayIndexOutOfBoundsException
		// on the missing value.
		for (int i = 0; i < options.length; i += 2) {
			request.addOptionsBuilder().setName(options[i]).setValue(options[i + 1]);
		}
		CloudproberStandIn.send(toProber, request.build());
	}

	private static List<String> metrics(String... names) {
		// Gives one regex per phase name, in the order the payload lines are expected.
		return Arrays.stream(names).map(METRIC::formatted).toList();
	}

	@Test
	void repliesToEachValidRequestWithMetricsOrAnError() throws Exception {
		String target = "ws://localhost:" + server.getPort() + "/";
		int closedPort;
		// Opens and at once closes a socket to get a port that nothing is listening on, so request
		// 6 finds its connection refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Stderr is inherited so the child's logs appear in the test output; stdout stays piped to
		// carry the replies.
		Process prober = new ProcessBuilder(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"),
			DxLinkWsBlackboxProberApplication.class.getName()
		).redirectError(ProcessBuilder.Redirect.INHERIT).start();

		Map<Integer, ProbeReply> replies = new HashMap<>();
		try (OutputStream toProber = prober.getOutputStream()) {
			// Request 1 has no auth, 2 the right token, 3 a wrong token, 4 auth with no token, 5
			// no options, 6 a closed port, and 7 the closing server with a 1000 ms setup_timeout.
			send(toProber, 1, "target", target);
			send(toProber, 2, "target", target, "auth_enabled", "true", "auth_token", TOKEN);
			send(toProber, 3, "target", target, "auth_enabled", "true", "auth_token", "wrong-token");
			send(toProber, 4, "target", target, "auth_enabled", "true");
			send(toProber, 5);
			send(toProber, 6, "target", "ws://localhost:" + closedPort + "/");
			send(toProber, 7, "target", "ws://localhost:" + closingServer.getPort() + "/", "setup_timeout", "1000");
			// Waits for six replies, because invalid request 5 is expected to get none; the
			// preemptive timeout fails the test rather than letting it hang on a read.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				while (replies.size() < 6) {
					ProbeReply reply = ProbeReply.parseFrom(Utils.readInputData(prober.getInputStream()));
					replies.put(reply.getRequestId(), reply);
				}
			});
		}
		// Leaving the try block closed the child's stdin, which is expected to make it exit.
		assertTrue(prober.waitFor(30, TimeUnit.SECONDS));

		// The sorted ids show every request got exactly one reply except 5.
		assertEquals(List.of(1, 2, 3, 4, 6, 7), replies.keySet().stream().sorted().toList());
		// assertLinesMatch treats each expected line as a regex: request 1 reports three phases,
		// and request 2 adds auth.
		assertLinesMatch(metrics("dns_lookup", "handshake", "setup_ack"),
			replies.get(1).getPayload().lines().toList());
		assertLinesMatch(metrics("dns_lookup", "handshake", "setup_ack", "auth"),
			replies.get(2).getPayload().lines().toList());
		assertTrue(replies.get(3).getErrorMessage().contains("Token was refused"), replies.get(3).getErrorMessage());
		assertEquals("Auth token is not provided", replies.get(4).getErrorMessage());
		assertTrue(replies.get(6).getErrorMessage().startsWith("WebSocket handshake failed"),
			replies.get(6).getErrorMessage());
		// The closing server drops the connection after SETUP, so the failure is expected in the
		// SETUP step and not in the handshake.
		assertTrue(replies.get(7).getErrorMessage().startsWith("SETUP message failed"),
			replies.get(7).getErrorMessage());
	}
}
