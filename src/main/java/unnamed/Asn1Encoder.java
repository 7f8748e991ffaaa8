package unnamed;

import java.io.Serializable;

/**
 * Class for encoding ASN.1 objects
 */
public final class Asn1Encoder implements Serializable {
    /**
     * the Asn1Writer used to produce the encodings
     */
    private static Asn1Writer encoder;
    // static initializer
    static {
        encoder = new Asn1Writer();
    }
    /**
     * the only accessible method in the class
     * encodes the Asn1Object object and returns the result as a byte
     * array, reusing and filling the object's cached encoding
     */
    public static byte[] encode(Asn1Object asn1) throws PasswordChangeException {
        byte[] ba = null;
        // Writes only when nothing is cached, otherwise hands back the cached array itself;
        // setContent and addChild clear it, so a changed object is written anew.
        if (asn1.getEncoding() == null) {
            ba = encoder.write(asn1);
            asn1.setEncoding(ba);
        } else return asn1.getEncoding();
        return ba;
    }
}
