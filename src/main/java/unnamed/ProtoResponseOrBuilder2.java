/*
 * Adds nothing to protobuf MessageOrBuilder; all its methods are inherited.
 */
package unnamed;

public interface ProtoResponseOrBuilder2
        extends com.google.protobuf.MessageOrBuilder {
}
