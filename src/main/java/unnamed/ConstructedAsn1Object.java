package unnamed;

/**
 * An ASN.1 SEQUENCE or SET; its children are the values.
 */
public class ConstructedAsn1Object extends Asn1Object {
    @Override
    public boolean isConstructed() {
        return true;
    }
}
