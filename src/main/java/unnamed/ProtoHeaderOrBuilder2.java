/*
 * Adds nothing to protobuf MessageOrBuilder; all its methods are inherited.
 */
package unnamed;

public interface ProtoHeaderOrBuilder2
    extends com.google.protobuf.MessageOrBuilder {
}
