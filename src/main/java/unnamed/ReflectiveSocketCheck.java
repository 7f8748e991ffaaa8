package unnamed;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class calls Socket.isConnected via reflection.
 */
public class ReflectiveSocketCheck {

  private static Log LOG =
    LogFactory.getLog(ReflectiveSocketCheck.class);

  /**
   * Return true if socket is connected.
   * Assumes true when the reflective call cannot be made.
   */
  public static boolean isConnected(Socket socket) throws IOException {
    try {
  	    // A null parameter-types argument means the no-argument isConnected().
  	    Method isConnMethod = Socket.class.getMethod("isConnected", null);
	    Boolean connected = (Boolean) isConnMethod.invoke(socket, null);
	    return connected.booleanValue();    	
    } catch (InvocationTargetException exception) {
    	// unwrap the exception and rethrow it if it is an IOException
  	    Throwable cause = exception.getTargetException();
  	    // Only an IOException thrown by isConnected itself reaches the caller; any other cause is
  	    // logged and reported as connected.
  	    if (cause instanceof IOException)
  	  	    throw (IOException)cause;
        LOG.debug("Could not use Socket.isConnected ("+
			      exception.toString() + ")");
    	
        // assume connected when the reflective call fails
	    return true;
    } catch (Exception exception) {
        // as above
    	LOG.debug("Could not use Socket.isConnected ("+
    			  exception.toString() + ")");
    	// Lookup or access failures also count as connected, so the method never returns false
    	// unless isConnected does.
    	return true;
    }  	
  }  
}
