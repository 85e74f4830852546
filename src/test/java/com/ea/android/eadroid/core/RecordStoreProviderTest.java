/*
 * Checks the record store backing: records written during one activity's life are read back after
 * that activity is destroyed and a new one launched, and misuse raises specific exceptions. Stores
 * are opened by name with a create flag, and the ids returned by addRecord are used for read, set
 * and delete.
 */
package com.ea.android.eadroid.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ea.product.tlol.EaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import unnamed.InvalidRecordException;
import unnamed.RecordStore;
import unnamed.RecordStoreException;
import unnamed.RecordStoreFullException;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreProviderTest {

    @Test
    public void recordsAreKeptAcrossARestart() throws Exception {
        ActivityController<EaActivity> first = Robolectric.buildActivity(EaActivity.class).setup();
        RecordStore store = RecordStore.open("modeldb#1", true);
        int root = store.addRecord(new byte[8], 0, 8);
        int file = store.addRecord("hello".getBytes("UTF-8"), 0, 5);
        // The range starting at offset 1 with length 4 is {8, 7, 6, 5}; the read below shows it
        // replaces the whole 8-byte record, not just its first bytes.
        store.setRecord(root, new byte[] {9, 8, 7, 6, 5, 4, 3, 2, 1}, 1, 4);
        store.close();
        // The full pause, stop and destroy teardown comes before a fresh launch, so the reads
        // below happen in a new activity.
        first.pause().stop().destroy();

        Robolectric.buildActivity(EaActivity.class).setup();
        RecordStore again = RecordStore.open("modeldb#1", false);
        // The first record added to a new store is expected to get id 1.
        assertEquals(1, root);
        assertArrayEquals(new byte[] {8, 7, 6, 5}, again.readRecord(root));
        assertArrayEquals("hello".getBytes("UTF-8"), again.readRecord(file));
        assertArrayEquals(new String[] {"modeldb#1"}, RecordStore.listNames());
    }

    @Test
    public void missingStoresAndRecordsAndOpenStoresAreRefused() throws Exception {
        Robolectric.buildActivity(EaActivity.class).setup();
        try {
            // Opening a store that does not exist, with create off, is expected to throw
            // InvalidRecordException.
            RecordStore.open("none", false);
            fail();
        } catch (InvalidRecordException expected) {
        }
        RecordStore store = RecordStore.open("s", true);
        // A null record of length zero is accepted and reads back as null rather than an empty
        // array.
        int id = store.addRecord(null, 0, 0);
        assertNull(store.readRecord(id));
        store.deleteRecord(id);
        try {
            // Reading a deleted id is expected to throw RecordStoreFullException.
            store.readRecord(id);
            fail();
        } catch (RecordStoreFullException expected) {
        }
        try {
            // Deleting a store that is still open is refused; the same delete succeeds once the
            // store is closed.
            RecordStore.delete("s");
            fail();
        } catch (RecordStoreException expected) {
        }
        store.close();
        RecordStore.delete("s");
        // the game's own stores may stand beside it
        String[] names = RecordStore.listNames();
        // listNames may return null when no store is left, so the check accepts either null or a
        // list without "s".
        assertFalse(names != null && java.util.Arrays.asList(names).contains("s"));
    }
}
