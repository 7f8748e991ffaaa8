/*
 * Adds nothing to protobuf MessageOrBuilder; all its methods are inherited.
 */
package unnamed;

public interface ProtoTaskOrBuilder
    extends com.google.protobuf.MessageOrBuilder {
}
