package unnamed;

/**
 * Permissions and attributes of a remote file, as a site or a parent directory gives them.
 */
public class FileProperties
{
    /** Unix permission bits, 0755 for rwxr-xr-x. */
    public int mode;

    /** The permission bits as octal digits, 755. */
    public String getOctal()
    {
        return Integer.toOctalString( mode );
    }

    /** The properties of permissions text ending in rwxr-xr-x; null when there is none. */
    public static FileProperties parse( String text )
    {
        if( text == null || text.length() < 9 ) {
            return null;
        }
        String bits = text.substring( text.length() - 9 );
        FileProperties p = new FileProperties();
        for( int i = 0; i < 9; i++ ) {
            char c = bits.charAt( i );
            if( c != '-' && c != 'S' && c != 'T' ) {
                p.mode |= 1 << ( 8 - i );
            }
        }
        return p;
    }
}
