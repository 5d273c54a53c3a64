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
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the prober program in a child java process against the dxLink stand-in.
 */
class DxLinkWsBlackboxProberApplicationTest {
	private static final String TOKEN = "right-token";
	private static final String METRIC = "dxlink_ws_%s_latency_ms \\d+(\\.\\d+)?(E-?\\d+)?";

	private static DxLinkServerStandIn server;

	@BeforeAll
	static void startServer() throws InterruptedException {
		server = DxLinkServerStandIn.start(0, TOKEN);
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		server.stop();
	}

	private static void send(OutputStream toProber, int requestId, String... options) throws IOException {
		ProbeRequest.Builder request = ProbeRequest.newBuilder().setRequestId(requestId).setTimeLimit(5000);
		for (int i = 0; i < options.length; i += 2) {
			request.addOptionsBuilder().setName(options[i]).setValue(options[i + 1]);
		}
		CloudproberStandIn.send(toProber, request.build());
	}

	private static List<String> metrics(String... names) {
		return Arrays.stream(names).map(METRIC::formatted).toList();
	}

	@Test
	void repliesToEachValidRequestWithMetricsOrAnError() throws Exception {
		String target = "ws://localhost:" + server.getPort() + "/";
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Process prober = new ProcessBuilder(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"),
			DxLinkWsBlackboxProberApplication.class.getName()
		).redirectError(ProcessBuilder.Redirect.INHERIT).start();

		Map<Integer, ProbeReply> replies = new HashMap<>();
		try (OutputStream toProber = prober.getOutputStream()) {
			send(toProber, 1, "target", target);
			send(toProber, 2, "target", target, "auth_enabled", "true", "auth_token", TOKEN);
			send(toProber, 3, "target", target, "auth_enabled", "true", "auth_token", "wrong-token");
			send(toProber, 4, "target", target, "auth_enabled", "true");
			send(toProber, 5);
			send(toProber, 6, "target", "ws://localhost:" + closedPort + "/");
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				while (replies.size() < 5) {
					ProbeReply reply = ProbeReply.parseFrom(Utils.readInputData(prober.getInputStream()));
					replies.put(reply.getRequestId(), reply);
				}
			});
		}
		assertTrue(prober.waitFor(30, TimeUnit.SECONDS));

		assertEquals(List.of(1, 2, 3, 4, 6), replies.keySet().stream().sorted().toList());
		assertLinesMatch(metrics("dns_lookup", "handshake", "setup_ack"),
			replies.get(1).getPayload().lines().toList());
		assertLinesMatch(metrics("dns_lookup", "handshake", "setup_ack", "auth"),
			replies.get(2).getPayload().lines().toList());
		assertTrue(replies.get(3).getErrorMessage().contains("Token was refused"), replies.get(3).getErrorMessage());
		assertEquals("Auth token is not provided", replies.get(4).getErrorMessage());
		assertTrue(replies.get(6).getErrorMessage().startsWith("WebSocket handshake failed"),
			replies.get(6).getErrorMessage());
	}
}
