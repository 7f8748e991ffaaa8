package unnamed;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for ASN.1 data in encoded form.
 * This class is dependant on the Asn1Writer class.<BR>
 * <I>
 * Manipulation of the contents is done via the methods specialised in the various subclasses
 * </I>
 */
public class Asn1Object implements Serializable {
    /**
     * the tag type describing this ASN.1 object
     */
    protected Asn1Tag type;
    /**
     * the Encoding cached from when the object was read or written    
     */
    protected byte[] encoding;
    /**
     * object used to cache Class objects implementing logic for given ASN.1 types    
     */
    private static Hashtable implementations = new Hashtable(27);
    /**
     * Actual value for primitive types and null for constructed types    
     */
    private Object content = null;
    /**
     * A vector of child objects for constructed types    
     */
    private Vector children = new Vector();
    // initiates the Asn1Object by loading and caching the subclasses
    static {
        // One instance of each class is made only to obtain its Class; all primitive tags share
        // one class, so the tag set later by setType is what tells them apart.
        Class prim = (new PrimitiveAsn1Object()).getClass();
        register(Asn1Tag.BOOLEAN, prim);
        register(Asn1Tag.INTEGER, prim);
        register(Asn1Tag.OCTET_STRING, prim);
        register(Asn1Tag.NULL, prim);
        register(Asn1Tag.OBJECT_ID, prim);
        register(Asn1Tag.BIT_STRING, prim);
        register(Asn1Tag.IA5String, prim);
        register(Asn1Tag.T61String, prim);
        register(Asn1Tag.PrintableString, prim);
        register(Asn1Tag.UTCTime, prim);
        register(Asn1Tag.GENERALIZEDTIME, prim);
        register(Asn1Tag.ENUMERATED, prim);
        register(Asn1Tag.UniversalString, prim);
        register(Asn1Tag.BMPString, prim);
        Class cons = (new ConstructedAsn1Object()).getClass();
        register(Asn1Tag.SEQUENCE, cons);
        register(Asn1Tag.SET, cons);
        Class tagObj = (new TaggedAsn1Object()).getClass();
        register(Asn1Tag.ContextSpecific, tagObj);
    }
    /**
     * sets the type for this object and clears the cached encoding
     */
    protected void setType(Asn1Tag type) {
        this.type = type;
        // The cached encoding belongs to the old tag, so it is dropped and the next encode writes
        // a fresh one.
        encoding = null;
    }
    /**
     * the tag type describing this ASN1 object
     */
    public final Asn1Tag getType() {
        return this.type;
    }
    /**
     * Gets cached binary encoding, useful when retrieving integrity stuff.
     * Returns null if not cache
     */
    public final byte[] getEncoding() {
        return encoding;
    }
    /**
     * Asn1Object sets its cached encoding for later use
     */
    final void setEncoding(byte[] encoding) {
        this.encoding = encoding;
    }
    /**
     * Determines if the type matches the specified t
     */
    public final boolean isType(Asn1Tag t) {
        return this.getType().equals(t);
    }
    /**
     * Compares the supplied object with this one for equality.
     * This method can be expensive, since both objects must be encoded before
     * comparison can be done
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Asn1Object)) {
            return false;
        }
        try {
            // Encoding stores the result as each object's cached encoding, so a cached array is
            // compared as it stands.
            byte[] enc1 = Asn1Encoder.encode(this);
            byte[] enc2 = Asn1Encoder.encode((Asn1Object) obj);
            if (enc1 == null || enc2 == null || (enc1.length != enc2.length)) {
                return false;
            }
            int length = enc1.length;
            int start = 0;
            // A zero-length encoding is never reported equal, not even to itself.
            if (length <= 0 || enc1 == null || enc1.length < (start + length) || enc2 == null || enc2.length < (start + length)) {
                return false;
            } else {
                for (int i = 0; i < length; i++) {
                    if (enc1[i + start] != enc2[i + start]) {
                        return false;
                    }
                }
                return true;
            }
        } catch (PasswordChangeException pe) {
            pe.printStackTrace(System.out);
            return false;
        }
    }
    /**
     * String representation of object type, returns the encoding type
     */
    public String toString() {
        return this.type.toString();
    }
    /**
     * For leaf types, this method return the decode content. For constructed
     * types, null is returned
     */
    public Object getContent() {
        return this.content;
    }
    /**
     * Sets the content of this object.
     * Method should be accessible from outside the package
     */
    public void setContent(Object content) {
        this.content = content;
        encoding = null;
    }
    /**
     * adds the specified Asn1 object to this structure
     */
    public void addChild(Asn1Object obj) {
        this.children.addElement(obj);
        encoding = null;
    }
    /**
     * gets the child at the specified index
     */
    public Asn1Object getChild(int index) {
        return (Asn1Object) children.elementAt(index);
    }
    /**
     * gets the number of children for this objects
     */
    public int getChildCount() {
        return children.size();
    }
    /**
     * returns true if this object is constructed; not supported by this base class
     */
    public boolean isConstructed() {
        // Subclasses override this; it throws on any instance that is of this base class only.
        throw new IllegalArgumentException("method not supported");
    }
    /**
     * gets the tag value of this object
     */
    public int getTagValue() {
        // The type is only set through setType, as createInstance does; without it there is no tag
        // value to return.
        if (type != null) {
            return this.type.tagValue;
        } else {
            throw new IllegalArgumentException("Object not initialised, does not have a type");
        }
    }
    // private methods
    private static void register(Asn1Tag tag, Class ac) {
        implementations.put(tag, ac);
    }
    // statics for constructing subclasses instances
    /**
     * The recommended method for creating Asn1Objects of any type
     * given a type argument.
     * Creates an correctly typed Asn1Object with null as its vlaue
     */
    public static Asn1Object createInstance(Asn1Tag type) throws PasswordChangeException {
        try {
            // find the associated class for the type
            Class inst = (Class) implementations.get(type);
            // Tags not registered in the static block, and null tags, never get an instance.
            if (inst == null) {
                throw new PasswordChangeException(type.toString() + " : no implementation class available");
            }
            // Needs a public no-argument constructor; its failures are rethrown as
            // PasswordChangeException.
            Asn1Object instance = (Asn1Object) (inst.newInstance());
            // Setting the type after construction also leaves the cached encoding empty.
            instance.setType(type);
            return instance;
        } catch (InstantiationException ie) {
            throw new PasswordChangeException("Cannot create instance for " + type.toString() + "\n" + ie.toString());
        } catch (IllegalAccessException ae) {
            throw new PasswordChangeException("Cannot create instance for " + type.toString() + "\n" + ae.toString());
        }
    }
    /**
     * when passed a type and an object, this method creates an object of the type
     * and initiates it with the supplied object as its content
     */
    public static Asn1Object createWithContent(Asn1Tag type, Object content) throws PasswordChangeException {
        Asn1Object inst = createInstance(type);
        inst.setContent(content);
        return inst;
    }
    /**
     * caches the encoding of this object
     */
    public final void cacheEncoding() {
        try {
            // If an encoding is already cached, encode returns it unchanged, so this does not
            // refresh a stale cache.
            this.encoding = Asn1Encoder.encode(this);
        } catch (PasswordChangeException pe) {
            pe.printStackTrace(System.out);
            // Leaving the cache empty lets a later encode try again.
            this.encoding = null;
        }
    }
}
