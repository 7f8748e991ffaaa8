/*
 * Closes the MCP server through McpStdioServer.closeServer when the JVM shuts down.
 */
package unnamed;

final class ShutdownHookThread extends Thread {
	private Object target;
	ShutdownHookThread(String name, Object target){
		super(name);
		this.target = target;
	}
	public void run(){
		McpStdioServer.closeServer(target);
	}
}
