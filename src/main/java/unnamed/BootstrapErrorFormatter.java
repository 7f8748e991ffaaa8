/*
 * Turns a BootstrapFailure into the JSON error envelope from JsonResponses, tagged with the tool
 * name given at construction.
 */
package unnamed;

import java.io.IOException;

/**
 * Formats bootstrap failures as protocol JSON.
 */
public final class BootstrapErrorFormatter
{
	private final String toolName;

	public BootstrapErrorFormatter(String toolName)
	{
		this.toolName = toolName;
	}

	public String formatError(BootstrapFailure failure)
	{
		try
		{
			return JsonResponses.errorResponse(toolName, failure.code, failure.getMessage());
		}
		catch (IOException exception)
		{
			// writeValueAsString declares IOException, so it is rethrown unchecked to keep
			// formatError free of checked exceptions.
			throw new RuntimeException("Failed to format MCP bootstrap error", exception);
		}
	}
}
