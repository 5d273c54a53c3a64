package com.brivato.dxlink.blackbox.ws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DxLinkWsListener class implements the {@link WebSocket.Listener} interface
 * to handle WebSocket lifecycle events and messages specifically for the DxLink protocol.
 * This includes managing connection open events, parsing and processing WebSocket text messages,
 * and coordinating critical asynchronous operations such as acknowledgment of setup and
 * authentication processes using {@link CompletableFuture} instances.
 */
public class DxLinkWsListener implements WebSocket.Listener {
	/** Logger instance for logging events and errors. */
	private static final Logger log = LoggerFactory.getLogger(DxLinkWsListener.class);

	// Completable futures for tracking WebSocket handshake, acknowledgment, and authentication events
	private final CompletableFuture<Long> handshakeCompletedFuture;
	/**
	 * Each future completes once, so later SETUP or AUTH_STATE messages leave the first timestamp
	 * in place. Values are System.nanoTime() readings that the prober subtracts from its own start
	 * times.
	 */
	private final CompletableFuture<Long> ackReceivedFuture;
	private final CompletableFuture<Long> authCompletedFuture;

	// Gson instance for parsing JSON messages
	private final Gson gson;

	// Counter of received non-authorized AUTH_STATE messages
	private int authMessagesCounter = 0;

	/** Default constructor. Initializes the completable futures and Gson instance. */
	public DxLinkWsListener() {
		this.ackReceivedFuture = new CompletableFuture<>();
		this.handshakeCompletedFuture = new CompletableFuture<>();
		this.authCompletedFuture = new CompletableFuture<>();

		// Initialize a Gson instance with a custom type adapter for DxLinkWsMessage
		this.gson = new GsonBuilder()
			.registerTypeAdapter(DxLinkWsMessage.class, new DxLinkWsMessageDeserializer())
			.create();
	}

	/**
	 * Invoked when the WebSocket connection is successfully opened.
	 * Marks the completion of the handshake phase by completing the {@code handshakeCompletedFuture}.
	 *
	 * @param webSocket the WebSocket instance associated with this listener
	 */
	@Override
	public void onOpen(WebSocket webSocket) {
		// The default onOpen requests the first message. Without that call, onText is never
		// invoked.
		handshakeCompletedFuture.complete(System.nanoTime());
		WebSocket.Listener.super.onOpen(webSocket);
	}

	/**
	 * Invoked when a text message is received from the WebSocket.
	 * Parses the message as a {@link DxLinkWsMessage} and processes it accordingly.
	 *
	 * @param webSocket the WebSocket instance associated with this listener
	 * @param data      the text message received
	 * @param last      indicates whether this is the last chunk of a multi-part message
	 * @return a {@link CompletionStage} representing the completion of message handling
	 */
	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		try {
			// Each call's text is parsed on its own, so a message is handled only if it arrives in
			// one piece.
			DxLinkWsMessage receivedTextMessage = gson.fromJson(data.toString(), DxLinkWsMessage.class);
			handleWebSocketMessage(receivedTextMessage);
		} catch (Exception exception) {
			// Parse errors, unknown types and unexpected messages are only logged. The waiting
			// future then ends by its timeout.
			log.error("Failed to parse websocket message", exception);
		}

		// The default implementation requests the next message. Returning without it stops
		// delivery.
		return WebSocket.Listener.super.onText(webSocket, data, last);
	}

	/**
	 * Returns a {@link CompletableFuture} that completes when an acknowledgment message is received.
	 *
	 * @return the acknowledgment future
	 */
	CompletableFuture<Long> getAckReceivedFuture() {
		return ackReceivedFuture;
	}

	CompletableFuture<Long> getAuthCompletedFuture() {
		return authCompletedFuture;
	}

	CompletableFuture<Long> getHandshakeCompletedFuture() {
		return handshakeCompletedFuture;
	}

	/**
	 * Handles incoming WebSocket messages based on their type.
	 *
	 * @param message the parsed {@link DxLinkWsMessage} instance
	 */
	private void handleWebSocketMessage(DxLinkWsMessage message) {
		// Auth has no case because it is client-sent, so an Auth arriving here falls to default.
		switch (message) {
			// Handle SETUP message type
			case DxLinkWsMessage.Setup setupMessage ->
				ackReceivedFuture.complete(System.nanoTime());

			// Handle AUTH_STATE message type
			case DxLinkWsMessage.AuthState authStateMessage -> {
				// Calling equals on the literal sends a null state to the else branch.
				if ("AUTHORIZED".equals(authStateMessage.state())) {
					authCompletedFuture.complete(System.nanoTime());
				} else {
					// Authentication is reported as failed only once more than two AUTH_STATE messages arrived
					if (authMessagesCounter > 1) {
						authCompletedFuture.completeExceptionally(new RuntimeException("Authentication failed"));
					}
				}
				// The counter is raised after the check and counts every AUTH_STATE. With
				// unauthorized states only, the counts seen are 0, 1, 2, so the third one fails.
				authMessagesCounter++;
			}

			// Handle ERROR message type
			case DxLinkWsMessage.Error errorMessage -> {
				// An ERROR fails only the auth future, in any phase. During SETUP it shows up as a
				// setup timeout instead.
				authCompletedFuture.completeExceptionally(new RuntimeException(errorMessage.message()));
			}

			// Handle unexpected or unknown message types
			default -> throw new IllegalStateException("Unexpected value: " + message);
		}
	}
}
