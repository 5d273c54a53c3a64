package com.brivato.dxlink.blackbox.ws;

/**
 * Represents a WebSocket message for the dxLink protocol.
 * This is a sealed interface, meaning its implementations are restricted to the nested record classes
 * defined within it.
 */
public sealed interface DxLinkWsMessage {

	/**
	 * Represents a setup message sent during the initial handshake phase.
	 *
	 * @param type                   the type of the message, always {@code "SETUP"}
	 * @param channel                the channel identifier for the setup message
	 * @param acceptKeepaliveTimeout the timeout for keepalive acceptance, in seconds
	 * @param keepaliveTimeout       the keepalive interval in seconds
	 * @param version                the version of the dxLink protocol
	 */
	record Setup(
		String type,
		int channel,
		int acceptKeepaliveTimeout,
		int keepaliveTimeout,
		String version
	) implements DxLinkWsMessage {}

	/**
	 * Represents an authentication message sent to authorize the websocket connection.
	 *
	 * @param type    the type of the message, always {@code "AUTH"}
	 * @param channel the channel identifier for the authentication message
	 * @param token   the authentication token
	 */
	record Auth(
		String type,
		int channel,
		String token
	) implements DxLinkWsMessage {}

	/**
	 * Represents a state update message after authentication.
	 *
	 * @param type    the type of the message, always {@code "AUTH_STATE"}
	 * @param channel the channel identifier for the authentication state
	 * @param state   the current state of the channel (e.g., AUTHORIZED)
	 */
	record AuthState(
		String type,
		int channel,
		String state
	) implements DxLinkWsMessage {}

	/**
	 * Represents an error message sent by the server.
	 *
	 * @param type    the type of the message, always {@code "ERROR"}
	 * @param channel the channel identifier where the error occurred
	 * @param error   the error code or identifier
	 * @param message the descriptive error message
	 */
	record Error(
		String type,
		int channel,
		String error,
		String message
	) implements DxLinkWsMessage {}
}
