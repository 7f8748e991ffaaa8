package unnamed;

/**
 * Represents a connection mode.
 * This class cannot be instantiated. Use the constants defined in this class.
 */
public class ConnectionMode
{
	/**
	 * Instances are told apart by identity; the private constructor permits no others.
	 */
	public static ConnectionMode ACTIVE = new ConnectionMode();
	public static ConnectionMode PASV = new ConnectionMode();

	private ConnectionMode()
	{
	}
}
