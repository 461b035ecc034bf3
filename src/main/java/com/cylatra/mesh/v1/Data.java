package com.cylatra.mesh.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * <pre>
 * The payload of a MeshPacket: which app it is for, and its bytes
 * </pre>
 */
public final class Data extends
        GeneratedMessageLite<
                Data, Data.Builder> implements
        DataOrBuilder {
    private Data() {
        payload_ = ByteString.EMPTY;
    }

    public static final int PORTNUM_FIELD_NUMBER = 1;
    private int portnum_;

    @Override
    public int getPortnumValue() {
        return portnum_;
    }

    @Override
    public PortNum getPortnum() {
        PortNum result = PortNum.forNumber(portnum_);
        return result == null ? PortNum.UNRECOGNIZED : result;
    }

    private void setPortnum(PortNum value) {
        portnum_ = value.getNumber();
    }

    public static final int PAYLOAD_FIELD_NUMBER = 2;
    private ByteString payload_;

    @Override
    public ByteString getPayload() {
        return payload_;
    }

    private void setPayload(ByteString value) {
        value.getClass();
        payload_ = value;
    }

    public static Data.Builder newBuilder() {
        return ((Builder) DEFAULT_INSTANCE.createBuilder());
    }

    public static Data.Builder newBuilder(Data prototype) {
        return ((Builder) DEFAULT_INSTANCE.createBuilder(prototype));
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Data, Builder>
            implements
            DataOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        @Override
        public int getPortnumValue() {
            return instance.getPortnumValue();
        }

        @Override
        public PortNum getPortnum() {
            return instance.getPortnum();
        }

        public Builder setPortnum(PortNum value) {
            copyOnWrite();
            instance.setPortnum(value);
            return this;
        }

        @Override
        public ByteString getPayload() {
            return instance.getPayload();
        }

        public Builder setPayload(ByteString value) {
            copyOnWrite();
            instance.setPayload(value);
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
                return new Data();
            }
            case NEW_BUILDER: {
                return new Data.Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "portnum_",
                        "payload_",
                };
                String info =
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\f\u0002\n";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Data> parser = PARSER;
                if (parser == null) {
                    synchronized (Data.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<Data>(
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


    private static final Data DEFAULT_INSTANCE;

    static {
        Data defaultInstance = new Data();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                Data.class, defaultInstance);
    }

    public static Data getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<Data> PARSER;

    public static Parser<Data> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
