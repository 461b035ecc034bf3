/*
 * Replacement for the part of usb-serial-for-android that LoraUsbMeshSender calls (that library is
 * not served by any registry here). Written from the app's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached devices that have a bulk OUT endpoint, and drives each one as a CDC-ACM
 * serial device.
 */
public final class UsbSerialProber {
    private UsbSerialProber() {
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Any device with a bulk OUT endpoint becomes a CDC-ACM driver, unlike the library's
            // default prober, which matches known vendor and product IDs.
            if (CdcAcmSerialPort.findDataInterface(device) != null) {
                drivers.add(new CdcAcmDriver(device));
            }
        }
        return drivers;
    }

    private static final class CdcAcmDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports = new ArrayList<>();

        CdcAcmDriver(UsbDevice device) {
            this.device = device;
            ports.add(new CdcAcmSerialPort(device));
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return ports;
        }
    }
}
