/*
 * Replacement for the part of usb-serial-for-android that LoraUsbMeshSender calls (that library is
 * not served by any registry here). Written from the app's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * A CDC-ACM port: line settings and control lines go out as class requests on the control
 * interface, data as bulk transfers to the data interface's OUT endpoint.
 */
final class CdcAcmSerialPort implements UsbSerialPort {
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint outEndpoint;
    private boolean dtr;
    private boolean rts;

    CdcAcmSerialPort(UsbDevice device) {
        this.device = device;
    }

    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                if (isBulkOut(candidate, e)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean isBulkOut(UsbInterface usbInterface, int index) {
        return usbInterface.getEndpoint(index).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                && usbInterface.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_OUT;
    }

    @Override
    public void open(UsbDeviceConnection usbConnection) throws IOException {
        if (connection != null) {
            throw new IOException("Already open");
        }
        // Only a bulk OUT endpoint is looked for, so this port can write but cannot read, unlike
        // the library's ports, which also read from a bulk IN endpoint.
        dataInterface = findDataInterface(device);
        if (dataInterface == null) {
            throw new IOException("No bulk OUT endpoint on " + device.getDeviceName());
        }
        controlInterface = dataInterface;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = device.getInterface(i);
                break;
            }
        }
        if (!usbConnection.claimInterface(controlInterface, true)
                || !usbConnection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim the serial interfaces");
        }
        for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
            if (isBulkOut(dataInterface, e)) {
                outEndpoint = dataInterface.getEndpoint(e);
                break;
            }
        }
        connection = usbConnection;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Throws for anything but one stop bit and no parity, unlike the library, which also
        // accepts 1.5 or 2 stop bits and odd, even, mark or space parity.
        if (stopBits != STOPBITS_1 || parity != PARITY_NONE) {
            throw new IllegalArgumentException("Only 1 stop bit and no parity are supported");
        }
        byte[] lineCoding = new byte[]{
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                0, // one stop bit
                0, // no parity
                (byte) dataBits
        };
        control(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDTR(boolean value) throws IOException {
        dtr = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    @Override
    public void setRTS(boolean value) throws IOException {
        rts = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    @Override
    public void write(byte[] src, int timeoutMillis) throws IOException {
        requireOpen();
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(src.length - offset, Math.max(1, outEndpoint.getMaxPacketSize()));
            int written = connection.bulkTransfer(outEndpoint, src, offset, length, timeoutMillis);
            if (written <= 0) {
                throw new IOException("Bulk write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += written;
        }
    }

    @Override
    public void close() throws IOException {
        if (connection == null) {
            return;
        }
        connection.releaseInterface(dataInterface);
        if (controlInterface != dataInterface) {
            connection.releaseInterface(controlInterface);
        }
        connection = null;
    }

    private void control(int request, int value, byte[] data) throws IOException {
        requireOpen();
        int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value,
                controlInterface.getId(), data, data == null ? 0 : data.length, CONTROL_TIMEOUT_MS);
        if (result < 0) {
            throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
        }
    }

    private void requireOpen() throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
    }
}
