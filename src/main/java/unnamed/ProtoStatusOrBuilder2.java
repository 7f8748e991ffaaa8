/*
 * Extends protobuf MessageOrBuilder and declares no members of its own.
 */
package unnamed;

public interface ProtoStatusOrBuilder2
        extends com.google.protobuf.MessageOrBuilder {
}
