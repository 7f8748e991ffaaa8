package unnamed;

/**
 * AppPaths under the name the desktop window and the MCP server use.
 */
public final class AppDirs extends AppPaths {
	private AppDirs() {
	}
}
