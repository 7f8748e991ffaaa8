/*
 * Common read type for a protobuf message and its builder; it adds no methods.
 */
package unnamed;

import com.google.protobuf.MessageOrBuilder;

public interface ProtoRequestOrBuilder extends MessageOrBuilder {
}
