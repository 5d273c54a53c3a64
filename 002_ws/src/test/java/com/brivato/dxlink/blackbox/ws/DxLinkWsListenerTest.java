/*
 * Drives DxLinkWsListener directly by calling onText with JSON text, with no real connection. The
 * WebSocket is a proxy whose every method returns null. The tests check how AUTH_STATE, ERROR and
 * unknown message types complete or leave pending the listener's auth and ack futures.
 */
package com.brivato.dxlink.blackbox.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.http.WebSocket;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class DxLinkWsListenerTest {
	private static final String UNAUTHORIZED = "{\"type\":\"AUTH_STATE\",\"channel\":0,\"state\":\"UNAUTHORIZED\"}";

	private final DxLinkWsListener listener = new DxLinkWsListener();
	/**
	 * The handler returns null for every call, so anything the listener asks of the socket does
	 * nothing.
	 */
	private final WebSocket webSocket = (WebSocket) Proxy.newProxyInstance(
		WebSocket.class.getClassLoader(), new Class<?>[] {WebSocket.class}, (proxy, method, args) -> null);

	private void receive(String text) {
		// Passing true marks each text as a complete message in a single frame.
		listener.onText(webSocket, text, true);
	}

	@Test
	void theThirdNonAuthorizedAuthStateFailsAuth() {
		receive(UNAUTHORIZED);
		receive(UNAUTHORIZED);
		// Two UNAUTHORIZED states in a row still leave auth pending.
		assertFalse(listener.getAuthCompletedFuture().isDone());

		// The third UNAUTHORIZED ends auth with a failure instead of waiting longer.
		receive(UNAUTHORIZED);
		assertTrue(listener.getAuthCompletedFuture().isCompletedExceptionally());
	}

	@Test
	void authorizedCompletesAuth() {
		receive(UNAUTHORIZED);
		// One earlier UNAUTHORIZED does not stop a later AUTHORIZED from completing auth normally.
		receive("{\"type\":\"AUTH_STATE\",\"channel\":0,\"state\":\"AUTHORIZED\"}");

		assertTrue(listener.getAuthCompletedFuture().isDone());
		assertFalse(listener.getAuthCompletedFuture().isCompletedExceptionally());
	}

	@Test
	void anErrorFailsAuthWithItsMessage() {
		receive("{\"type\":\"ERROR\",\"channel\":0,\"error\":\"UNAUTHORIZED\",\"message\":\"Bad token\"}");

		ExecutionException failure = assertThrows(ExecutionException.class, listener.getAuthCompletedFuture()::get);
		// The failure's cause carries the ERROR message field ("Bad token"), not the error code.
		assertEquals("Bad token", failure.getCause().getMessage());
	}

	@Test
	void aMessageOfAnUnknownTypeCompletesNothing() {
		// The deserializer throws JsonParseException for this type; the listener must absorb it
		// and leave both futures pending.
		receive("{\"type\":\"FEED_DATA\",\"channel\":1}");

		assertFalse(listener.getAckReceivedFuture().isDone());
		assertFalse(listener.getAuthCompletedFuture().isDone());
	}
}
