package unnamed;

/**
 * Told of the commands, responses and warnings of a session; also used as a console.
 */
public interface SessionListener
{
    void onCommand(String command);

    void onResponse(String response);

    void onWarning(String message);

    void info(String message);

    void error(String message);
}
