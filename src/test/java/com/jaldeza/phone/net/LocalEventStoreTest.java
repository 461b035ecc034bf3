/*
 * Tests LocalEventStore's on-disk queue under files/events, which holds one directory per event
 * id. persist stores an event and back-dates its directory so that the age order is known.
 * listPendingUploads is expected to return the oldest first, and markUploaded and markFailed
 * decide which events still count as pending. The pending cap of 180 is checked by persisting 183
 * events.
 */
package com.jaldeza.phone.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldeza.phone.model.ClassificationResult;
import com.jaldeza.phone.model.EventRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LocalEventStoreTest {
    private final LocalEventStore store = new LocalEventStore(RuntimeEnvironment.getApplication());
    private final File events = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events");

    /** Stores an event and dates it i minutes after a day ago, so the order by age is known. */
    private String persist(int i) {
        EventRecord record = EventRecord.create(1_000L * i, -20f, 1000L,
                ClassificationResult.of("machinery", 0.5f, true, ""), null, null, Collections.emptyList());
        store.persist(record, "<event/>", "{\"event_id\":\"" + record.eventId() + "\"}");
        File dir = new File(events, record.eventId());
        // i = 0 dates the directory 24 hours ago and i = 1 dates it 23h59m ago. setLastModified
        // returns false when it fails, which would end the test here.
        assertTrue(dir.setLastModified(System.currentTimeMillis() - 86_400_000L + 60_000L * i));
        return record.eventId();
    }

    private List<String> pendingIds() {
        // The limit of 1000 is above any count here, so the list is complete.
        return store.listPendingUploads(1000).stream().map(LocalEventStore.PendingUpload::eventId).collect(Collectors.toList());
    }

    @Test
    public void onlyEventsNotUploadedAreListedAsPendingOldestFirst() {
        String uploaded = persist(0);
        String failed = persist(1);
        String fresh = persist(2);
        store.markUploaded(uploaded, "UPLOADED session_id=s1");
        // A failed event stays pending, while an uploaded one leaves the list.
        store.markFailed(failed, null);

        assertEquals(List.of(failed, fresh), pendingIds());
        assertEquals(1, store.listPendingUploads(1).size());
    }

    @Test
    public void pruningDropsTheOldestPendingPastTheCap() throws Exception {
        List<String> ids = new ArrayList<>();
        // 183 events against a cap of 180, so the three oldest (i = 0, 1, 2) should leave the
        // pending list.
        for (int i = 0; i < 183; i++) {
            ids.add(persist(i));
        }

        List<String> pending = pendingIds();
        assertEquals(180, pending.size());
        assertFalse(pending.contains(ids.get(0)));
        assertTrue(pending.contains(ids.get(3)));
        // A dropped event's status file starts with "DROPPED_QUEUE ".
        String dropped = Files.readString(new File(events, ids.get(2) + "/upload.status").toPath());
        assertTrue(dropped, dropped.startsWith("DROPPED_QUEUE "));
        // Dropping keeps the event's own files on disk.
        assertTrue(new File(events, ids.get(0) + "/event.json").exists());
    }
}
