/*
 * Extends protobuf MessageOrBuilder and declares no members of its own.
 */
package unnamed;

import com.google.protobuf.MessageOrBuilder;

public interface ProtoRequestOrBuilder2 extends MessageOrBuilder {

}
