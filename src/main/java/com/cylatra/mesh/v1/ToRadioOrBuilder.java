/*
 * Declares the read-only view shared by ToRadio messages and their builders.
 */
package com.cylatra.mesh.v1;

import com.google.protobuf.MessageLiteOrBuilder;

public interface ToRadioOrBuilder extends
        MessageLiteOrBuilder {

  boolean hasPacket();

  MeshPacket getPacket();

  public ToRadio.PayloadVariantCase getPayloadVariantCase();
}
