/*
 * Replacement for the part of usb-serial-for-android that LoraUsbMeshSender calls (that library is
 * not served by any registry here). Written from the app's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

/**
 * A serial port on a USB device: opened on a connection, configured, written to, closed.
 */
public interface UsbSerialPort extends Closeable {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    @Override
    void close() throws IOException;
}
