/*
 * Adds nothing to protobuf MessageOrBuilder; all its methods are inherited.
 */
package unnamed;

public interface ProtoUnitOrBuilder
    extends com.google.protobuf.MessageOrBuilder {
}
