package com.jaldeza.phone.net;

import static com.jaldeza.phone.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.cylatra.mesh.v1.MeshPacket;
import com.cylatra.mesh.v1.PortNum;
import com.cylatra.mesh.v1.ToRadio;
import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.ClassificationResult;
import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoraTextFallbackSenderTest.DrainingUsbConnection.class)
public class LoraTextFallbackSenderTest {
    /**
     * Robolectric's connection closes its outgoing stream when an interface is released, so what
     * the app wrote is read from it just before.
     */
    @Implements(UsbDeviceConnection.class)
    public static class DrainingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow instances itself. It is never reset and
         * only the USB test reads it.
         */
        static final ByteArrayOutputStream WRITTEN = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            try {
                InputStream outgoing = getOutgoingDataStream();
                // available() counts only bytes already written, so the loop copies exactly what
                // the app sent without blocking.
                while (outgoing.available() > 0) {
                    WRITTEN.write(outgoing.read());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // The superclass closes the stream, so the drain has to happen first.
            return super.releaseInterface(usbInterface);
        }
    }

    /**
     * Holds "ok message" from the callback for await to poll.
     */
    private final AtomicReference<String> result = new AtomicReference<>();

    private static EventRecord event() {
        return EventRecord.create(1_700_000_000_000L, -12f, 1000L,
                ClassificationResult.of("vehicle_engine", 0.7f, true, "vehicle_engine=0.70"),
                new GeoFix(47.5, 8.25, null, 5f, false), null, Collections.emptyList());
    }

    private static void useEndpoint(String endpoint) {
        new AppConfigStore(RuntimeEnvironment.getApplication())
                .save(new AppConfig("raven-fox-42", "", "https://backend.example", endpoint, "", false, null, null));
    }

    private void send() {
        new LoraTextFallbackSender(RuntimeEnvironment.getApplication())
                .sendEventText(event(), "<event><point lat=\"47.5\" lon=\"8.25\"/></event>", (ok, message) -> result.set(ok + " " + message));
        await("the LoRa send", () -> result.get() != null);
    }

    @Test
    public void sendsTheMarkerTextAsAMeshFrameToTheUsbRadio() throws Exception {
        useEndpoint("usb://mesh");
        // A bulk OUT endpoint with 64-byte packets, attached to a single CDC data interface inside
        // one configuration.
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 100);
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice radio = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x239a, 0x8029, 0, 0, 0, "maker", "radio",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The true flag grants permission for the device, so the sender can open it without a
        // request.
        shadowOf(usb).addOrUpdateUsbDevice(radio, true);

        send();

        assertTrue(result.get(), result.get().startsWith("true usb mesh tx ok"));
        // The bytes read in order are a fixed 4-byte value, a fixed 2-byte value, then a 16-bit
        // big-endian length followed by that many bytes of ToRadio protobuf.
        DataInputStream wire = new DataInputStream(new ByteArrayInputStream(DrainingUsbConnection.WRITTEN.toByteArray()));
        assertEquals(0x94949494, wire.readInt());
        assertEquals(0x94C3, wire.readUnsignedShort());
        byte[] frame = new byte[wire.readUnsignedShort()];
        wire.readFully(frame);
        MeshPacket packet = ToRadio.parseFrom(frame).getPacket();
        // The packet must be addressed to 0xFFFFFFFF and carry its payload on the text message
        // port.
        assertEquals(0xFFFFFFFF, packet.getTo());
        assertEquals(PortNum.TEXT_MESSAGE_APP, packet.getDecoded().getPortnum());
        String text = packet.getDecoded().getPayload().toStringUtf8();
        // The text is pipe-separated: TMRK1, an event id beginning evt-<timestamp>-, the node id,
        // the timestamp, NOTE, latitude, longitude, an empty field, and a summary with the label
        // and dB.
        assertTrue(text, text.startsWith("TMRK1|evt-1700000000000-"));
        assertTrue(text, text.contains("|raven-fox-42|1700000000000|NOTE|47.500000|8.250000||SNDCAM vehicle_engine dB=-12|"));
    }

    @Test
    public void postsTheTextToAnHttpBridgeAndKeepsAnOutboxCopy() throws Exception {
        // The bridge is started by hand and shut down in finally, since its URL has to be saved
        // before send.
        MockWebServer bridge = new MockWebServer();
        bridge.enqueue(new MockResponse().setBody("{}"));
        bridge.start();
        try {
            useEndpoint(bridge.url("/lora").toString());
            send();

            // The success message reports the bridge's HTTP status.
            assertEquals("true lora bridge http 200", result.get());
            RecordedRequest request = bridge.takeRequest(10, TimeUnit.SECONDS);
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals("TMRK1", body.getString("mesh_format"));
            assertTrue(body.getString("mesh_text").startsWith("TMRK1|evt-"));
            // The human-readable text shows the class as label:confidence, here with two decimals.
            assertTrue(body.getString("text").contains("class=vehicle_engine:0.70"));
            Context app = RuntimeEnvironment.getApplication();
            // The post succeeded, yet one copy is still expected in lora_outbox.
            assertEquals(1, new File(app.getFilesDir(), "lora_outbox").listFiles().length);
        } finally {
            bridge.shutdown();
        }
    }
}
