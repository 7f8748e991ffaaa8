package unnamed;

/**
 * An explicitly tagged ASN.1 value [n]: the content is the tag number n (an Integer) and the one
 * child the tagged value.
 */
public class TaggedAsn1Object extends Asn1Object {
    @Override
    public boolean isConstructed() {
        return true;
    }
}
