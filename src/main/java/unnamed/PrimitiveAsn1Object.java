package unnamed;

/**
 * An ASN.1 value of a primitive type; its content is the value.
 */
public class PrimitiveAsn1Object extends Asn1Object {
    @Override
    public boolean isConstructed() {
        return false;
    }
}
