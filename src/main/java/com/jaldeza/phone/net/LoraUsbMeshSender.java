/*
 * Sends one text message as a broadcast mesh packet to a USB serial radio and reports the outcome
 * as a Result instead of throwing. sendTextMessage checks the text, takes the first detected
 * serial driver and its first port, and opens them at 115200 baud, 8 data bits, 1 stop bit, no
 * parity. It writes a fixed wake sequence, wraps the UTF-8 text in a MeshPacket inside a ToRadio
 * message, frames it with MeshSerialFraming.encode and writes the frame. Each call opens and
 * closes its own connection, so calls share nothing but the application context.
 */
package com.jaldeza.phone.net;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.cylatra.mesh.v1.Data;
import com.cylatra.mesh.v1.MeshPacket;
import com.cylatra.mesh.v1.PortNum;
import com.cylatra.mesh.v1.ToRadio;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class LoraUsbMeshSender {
    private static final String TAG = "LoraUsbMeshSender";
    private static final int BAUD_RATE = 115200;
    /**
     * All 32 bits set (int -1), used as the broadcast destination in the packet's To field.
     */
    private static final int TO_BROADCAST = 0xFFFFFFFF;
    private static final int CHANNEL = 0;
    private static final int HOP_LIMIT = 3;
    private static final int WRITE_TIMEOUT_MS = 3000;
    private static final byte[] WAKE_BYTES = new byte[]{
            (byte) 0x94, (byte) 0x94, (byte) 0x94, (byte) 0x94
    };

    /**
     * Held as the application context, so a sender kept by a long-lived object does not keep an
     * activity alive.
     */
    private final Context appContext;

    public LoraUsbMeshSender(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Every failure returns Result.fail with a short reason; exceptions thrown while opening or
     * writing are caught below and reported as "SimpleName: message".
     */
    public Result sendTextMessage(String payloadText) {
        if (payloadText == null || payloadText.isBlank()) {
            return Result.fail("empty payload");
        }

        UsbManager usbManager = appContext.getSystemService(UsbManager.class);
        if (usbManager == null) {
            return Result.fail("usb manager unavailable");
        }

        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (drivers == null || drivers.isEmpty()) {
            return Result.fail("no usb lora radio detected");
        }

        // Only the first driver is used, so with several radios attached the choice follows the
        // prober's list order.
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();
        if (device == null) {
            return Result.fail("usb device unavailable");
        }
        // Permission is only checked here, never requested; the caller must obtain it before
        // sending.
        if (!usbManager.hasPermission(device)) {
            return Result.fail("usb permission missing for " + device.getDeviceName());
        }

        UsbDeviceConnection connection = null;
        UsbSerialPort port = null;
        try {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                return Result.fail("open usb device failed");
            }
            List<UsbSerialPort> ports = driver.getPorts();
            if (ports == null || ports.isEmpty()) {
                return Result.fail("no serial port on usb device");
            }

            port = ports.get(0);
            port.open(connection);
            port.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // Failures setting DTR and RTS are ignored, so the send still proceeds.
            try {
                port.setDTR(true);
                port.setRTS(true);
            } catch (Exception ignored) {
            }
            // A failed wake write is only logged; the framed packet is still written afterwards.
            try {
                port.write(WAKE_BYTES, WRITE_TIMEOUT_MS);
            } catch (Exception wakeError) {
                Log.w(TAG, "Wake bytes write failed", wakeError);
            }

            byte[] payload = payloadText.getBytes(StandardCharsets.UTF_8);
            // The id is the low 32 bits of the millisecond clock, so it may be negative as an int;
            // Integer.toUnsignedString prints it as the unsigned value.
            int packetId = (int) (System.currentTimeMillis() & 0xFFFFFFFFL);
            MeshPacket packet = MeshPacket.newBuilder()
                    .setTo(TO_BROADCAST)
                    .setChannel(CHANNEL)
                    .setId(packetId)
                    .setHopLimit(HOP_LIMIT)
                    .setWantAck(false)
                    .setDecoded(Data.newBuilder()
                            .setPortnum(PortNum.TEXT_MESSAGE_APP)
                            .setPayload(ByteString.copyFrom(payload))
                            .build())
                    .build();
            byte[] toRadioBytes = ToRadio.newBuilder()
                    .setPacket(packet)
                    .build()
                    .toByteArray();
            // The serialized ToRadio bytes get the four-byte header; encode throws for oversized
            // input, and the outer catch reports that as a failure.
            byte[] frame = MeshSerialFraming.encode(toRadioBytes);
            port.write(frame, WRITE_TIMEOUT_MS);
            return Result.ok("usb mesh tx ok bytes=" + payload.length + " id=" + Integer.toUnsignedString(packetId));
        } catch (Exception ex) {
            Log.w(TAG, "sendTextMessage failed", ex);
            return Result.fail(ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            // The port closes before the connection it was opened on; close errors are swallowed
            // so they cannot replace the Result already chosen.
            if (port != null) {
                try {
                    port.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * ok is true only when the framed packet was written; message carries either the byte count
     * and packet id or the failure reason.
     */
    public record Result(boolean ok, String message) {
        public static Result ok(String message) {
            return new Result(true, message);
        }

        public static Result fail(String message) {
            return new Result(false, message);
        }
    }
}
