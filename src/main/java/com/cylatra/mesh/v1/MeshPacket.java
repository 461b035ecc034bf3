package com.cylatra.mesh.v1;

import com.google.protobuf.GeneratedMessageLite;

public final class MeshPacket extends
        GeneratedMessageLite<MeshPacket, MeshPacket.Builder> implements
        MeshPacketOrBuilder {
    private MeshPacket() {
    }

    private int payloadVariantCase_ = 0;
    private java.lang.Object payloadVariant_;

    public enum PayloadVariantCase {
        DECODED(4),
        ENCRYPTED(5),
        PAYLOADVARIANT_NOT_SET(0);
        private final int value;

        private PayloadVariantCase(int value) {
            this.value = value;
        }

        /**
         * @param value The number of the enum to look for.
         * @return The enum associated with the given number.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @java.lang.Deprecated
        public static PayloadVariantCase valueOf(int value) {
            return forNumber(value);
        }

        public static PayloadVariantCase forNumber(int value) {
            switch (value) {
                case 4:
                    return DECODED;
                case 5:
                    return ENCRYPTED;
                case 0:
                    return PAYLOADVARIANT_NOT_SET;
                default:
                    return null;
            }
        }

        public int getNumber() {
            return this.value;
        }
    }

    @java.lang.Override
    public PayloadVariantCase getPayloadVariantCase() {
        return PayloadVariantCase.forNumber(
                payloadVariantCase_);
    }

    private void clearPayloadVariant() {
        payloadVariantCase_ = 0;
        payloadVariant_ = null;
    }

    public static final int FROM_FIELD_NUMBER = 1;
    private int from_;

    /**
     * <pre>
     * The (immutable) originating sender
     * </pre>
     *
     * <code>fixed32 from = 1;</code>
     *
     * @return The from.
     */
    @java.lang.Override
    public int getFrom() {
        return from_;
    }

    /**
     * <pre>
     * The (immutable) originating sender
     * </pre>
     *
     * <code>fixed32 from = 1;</code>
     *
     * @param value The from to set.
     */
    private void setFrom(int value) {

        from_ = value;
    }

    /**
     * <pre>
     * The (immutable) originating sender
     * </pre>
     *
     * <code>fixed32 from = 1;</code>
     */
    private void clearFrom() {

        from_ = 0;
    }

    public static final int TO_FIELD_NUMBER = 2;
    private int to_;

    /**
     * <pre>
     * The (immutable) destination
     * </pre>
     *
     * <code>fixed32 to = 2;</code>
     *
     * @return The to.
     */
    @java.lang.Override
    public int getTo() {
        return to_;
    }

    /**
     * <pre>
     * The (immutable) destination
     * </pre>
     *
     * <code>fixed32 to = 2;</code>
     *
     * @param value The to to set.
     */
    private void setTo(int value) {

        to_ = value;
    }

    /**
     * <pre>
     * The (immutable) destination
     * </pre>
     *
     * <code>fixed32 to = 2;</code>
     */
    private void clearTo() {

        to_ = 0;
    }

    public static final int CHANNEL_FIELD_NUMBER = 3;
    private int channel_;

    /**
     * <pre>
     * The (immutable) channel
     * </pre>
     *
     * <code>uint32 channel = 3;</code>
     *
     * @return The channel.
     */
    @java.lang.Override
    public int getChannel() {
        return channel_;
    }

    /**
     * <pre>
     * The (immutable) channel
     * </pre>
     *
     * <code>uint32 channel = 3;</code>
     *
     * @param value The channel to set.
     */
    private void setChannel(int value) {

        channel_ = value;
    }

    /**
     * <pre>
     * The (immutable) channel
     * </pre>
     *
     * <code>uint32 channel = 3;</code>
     */
    private void clearChannel() {

        channel_ = 0;
    }

    public static final int DECODED_FIELD_NUMBER = 4;

    /**
     * <pre>
     * The decoded payload
     * </pre>
     *
     * <code>Data decoded = 4;</code>
     *
     * @return Whether the decoded field is set.
     */
    @java.lang.Override
    public boolean hasDecoded() {
        return payloadVariantCase_ == 4;
    }

    /**
     * <pre>
     * The decoded payload
     * </pre>
     *
     * <code>Data decoded = 4;</code>
     *
     * @return The decoded.
     */
    @java.lang.Override
    public Data getDecoded() {
        if (payloadVariantCase_ == 4) {
            return (Data) payloadVariant_;
        }
        return Data.getDefaultInstance();
    }

    /**
     * <pre>
     * The decoded payload
     * </pre>
     *
     * <code>Data decoded = 4;</code>
     */
    private void setDecoded(Data value) {
        value.getClass();
        payloadVariant_ = value;
        payloadVariantCase_ = 4;
    }

    /**
     * <pre>
     * The decoded payload
     * </pre>
     *
     * <code>Data decoded = 4;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeDecoded(Data value) {
        value.getClass();
        if (payloadVariantCase_ == 4
                && payloadVariant_ != Data.getDefaultInstance()) {
            payloadVariant_ = Data.newBuilder(
                    (Data) payloadVariant_)
                    .mergeFrom(value).buildPartial();
        } else {
            payloadVariant_ = value;
        }
        payloadVariantCase_ = 4;
    }

    /**
     * <pre>
     * The decoded payload
     * </pre>
     *
     * <code>Data decoded = 4;</code>
     */
    private void clearDecoded() {
        if (payloadVariantCase_ == 4) {
            payloadVariantCase_ = 0;
            payloadVariant_ = null;
        }
    }

    public static final int ENCRYPTED_FIELD_NUMBER = 5;

    /**
     * <pre>
     * The encrypted payload
     * </pre>
     *
     * <code>bytes encrypted = 5;</code>
     *
     * @return Whether the encrypted field is set.
     */
    @java.lang.Override
    public boolean hasEncrypted() {
        return payloadVariantCase_ == 5;
    }

    /**
     * <pre>
     * The encrypted payload
     * </pre>
     *
     * <code>bytes encrypted = 5;</code>
     *
     * @return The encrypted.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getEncrypted() {
        if (payloadVariantCase_ == 5) {
            return (com.google.protobuf.ByteString) payloadVariant_;
        }
        return com.google.protobuf.ByteString.EMPTY;
    }

    /**
     * <pre>
     * The encrypted payload
     * </pre>
     *
     * <code>bytes encrypted = 5;</code>
     *
     * @param value The encrypted to set.
     */
    private void setEncrypted(com.google.protobuf.ByteString value) {
        value.getClass();
        payloadVariantCase_ = 5;
        payloadVariant_ = value;
    }

    /**
     * <pre>
     * The encrypted payload
     * </pre>
     *
     * <code>bytes encrypted = 5;</code>
     */
    private void clearEncrypted() {
        if (payloadVariantCase_ == 5) {
            payloadVariantCase_ = 0;
            payloadVariant_ = null;
        }
    }

    public static final int ID_FIELD_NUMBER = 6;
    private int id_;

    /**
     * <pre>
     * A unique ID for this packet.
     * </pre>
     *
     * <code>fixed32 id = 6;</code>
     *
     * @return The id.
     */
    @java.lang.Override
    public int getId() {
        return id_;
    }

    /**
     * <pre>
     * A unique ID for this packet.
     * </pre>
     *
     * <code>fixed32 id = 6;</code>
     *
     * @param value The id to set.
     */
    private void setId(int value) {

        id_ = value;
    }

    /**
     * <pre>
     * A unique ID for this packet.
     * </pre>
     *
     * <code>fixed32 id = 6;</code>
     */
    private void clearId() {

        id_ = 0;
    }

    public static final int HOP_LIMIT_FIELD_NUMBER = 9;
    private int hopLimit_;

    /**
     * <pre>
     * Hop limit of this packet.
     * </pre>
     *
     * <code>uint32 hop_limit = 9;</code>
     *
     * @return The hopLimit.
     */
    @java.lang.Override
    public int getHopLimit() {
        return hopLimit_;
    }

    /**
     * <pre>
     * Hop limit of this packet.
     * </pre>
     *
     * <code>uint32 hop_limit = 9;</code>
     *
     * @param value The hopLimit to set.
     */
    private void setHopLimit(int value) {

        hopLimit_ = value;
    }

    /**
     * <pre>
     * Hop limit of this packet.
     * </pre>
     *
     * <code>uint32 hop_limit = 9;</code>
     */
    private void clearHopLimit() {

        hopLimit_ = 0;
    }

    public static final int WANT_ACK_FIELD_NUMBER = 10;
    private boolean wantAck_;

    /**
     * <pre>
     * Indicates whether a packet should be ACKed or not.
     * </pre>
     *
     * <code>bool want_ack = 10;</code>
     *
     * @return The wantAck.
     */
    @java.lang.Override
    public boolean getWantAck() {
        return wantAck_;
    }

    /**
     * <pre>
     * Indicates whether a packet should be ACKed or not.
     * </pre>
     *
     * <code>bool want_ack = 10;</code>
     *
     * @param value The wantAck to set.
     */
    private void setWantAck(boolean value) {

        wantAck_ = value;
    }

    /**
     * <pre>
     * Indicates whether a packet should be ACKed or not.
     * </pre>
     *
     * <code>bool want_ack = 10;</code>
     */
    private void clearWantAck() {

        wantAck_ = false;
    }

    public static MeshPacket parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static MeshPacket parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static MeshPacket parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static MeshPacket parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static MeshPacket parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static MeshPacket parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static MeshPacket parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static MeshPacket parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static MeshPacket parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static MeshPacket parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static MeshPacket parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static MeshPacket parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(MeshPacket prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    MeshPacket, Builder> implements
            MeshPacketOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        @java.lang.Override
        public PayloadVariantCase getPayloadVariantCase() {
            return instance.getPayloadVariantCase();
        }

        public Builder clearPayloadVariant() {
            copyOnWrite();
            instance.clearPayloadVariant();
            return this;
        }


        /**
         * <pre>
         * The (immutable) originating sender
         * </pre>
         *
         * <code>fixed32 from = 1;</code>
         *
         * @return The from.
         */
        @java.lang.Override
        public int getFrom() {
            return instance.getFrom();
        }

        /**
         * <pre>
         * The (immutable) originating sender
         * </pre>
         *
         * <code>fixed32 from = 1;</code>
         *
         * @param value The from to set.
         * @return This builder for chaining.
         */
        public Builder setFrom(int value) {
            copyOnWrite();
            instance.setFrom(value);
            return this;
        }

        /**
         * <pre>
         * The (immutable) originating sender
         * </pre>
         *
         * <code>fixed32 from = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearFrom() {
            copyOnWrite();
            instance.clearFrom();
            return this;
        }

        /**
         * <pre>
         * The (immutable) destination
         * </pre>
         *
         * <code>fixed32 to = 2;</code>
         *
         * @return The to.
         */
        @java.lang.Override
        public int getTo() {
            return instance.getTo();
        }

        /**
         * <pre>
         * The (immutable) destination
         * </pre>
         *
         * <code>fixed32 to = 2;</code>
         *
         * @param value The to to set.
         * @return This builder for chaining.
         */
        public Builder setTo(int value) {
            copyOnWrite();
            instance.setTo(value);
            return this;
        }

        /**
         * <pre>
         * The (immutable) destination
         * </pre>
         *
         * <code>fixed32 to = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearTo() {
            copyOnWrite();
            instance.clearTo();
            return this;
        }

        /**
         * <pre>
         * The (immutable) channel
         * </pre>
         *
         * <code>uint32 channel = 3;</code>
         *
         * @return The channel.
         */
        @java.lang.Override
        public int getChannel() {
            return instance.getChannel();
        }

        /**
         * <pre>
         * The (immutable) channel
         * </pre>
         *
         * <code>uint32 channel = 3;</code>
         *
         * @param value The channel to set.
         * @return This builder for chaining.
         */
        public Builder setChannel(int value) {
            copyOnWrite();
            instance.setChannel(value);
            return this;
        }

        /**
         * <pre>
         * The (immutable) channel
         * </pre>
         *
         * <code>uint32 channel = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearChannel() {
            copyOnWrite();
            instance.clearChannel();
            return this;
        }

        /**
         * <pre>
         * The decoded payload
         * </pre>
         *
         * <code>Data decoded = 4;</code>
         *
         * @return Whether the decoded field is set.
         */
        @java.lang.Override
        public boolean hasDecoded() {
            return instance.hasDecoded();
        }

        /**
         * <pre>
         * The decoded payload
         * </pre>
         *
         * <code>Data decoded = 4;</code>
         *
         * @return The decoded.
         */
        @java.lang.Override
        public Data getDecoded() {
            return instance.getDecoded();
        }

        /**
         * <pre>
         * The decoded payload
         * </pre>
         *
         * <code>Data decoded = 4;</code>
         */
        public Builder setDecoded(Data value) {
            copyOnWrite();
            instance.setDecoded(value);
            return this;
        }

        /**
         * <pre>
         * The decoded payload
         * </pre>
         *
         * <code>Data decoded = 4;</code>
         */
        public Builder setDecoded(
                Data.Builder builderForValue) {
            copyOnWrite();
            instance.setDecoded(builderForValue.build());
            return this;
        }

        /**
         * <pre>
         * The decoded payload
         * </pre>
         *
         * <code>Data decoded = 4;</code>
         */
        public Builder mergeDecoded(Data value) {
            copyOnWrite();
            instance.mergeDecoded(value);
            return this;
        }

        /**
         * <pre>
         * The decoded payload
         * </pre>
         *
         * <code>Data decoded = 4;</code>
         */
        public Builder clearDecoded() {
            copyOnWrite();
            instance.clearDecoded();
            return this;
        }

        /**
         * <pre>
         * The encrypted payload
         * </pre>
         *
         * <code>bytes encrypted = 5;</code>
         *
         * @return Whether the encrypted field is set.
         */
        @java.lang.Override
        public boolean hasEncrypted() {
            return instance.hasEncrypted();
        }

        /**
         * <pre>
         * The encrypted payload
         * </pre>
         *
         * <code>bytes encrypted = 5;</code>
         *
         * @return The encrypted.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString getEncrypted() {
            return instance.getEncrypted();
        }

        /**
         * <pre>
         * The encrypted payload
         * </pre>
         *
         * <code>bytes encrypted = 5;</code>
         *
         * @param value The encrypted to set.
         * @return This builder for chaining.
         */
        public Builder setEncrypted(com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setEncrypted(value);
            return this;
        }

        /**
         * <pre>
         * The encrypted payload
         * </pre>
         *
         * <code>bytes encrypted = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEncrypted() {
            copyOnWrite();
            instance.clearEncrypted();
            return this;
        }

        /**
         * <pre>
         * A unique ID for this packet.
         * </pre>
         *
         * <code>fixed32 id = 6;</code>
         *
         * @return The id.
         */
        @java.lang.Override
        public int getId() {
            return instance.getId();
        }

        /**
         * <pre>
         * A unique ID for this packet.
         * </pre>
         *
         * <code>fixed32 id = 6;</code>
         *
         * @param value The id to set.
         * @return This builder for chaining.
         */
        public Builder setId(int value) {
            copyOnWrite();
            instance.setId(value);
            return this;
        }

        /**
         * <pre>
         * A unique ID for this packet.
         * </pre>
         *
         * <code>fixed32 id = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearId() {
            copyOnWrite();
            instance.clearId();
            return this;
        }

        /**
         * <pre>
         * Hop limit of this packet.
         * </pre>
         *
         * <code>uint32 hop_limit = 9;</code>
         *
         * @return The hopLimit.
         */
        @java.lang.Override
        public int getHopLimit() {
            return instance.getHopLimit();
        }

        /**
         * <pre>
         * Hop limit of this packet.
         * </pre>
         *
         * <code>uint32 hop_limit = 9;</code>
         *
         * @param value The hopLimit to set.
         * @return This builder for chaining.
         */
        public Builder setHopLimit(int value) {
            copyOnWrite();
            instance.setHopLimit(value);
            return this;
        }

        /**
         * <pre>
         * Hop limit of this packet.
         * </pre>
         *
         * <code>uint32 hop_limit = 9;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearHopLimit() {
            copyOnWrite();
            instance.clearHopLimit();
            return this;
        }

        /**
         * <pre>
         * Indicates whether a packet should be ACKed or not.
         * </pre>
         *
         * <code>bool want_ack = 10;</code>
         *
         * @return The wantAck.
         */
        @java.lang.Override
        public boolean getWantAck() {
            return instance.getWantAck();
        }

        /**
         * <pre>
         * Indicates whether a packet should be ACKed or not.
         * </pre>
         *
         * <code>bool want_ack = 10;</code>
         *
         * @param value The wantAck to set.
         * @return This builder for chaining.
         */
        public Builder setWantAck(boolean value) {
            copyOnWrite();
            instance.setWantAck(value);
            return this;
        }

        /**
         * <pre>
         * Indicates whether a packet should be ACKed or not.
         * </pre>
         *
         * <code>bool want_ack = 10;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearWantAck() {
            copyOnWrite();
            instance.clearWantAck();
            return this;
        }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            java.lang.Object arg0, java.lang.Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new MeshPacket();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                java.lang.Object[] objects = new java.lang.Object[]{
                        "payloadVariant_",
                        "payloadVariantCase_",
                        "from_",
                        "to_",
                        "channel_",
                        Data.class,
                        "id_",
                        "hopLimit_",
                        "wantAck_",
                };
                java.lang.String info =
                        "\u0000\b\u0001\u0000\u0001\n\b\u0000\u0000\u0000\u0001\u0006\u0002\u0006\u0003" +
                                "\u000b\u0004<\u0000\u0005=\u0000\u0006\u0006\t\u000b\n\u0007";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<MeshPacket> parser = PARSER;
                if (parser == null) {
                    synchronized (MeshPacket.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<MeshPacket>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final MeshPacket DEFAULT_INSTANCE;

    static {
        MeshPacket defaultInstance = new MeshPacket();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                MeshPacket.class, defaultInstance);
    }

    public static MeshPacket getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<MeshPacket> PARSER;

    public static com.google.protobuf.Parser<MeshPacket> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
