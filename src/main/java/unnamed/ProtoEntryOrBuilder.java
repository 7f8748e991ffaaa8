/*
 * Extends protobuf MessageOrBuilder and declares no members of its own.
 */
package unnamed;

public interface ProtoEntryOrBuilder
    extends com.google.protobuf.MessageOrBuilder {
}
