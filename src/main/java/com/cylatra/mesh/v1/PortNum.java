package com.cylatra.mesh.v1;

/**
 * <pre>
 * Encapsulate any packet type as a port
 * </pre>
 */
public enum PortNum
        implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>PORTNUM_UNSPECIFIED = 0;</code>
     */
    PORTNUM_UNSPECIFIED(0),
    /**
     * <code>TEXT_MESSAGE_APP = 1;</code>
     */
    TEXT_MESSAGE_APP(1),
    /**
     * <code>ATAK_PLUGIN = 72;</code>
     */
    ATAK_PLUGIN(72),
    /**
     * UNRECOGNIZED has no wire number. forNumber never returns it, and getNumber throws for it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>PORTNUM_UNSPECIFIED = 0;</code>
     */
    public static final int PORTNUM_UNSPECIFIED_VALUE = 0;
    /**
     * <code>TEXT_MESSAGE_APP = 1;</code>
     */
    public static final int TEXT_MESSAGE_APP_VALUE = 1;

    /**
     * <code>ATAK_PLUGIN = 72;</code>
     */
    public static final int ATAK_PLUGIN_VALUE = 72;

    @Override
    public final int getNumber() {
        // Callers must check for UNRECOGNIZED before asking for a number.
        if (this == UNRECOGNIZED) {
            throw new java.lang.IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static PortNum valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static PortNum forNumber(int value) {
        switch (value) {
            case 0:
                return PORTNUM_UNSPECIFIED;
            case 1:
                return TEXT_MESSAGE_APP;
            case 72:
                return ATAK_PLUGIN;
            default:
                // Numbers without a constant give null, not UNRECOGNIZED. For example,
                // forNumber(2) returns null.
                return null;
        }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<PortNum>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final com.google.protobuf.Internal.EnumLiteMap<
            PortNum> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<PortNum>() {
                @java.lang.Override
                public PortNum findValueByNumber(int number) {
                    // Delegates to forNumber so that map lookups and direct lookups always agree.
                    return PortNum.forNumber(number);
                }
            };

    public static com.google.protobuf.Internal.EnumVerifier
    internalGetVerifier() {
        return PortNumVerifier.INSTANCE;
    }

    private static final class PortNumVerifier implements
            com.google.protobuf.Internal.EnumVerifier {
        static final com.google.protobuf.Internal.EnumVerifier INSTANCE =
                new PortNumVerifier();

        @Override
        public boolean isInRange(int number) {
            // Accepts exactly the numbers forNumber maps, which are 0, 1 and 72. A new constant
            // also needs a case in forNumber, or the verifier rejects it.
            return PortNum.forNumber(number) != null;
        }
    }

    private final int value;

    private PortNum(int value) {
        this.value = value;
    }
}
