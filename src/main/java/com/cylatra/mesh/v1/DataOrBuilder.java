package com.cylatra.mesh.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read interface shared by Data and its Builder.
 */
public interface DataOrBuilder extends
        MessageLiteOrBuilder {

  /**
   * <code>PortNum portnum = 1;</code>
   */
  int getPortnumValue();

  /**
   * Returns UNRECOGNIZED for a wire number without a constant.
   */
  PortNum getPortnum();

  /**
   * <code>bytes payload = 2;</code>
   */
  ByteString getPayload();
}
