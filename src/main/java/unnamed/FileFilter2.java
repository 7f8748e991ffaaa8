package unnamed;

/**
 * Options of a new directory: its name and the properties it is created with.
 */
public class FileFilter2
{
    public String name;
    public FileProperties properties;
}
