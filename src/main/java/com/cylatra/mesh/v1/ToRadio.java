package com.cylatra.mesh.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ToRadio extends
        GeneratedMessageLite<
                ToRadio, ToRadio.Builder> implements
        ToRadioOrBuilder {
    private ToRadio() {
    }

    private int payloadVariantCase_ = 0;
    private Object payloadVariant_;

    public enum PayloadVariantCase {
        PACKET(1),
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
        @Deprecated
        public static PayloadVariantCase valueOf(int value) {
            return forNumber(value);
        }

        public static PayloadVariantCase forNumber(int value) {
            switch (value) {
                case 1:
                    return PACKET;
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

    public PayloadVariantCase
    getPayloadVariantCase() {
        return PayloadVariantCase.forNumber(
                payloadVariantCase_);
    }

    private void clearPayloadVariant() {
        payloadVariantCase_ = 0;
        payloadVariant_ = null;
    }


    public static final int PACKET_FIELD_NUMBER = 1;

    @Override
    public boolean hasPacket() {
        return payloadVariantCase_ == 1;
    }

    @Override
    public MeshPacket getPacket() {
        if (payloadVariantCase_ == 1) {
            return (MeshPacket) payloadVariant_;
        }
        return MeshPacket.getDefaultInstance();
    }

    private void setPacket(MeshPacket value) {
        value.getClass();
        payloadVariant_ = value;
        payloadVariantCase_ = 1;
    }

    private void mergePacket(MeshPacket value) {
        value.getClass();
        if (payloadVariantCase_ == 1
                && payloadVariant_ != MeshPacket.getDefaultInstance()) {
            payloadVariant_ = MeshPacket.newBuilder((MeshPacket) payloadVariant_)
                    .mergeFrom(value).buildPartial();
        } else {
            payloadVariant_ = value;
        }
        payloadVariantCase_ = 1;
    }

    private void clearPacket() {
        if (payloadVariantCase_ == 1) {
            payloadVariantCase_ = 0;
            payloadVariant_ = null;
        }
    }

    public static ToRadio parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ToRadio parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ToRadio parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ToRadio parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ToRadio parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ToRadio parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ToRadio parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ToRadio parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ToRadio parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ToRadio parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ToRadio parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ToRadio parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ToRadio.Builder newBuilder() {
        return ((Builder) DEFAULT_INSTANCE.createBuilder());
    }

    public static ToRadio.Builder newBuilder(ToRadio prototype) {
        return ((Builder) DEFAULT_INSTANCE.createBuilder(prototype));
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    ToRadio, Builder>
            implements
            ToRadioOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        @Override
        public PayloadVariantCase
        getPayloadVariantCase() {
            return instance.getPayloadVariantCase();
        }

        public Builder clearPayloadVariant() {
            copyOnWrite();
            instance.clearPayloadVariant();
            return this;
        }


        @Override
        public boolean hasPacket() {
            return instance.hasPacket();
        }

        @Override
        public MeshPacket getPacket() {
            return instance.getPacket();
        }

        public Builder setPacket(MeshPacket value) {
            copyOnWrite();
            instance.setPacket(value);
            return this;
        }

        public Builder setPacket(
                MeshPacket.Builder builderForValue) {
            copyOnWrite();
            instance.setPacket((MeshPacket) builderForValue.build());
            return this;
        }

        public Builder mergePacket(MeshPacket value) {
            copyOnWrite();
            instance.mergePacket(value);
            return this;
        }

        public Builder clearPacket() {
            copyOnWrite();
            instance.clearPacket();
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "checkstyle:MissingSwitchDefault"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ToRadio();
            }
            case NEW_BUILDER: {
                return new ToRadio.Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "payloadVariant_",
                        "payloadVariantCase_",
                        MeshPacket.class,
                };
                String info =
                        "\u0000\u0001\u0001\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001<\u0000";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<ToRadio> parser = PARSER;
                if (parser == null) {
                    synchronized (ToRadio.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<ToRadio>(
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


    private static final ToRadio DEFAULT_INSTANCE;

    static {
        ToRadio defaultInstance = new ToRadio();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                ToRadio.class, defaultInstance);
    }

    public static ToRadio getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<ToRadio> PARSER;

    public static Parser<ToRadio> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
