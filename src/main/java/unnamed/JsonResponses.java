/*
 * Builds the JSON text returned by tool handlers around one shared ObjectMapper. Success has
 * ok=true, tool and data; errors have ok=false, tool and an error object with code and message.
 * Other classes get the same mapper through getMapper to build their data nodes.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * JSON response helpers for MCP tool handlers.
 */
public final class JsonResponses
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String okResponse(String tool, ObjectNode data) throws IOException
	{
		ObjectNode node = MAPPER.createObjectNode();
		node.put("ok", true);
		node.put("tool", tool);
		node.set("data", data);
		return MAPPER.writeValueAsString(node);
	}

	public static String errorResponse(String tool, String code, String message) throws IOException
	{
		// Delegates with null data, so the error envelope carries no data key.
		return errorResponse(tool, code, message, null);
	}

	public static String errorResponse(String tool, String code, String message, ObjectNode data) throws IOException
	{
		ObjectNode node = MAPPER.createObjectNode();
		node.put("ok", false);
		node.put("tool", tool);
		ObjectNode error = MAPPER.createObjectNode();
		error.put("code", code);
		error.put("message", message);
		node.set("error", error);
		if (data != null)
			node.set("data", data);
		// writeValueAsString declares IOException, which is why every builder here throws it.
		return MAPPER.writeValueAsString(node);
	}

	public static ObjectMapper getMapper()
	{
		return MAPPER;
	}

}
