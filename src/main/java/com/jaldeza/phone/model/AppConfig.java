package com.jaldeza.phone.model;

/**
 * Manual coordinates may be null. load enables them only when both are valid.
 */
public record AppConfig(
        String deviceId,
        String deviceToken,
        String backendBaseUrl,
        String loraTextEndpoint,
        String teamId,
        boolean manualCoordinatesEnabled,
        Double manualLatitude,
        Double manualLongitude
) {
}
