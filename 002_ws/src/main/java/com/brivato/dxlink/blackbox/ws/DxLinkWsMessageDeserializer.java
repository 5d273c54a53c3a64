package com.brivato.dxlink.blackbox.ws;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Custom Gson deserializer for instances of {@link DxLinkWsMessage}.
 *
 * <p>This adapter handles JSON deserialization of {@link DxLinkWsMessage} objects
 * based on their "type" field. It differentiates between various message types
 * such as {@code SETUP}, {@code AUTH_STATE}, {@code ERROR}, and {@code AUTH}.
 */
public class DxLinkWsMessageDeserializer implements JsonDeserializer<DxLinkWsMessage> {
	/**
	 * Deserializes a {@link DxLinkWsMessage} instance from the provided JSON element.
	 *
	 * <p>This method checks the "type" field in the JSON object to determine which specific
	 * subclass of {@link DxLinkWsMessage} should be used to represent the parsed data.
	 *
	 * @param jsonElement the JSON element containing the message data
	 * @param type the type of the object to be deserialized
	 * @param jsonDeserializationContext the context for deserialization, used to deserialize specific nested objects
	 * @return a deserialized instance of {@link DxLinkWsMessage}
	 * @throws JsonParseException if the type is unknown or the JSON structure is invalid
	 */
	@Override
	public DxLinkWsMessage deserialize(
		JsonElement jsonElement,
		Type type,
		JsonDeserializationContext jsonDeserializationContext
	)
		throws JsonParseException {
		JsonObject jsonObject = jsonElement.getAsJsonObject();
		// The "type" field must be present. Without it, get returns null and getAsString throws a
		// NullPointerException rather than a JsonParseException.
		String messageType = jsonObject.get("type").getAsString();
		return switch (messageType) {
			// The adapter is registered for DxLinkWsMessage.class only, so deserializing as a
			// concrete record falls back to Gson's default handling and does not re-enter this
			// method.
			case "SETUP" -> jsonDeserializationContext.deserialize(jsonElement, DxLinkWsMessage.Setup.class);
			case "AUTH_STATE" -> jsonDeserializationContext.deserialize(jsonElement, DxLinkWsMessage.AuthState.class);
			case "ERROR" -> jsonDeserializationContext.deserialize(jsonElement, DxLinkWsMessage.Error.class);
			case "AUTH" -> jsonDeserializationContext.deserialize(jsonElement, DxLinkWsMessage.Auth.class);
			// The listener catches this and logs it, so messages of other types are dropped.
			default -> throw new JsonParseException("Unknown message type: " + messageType);
		};
	}
}
