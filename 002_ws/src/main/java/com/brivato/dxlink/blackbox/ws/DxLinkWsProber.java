package com.brivato.dxlink.blackbox.ws;

import com.brivato.dxlink.blackbox.core.DxLinkBlackboxProbeRequest;
import com.brivato.dxlink.blackbox.core.DxLinkBlackboxProbeResult;
import com.brivato.dxlink.blackbox.core.DxLinkBlackboxProber;
import com.brivato.dxlink.blackbox.core.metrics.DxLinkBlackboxMetric;
import com.google.gson.GsonBuilder;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DxLinkWsProber class implements the capability to probe a WebSocket connection
 * for various latency metrics, such as DNS lookup, WebSocket handshake, setup acknowledgment,
 * and authentication. It handles metric collection, flexible timeout configurations,
 * and error handling.
 *
 * This class satisfies the {@link DxLinkBlackboxProber} interface, offering a {@link #probe} method
 * to execute these tests and return their outcomes as {@link DxLinkBlackboxProbeResult}.
 */
public class DxLinkWsProber implements DxLinkBlackboxProber {
	/** Default handshake timeout in milliseconds */
	private static final int DEFAULT_WS_HANDSHAKE_TIMEOUT = 1000;
	/** Default setup message timeout in milliseconds */
	private static final int DEFAULT_WS_SETUP_TIMEOUT = 60_000;
	/** Default authentication message timeout in milliseconds */
	private static final int DEFAULT_AUTH_TIMEOUT = 60_000;

	/** Logger instance for logging events and errors */
	private static final Logger log = LoggerFactory.getLogger(DxLinkWsProber.class);

	/** Prefix and metric names for the collected WebSocket metrics */
	private static final String METRIC_PREFIX = "dxlink_ws_";
	private static final String DNS_LOOKUP_METRIC = METRIC_PREFIX + "dns_lookup_latency_ms";
	private static final String HANDSHAKE_METRIC = METRIC_PREFIX + "handshake_latency_ms";
	private static final String SETUP_ACK_METRIC = METRIC_PREFIX + "setup_ack_latency_ms";
	private static final String AUTH_ACK_METRIC = METRIC_PREFIX + "auth_latency_ms";

	/** Configuration keys for customizable WebSocket behavior */
	private static final String WS_HANDSHAKE_TIMEOUT_KEY = "handshake_timeout";
	private static final String WS_SETUP_TIMEOUT_KEY = "setup_timeout";
	private static final String WS_AUTH_TIMEOUT_KEY = "auth_timeout";
	private static final String WS_AUTH_TOKEN_KEY = "auth_token";
	private static final String WS_AUTH_ENABLED_KEY = "auth_enabled";
	private static final String DNS_RESOLVE_TIMEOUT_KEY = "dns_resolve_timeout";

	/** The probe request containing configuration information */
	private final DxLinkBlackboxProbeRequest request;
	/** List to store all collected WebSocket metrics */
	private final List<DxLinkBlackboxMetric> metrics;
	/** WebSocket connection instance */
	private WebSocket webSocket;
	/** Listener to handle WebSocket events */
	private final DxLinkWsListener wsListener;
	/** HTTP client used to establish WebSocket connections */
	private final HttpClient httpClient;

	/**
	 * Constructor for DxLinkWsProber. Initializes dependencies including the probe request,
	 * WebSocket listener, and HTTP client. A {@code null} listener or client is replaced by a default one.
	 *
	 * @param request  the probe request containing configuration and options
	 * @param listener the WebSocket listener for handling connection events and messages
	 * @param client   the HTTP client for establishing WebSocket connections
	 */
	DxLinkWsProber(
		DxLinkBlackboxProbeRequest request,
		DxLinkWsListener listener,
		HttpClient client
	) {
		this.metrics = new ArrayList<>();
		this.request = request;
		// A listener is good for one connection, since its futures keep their first values.
		this.wsListener = listener != null ? listener : new DxLinkWsListener();
		// exitProbe closes this client even when it was passed in.
		this.httpClient = client != null ? client : HttpClient.newHttpClient();
	}

	/**
	 * Convenience constructor for the DxLinkWsProber.
	 * Creates a new instance with default WebSocket listener and HTTP client.
	 *
	 * @param request the probe request
	 */
	public DxLinkWsProber(DxLinkBlackboxProbeRequest request) {
		this(request, null, null);
	}

	/**
	 * Executes the probing process and collects WebSocket latency metrics.
	 * This includes DNS lookup, handshake, setup acknowledgment, and optionally authentication messages.
	 * Handles errors gracefully by returning a {@link DxLinkBlackboxProbeResult.Error}.
	 *
	 * @return the result of the probe as either {@link DxLinkBlackboxProbeResult.Success} or {@link DxLinkBlackboxProbeResult.Error}
	 */
	@Override
	public DxLinkBlackboxProbeResult probe() {
		try {
			// Measure DNS lookup latency
			double dnsLookupLatency = measureDnsLookupLatency();
			// The order is required: setup and auth send over the socket the handshake opens. The
			// first failure ends the run, and the metrics gathered so far are not returned.
			addMetric(new DxLinkBlackboxMetric(DNS_LOOKUP_METRIC, dnsLookupLatency));

			// Measure handshake latency
			double handshakeLatency = measureWebSocketHandshakeLatency();
			addMetric(new DxLinkBlackboxMetric(HANDSHAKE_METRIC, handshakeLatency));

			// Measure setup acknowledgment latency
			double setupAckLatency = measureSetupAckLatency();
			addMetric(new DxLinkBlackboxMetric(SETUP_ACK_METRIC, setupAckLatency));

			// Measure authentication latency if enabled
			if (isAuthEnabled()) {
				double authAckLatency = measureAuthLatency();
				addMetric(new DxLinkBlackboxMetric(AUTH_ACK_METRIC, authAckLatency));
			}

			// Return success with collected metrics
			return new DxLinkBlackboxProbeResult.Success(metrics);
		} catch (Exception exception) {
			// Log any encountered exceptions and return an error result
			log.error(exception.getMessage(), exception);
			// exitProbe still runs, on success and on failure.
			return new DxLinkBlackboxProbeResult.Error(exception.getMessage());
		} finally {
			// Perform cleanup activities and close resources
			exitProbe();
		}
	}

	/**
	 * Measures the DNS lookup latency for the WebSocket server.
	 * Resolves the hostname to its corresponding IP address within a configurable timeout.
	 *
	 * @return the DNS lookup latency in milliseconds
	 * @throws Exception if the DNS lookup fails
	 */
	protected double measureDnsLookupLatency() throws Exception {
		// The start is taken before the async dispatch, so pool scheduling counts toward the
		// latency.
		long startTime = System.nanoTime();
		try {
			// Get timeout from request options or fall back to the request time limit
			int dnsResolveTimeout = request.getOption(DNS_RESOLVE_TIMEOUT_KEY, request.timeLimit());
			// This runs in the common pool. A lookup that times out is not cancelled.
			CompletableFuture<Void> dnsLookup = CompletableFuture.runAsync(() -> {
				try {
					URI uri = URI.create(request.getTarget());
					// The address is discarded, and the handshake resolves the host again,
					// possibly from the JVM's address cache.
					InetAddress.getByName(uri.getHost()); // Perform DNS lookup
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});

			// Wait for DNS lookup with timeout
			dnsLookup.get(dnsResolveTimeout, TimeUnit.MILLISECONDS);
			// The result is a fraction of a millisecond precision; for example, 2,500,000 ns gives
			// 2.5.
			return nanoToMillis(System.nanoTime() - startTime);
		} catch (Exception exception) {
			throw new Exception("DNS lookup failed: " + exception.getMessage());
		}
	}

	/**
	 * Measures the WebSocket handshake latency to the target server.
	 * Establishes a connection to the WebSocket endpoint within a configurable timeout.
	 *
	 * @return the handshake latency in milliseconds
	 * @throws Exception if the handshake fails
	 */
	private double measureWebSocketHandshakeLatency() throws Exception {
		long startTime = System.nanoTime();
		// Default is 1000 ms, and it bounds only the connection setup.
		int handshakeTimeout = request.getOption(WS_HANDSHAKE_TIMEOUT_KEY, DEFAULT_WS_HANDSHAKE_TIMEOUT);

		try {
			// Create a WebSocket connection with a specified timeout
			webSocket = httpClient.newWebSocketBuilder()
				.connectTimeout(Duration.ofMillis(handshakeTimeout))
				.buildAsync(URI.create(request.getTarget()), this.wsListener)
				.join(); // Wait for the connection to complete

			// Wait for handshake completion and calculate latency
			long handshakeEndTime = wsListener.getHandshakeCompletedFuture().get();
			return nanoToMillis(handshakeEndTime - startTime);
		} catch (Exception exception) {
			throw new Exception("WebSocket handshake failed: " + exception.getMessage(), exception);
		}
	}

	/**
	 * Measures the time taken to send a SETUP message and receive an acknowledgment from the server.
	 *
	 * @return the setup acknowledgment latency in milliseconds
	 * @throws Exception if setup message sending or acknowledgment fails
	 */
	private double measureSetupAckLatency() throws Exception {
		try {
			// Set a configurable or default setup timeout in milliseconds, sent in seconds
			int setupTimeoutMillis = request.getOption(WS_SETUP_TIMEOUT_KEY, DEFAULT_WS_SETUP_TIMEOUT);
			int setupTimeout = setupTimeoutMillis / 1000;
			DxLinkWsMessage.Setup setupMessage = new DxLinkWsMessage.Setup(
				"SETUP",
				0,
				setupTimeout,
				setupTimeout,
				"1.0.0"
			);
			// A plain Gson is enough here because the adapter only deserializes.
			String payload = new GsonBuilder().create().toJson(setupMessage);

			// Send setup message and measure latency
			long setupAckStartTime = System.nanoTime();
			// The returned send future is not awaited; only the reply timestamp is measured.
			getCurrentWsConnection().sendText(payload, true);
			// Any SETUP from the server completes this, and the wait here is in milliseconds.
			long setupAckEndTime = wsListener.getAckReceivedFuture().get(setupTimeoutMillis, TimeUnit.MILLISECONDS);
			return nanoToMillis(setupAckEndTime - setupAckStartTime);
		} catch (Exception exception) {
			throw new Exception("SETUP message failed: " + exception.getMessage(), exception);
		}
	}

	/**
	 * Measures the authentication latency by sending an AUTH message and waiting for a response.
	 *
	 * @return the authentication latency in milliseconds
	 * @throws Exception if the authentication token is missing or authentication fails
	 */
	private double measureAuthLatency() throws Exception {
		// May be null when the option is absent.
		String authToken = request.getOption(WS_AUTH_TOKEN_KEY);

		// Only reached when auth_enabled is true. A missing or empty token fails the probe before
		// anything is sent.
		if (authToken != null && !authToken.isEmpty()) {
			try {
				// Prepare and send authentication message
				DxLinkWsMessage.Auth authMessage = new DxLinkWsMessage.Auth("AUTH", 0, authToken);
				String payload = new GsonBuilder().create().toJson(authMessage);

				long authStartTime = System.nanoTime();
				getCurrentWsConnection().sendText(payload, true);

				// This wait is in milliseconds, like the setup wait.
				int authTimeout = request.getOption(WS_AUTH_TIMEOUT_KEY, DEFAULT_AUTH_TIMEOUT);
				long authEndTime = wsListener.getAuthCompletedFuture()
					.get(authTimeout, TimeUnit.MILLISECONDS);
				return nanoToMillis(authEndTime - authStartTime);
			} catch (Exception exception) {
				throw new Exception("AUTH message failed: " + exception.getMessage(), exception);
			}
		} else {
			throw new Exception("Auth token is not provided");
		}
	}

	/**
	 * Validates and retrieves the current WebSocket connection.
	 */
	private WebSocket getCurrentWsConnection() throws Exception {
		// Once either side has begun closing, output is closed and sends are refused.
		if (webSocket != null && !webSocket.isOutputClosed()) {
			return webSocket;
		} else {
			throw new Exception("WebSocket is no longer open");
		}
	}

	/**
	 * Determines if authentication is enabled in the request options.
	 *
	 * @return true if authentication is enabled, false otherwise
	 */
	private boolean isAuthEnabled() {
		String authOption = request.getOption(WS_AUTH_ENABLED_KEY);
		// A null value or any text other than "true" (case-insensitive) disables auth.
		return Boolean.parseBoolean(authOption);
	}

	/**
	 * Cleans up resources and performs necessary termination steps, such as closing the WebSocket connection.
	 */
	private void exitProbe() {
		if (webSocket != null) {
			// A socket exists only if the handshake succeeded. join waits until the close frame is
			// sent; it fails when the server has closed the connection or a send failed, which
			// leaves the probe's result as it is.
			try {
				webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Probe completed").join();
			} catch (CompletionException exception) {
				log.warn("Close frame not sent: {}", exception.getMessage());
			}
		}

		httpClient.close();
	}

	/**
	 * Adds a collected metric to the probe's metrics list.
	 *
	 * @param metric the metric to be added
	 */
	private void addMetric(DxLinkBlackboxMetric metric) {
		this.metrics.add(metric);
	}

	/**
	 * Converts a duration in nanoseconds to milliseconds.
	 *
	 * @param nanoTime the time in nanoseconds
	 * @return the equivalent time in milliseconds
	 */
	private double nanoToMillis(long nanoTime) {
		return nanoTime / 1_000_000.0;
	}
}
