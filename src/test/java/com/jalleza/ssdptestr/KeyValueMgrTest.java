/*
 * Pins the rules of KeyValueMgr's per-key value lists under Robolectric: newest-first order, a cap
 * on entries, reading back through a new instance, favourite values that are never the current
 * value, and delete by index. Each test resets the app and registers an activity with AndroidUtils
 * before it builds a store named "rules" with 3 as its second argument. The first test shows that
 * 3 acts as the cap.
 */
package com.jalleza.ssdptestr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of the store behind every setting. */
@RunWith(RobolectricTestRunner.class)
public class KeyValueMgrTest {

    private KeyValueMgr store;

    @Before
    public void openStore() throws Exception {
        // The reset and the activity come before the store is built, so every test starts from an
        // empty store. The favourite test's first assert relies on that.
        AppHarness.freshApp();
        AndroidUtils.getInstance().setActivity(Robolectric.buildActivity(Activity.class).create().get());
        store = new KeyValueMgr("rules", 3);
    }

    /**
     * Checks the count as well as each position from index 0, so an extra or a duplicated entry
     * fails.
     */
    private void assertValues(String... values) {
        assertEquals(values.length, store.getNumberOfValues("K"));
        for (int i = 0; i < values.length; i++) assertEquals(values[i], store.getValueForKeyAtIndex("K", i));
    }

    @Test
    public void anExistingValueMovesToTheFrontOnceAndTheOldestGoPastTheCap() {
        store.setValueForKey("K", "a", 0, false);
        store.setValueForKey("K", "b", 0, false);
        // "a" already exists, so setting it again with true moves it to the front without adding a
        // copy: b,a becomes a,b.
        store.setValueForKey("K", "a", 1, true);
        assertValues("a", "b");
        store.setValueForKey("K", "c", 0, false);
        // A fourth value passes the cap of 3, so "b", the oldest, drops: d,c,a,b is cut to d,c,a.
        store.setValueForKey("K", "d", 0, false);
        assertValues("d", "c", "a");
        assertFalse(store.valueExists("K", "b"));
        // A second instance with the same name must read back the same order.
        store = new KeyValueMgr("rules", 3);    // as the next start finds them
        assertValues("d", "c", "a");
    }

    @Test
    public void valuesWithNegativeFavouriteValuesAreNeverTheCurrentValue() {
        assertNull(store.getMostRecentValueForKey("K"));
        // A negative favourite value stores the entry but never makes it current, so the current
        // value stays null.
        store.setValueForKey("K", "preset", -1, false);
        assertNull(store.getMostRecentValueForKey("K"));
        store.setValueForKey("K", "used", 0, false);
        // After "used" (0), adding "preset2" (-2) still leaves "used" as the current value.
        store.setValueForKey("K", "preset2", -2, false);
        assertEquals("used", store.getMostRecentValueForKey("K"));
        // Setting the existing "preset" again with 1 and true makes it current and moves it to the
        // front.
        store.setValueForKey("K", "preset", 1, true);
        assertEquals("preset", store.getMostRecentValueForKey("K"));
        assertValues("preset", "preset2", "used");
    }

    @Test
    public void deleteRemovesOnlyAnEntryThatIsThere() {
        store.setValueForKey("K", "a", 0, false);
        store.setValueForKey("K", "b", 0, false);
        // Index 2 is past the two entries and "other" has no entries, so both return false and
        // change nothing.
        assertFalse(store.delValueForKeyAtIndex("K", 2));
        assertFalse(store.delValueForKeyAtIndex("other", 0));
        // Index 0 is the newest entry, "b", so only "a" is left and index 1 now gives null.
        assertTrue(store.delValueForKeyAtIndex("K", 0));
        assertValues("a");
        assertNull(store.getValueForKeyAtIndex("K", 1));
    }
}
