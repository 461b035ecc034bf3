/*
 * Replacement for the part of usb-serial-for-android that LoraUsbMeshSender calls (that library is
 * not served by any registry here). Written from the app's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * One attached USB device that carries serial ports.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
