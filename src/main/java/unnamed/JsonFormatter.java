package unnamed;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Pretty-prints JSON text, such as a bucket policy, with Jackson. */
public final class JsonFormatter {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonFormatter() {
	}

	/** The text indented, one member a line; malformed text throws with the parser's message. */
	public static String format(String json) throws IOException {
		JsonNode tree = MAPPER.readTree(json);
		if (tree == null || tree.isMissingNode()) {
			throw new IOException(Messages.translate("No JSON content"));
		}
		return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
	}
}
