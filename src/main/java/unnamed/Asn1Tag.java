package unnamed;

import java.io.Serializable;

/**
 * An ASN.1 tag: the universal types Asn1Object knows, and the context-specific class.
 */
public final class Asn1Tag implements Serializable {
    public static final Asn1Tag BOOLEAN = new Asn1Tag(0x01, "BOOLEAN");
    public static final Asn1Tag INTEGER = new Asn1Tag(0x02, "INTEGER");
    public static final Asn1Tag BIT_STRING = new Asn1Tag(0x03, "BIT STRING");
    public static final Asn1Tag OCTET_STRING = new Asn1Tag(0x04, "OCTET STRING");
    public static final Asn1Tag NULL = new Asn1Tag(0x05, "NULL");
    public static final Asn1Tag OBJECT_ID = new Asn1Tag(0x06, "OBJECT IDENTIFIER");
    public static final Asn1Tag ENUMERATED = new Asn1Tag(0x0A, "ENUMERATED");
    public static final Asn1Tag SEQUENCE = new Asn1Tag(0x10, "SEQUENCE");
    public static final Asn1Tag SET = new Asn1Tag(0x11, "SET");
    public static final Asn1Tag PrintableString = new Asn1Tag(0x13, "PrintableString");
    public static final Asn1Tag T61String = new Asn1Tag(0x14, "T61String");
    public static final Asn1Tag IA5String = new Asn1Tag(0x16, "IA5String");
    public static final Asn1Tag UTCTime = new Asn1Tag(0x17, "UTCTime");
    public static final Asn1Tag GENERALIZEDTIME = new Asn1Tag(0x18, "GeneralizedTime");
    public static final Asn1Tag UniversalString = new Asn1Tag(0x1C, "UniversalString");
    public static final Asn1Tag BMPString = new Asn1Tag(0x1E, "BMPString");
    /** Context-specific class: the tag number is the tagged object's content. */
    public static final Asn1Tag ContextSpecific = new Asn1Tag(0x80, "[CONTEXT]");

    /** The tag number of a universal type, or the class bits of the context-specific class. */
    public final int tagValue;
    private final String name;

    private Asn1Tag(int tagValue, String name) {
        this.tagValue = tagValue;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
