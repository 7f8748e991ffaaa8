package unnamed;

/**
 * The same contract as {@link DataConnection}.
 */
public interface Endpoint extends DataConnection
{
}
