package com.cylatra.mesh.v1;

/**
 * Read-only view shared by MeshPacket and MeshPacket.Builder, so code that only reads fields can
 * take either one.
 */
public interface MeshPacketOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <pre>
     * The (immutable) originating sender
     * </pre>
     *
     * <code>fixed32 from = 1;</code>
     *
     * @return The from.
     */
    int getFrom();

    /**
     * <pre>
     * The (immutable) destination
     * </pre>
     *
     * <code>fixed32 to = 2;</code>
     *
     * @return The to.
     */
    int getTo();

    /**
     * <pre>
     * The (immutable) channel
     * </pre>
     *
     * <code>uint32 channel = 3;</code>
     *
     * @return The channel.
     */
    int getChannel();

    /**
     * <pre>
     * The decoded payload
     * </pre>
     *
     * <code>Data decoded = 4;</code>
     *
     * @return Whether the decoded field is set.
     */
    boolean hasDecoded();

    /**
     * <pre>
     * The decoded payload
     * </pre>
     *
     * <code>Data decoded = 4;</code>
     *
     * @return The decoded.
     */
    Data getDecoded();

    /**
     * <pre>
     * The encrypted payload
     * </pre>
     *
     * <code>bytes encrypted = 5;</code>
     *
     * @return Whether the encrypted field is set.
     */
    boolean hasEncrypted();

    /**
     * <pre>
     * The encrypted payload
     * </pre>
     *
     * <code>bytes encrypted = 5;</code>
     *
     * @return The encrypted.
     */
    com.google.protobuf.ByteString getEncrypted();

    /**
     * <pre>
     * A unique ID for this packet.
     * </pre>
     *
     * <code>fixed32 id = 6;</code>
     *
     * @return The id.
     */
    int getId();

    /**
     * <pre>
     * Hop limit of this packet.
     * </pre>
     *
     * <code>uint32 hop_limit = 9;</code>
     *
     * @return The hopLimit.
     */
    int getHopLimit();

    /**
     * <pre>
     * Indicates whether a packet should be ACKed or not.
     * </pre>
     *
     * <code>bool want_ack = 10;</code>
     *
     * @return The wantAck.
     */
    boolean getWantAck();

    /**
     * Says which of decoded or encrypted is held. Both share one slot, so setting one replaces the
     * other. PAYLOADVARIANT_NOT_SET means neither is held, and then getDecoded and getEncrypted
     * return their defaults.
     */
    public MeshPacket.PayloadVariantCase getPayloadVariantCase();
}
