/*
 * Drives the settings list and the value editor under Robolectric, and checks what reaches
 * DataModelMgr. The settings tests open SettingsScreen from TestScreen's menu. They build rows
 * through the SettingsView's adapter, toggle switch rows, and tap text rows that start a
 * ValueScreen, where values are typed and confirmed or picked from a stored list. A last test
 * checks ValueTypeCache's validation of integer and text settings directly.
 */
package com.jalleza.ssdptestr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: the settings list and the value editor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Set by openSettings. row, edit and value only work after it has run.
     */
    private SettingsScreen settings;
    private SettingsAdapter adapter;

    private void openSettings() throws Exception {
        TestScreen screen = AppHarness.start().get();
        // Robolectric records the started activity instead of launching it, so the screen is built
        // from the captured intent.
        shadowOf(screen).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsScreen.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsScreen.class, intent).setup().get();
        // Rows come from the list adapter held by the settings screen's SettingsView.
        adapter = AppHarness.find(settings, SettingsView.class, null).listAdapter;
        while (shadowOf(settings).getNextStartedActivity() != null) continue;  // the permission requests
    }

    /** The row the list shows for a child, as it builds it. */
    private View row(int group, int child) {
        // Passing null as the reused view and parent builds a fresh row, so it shows the model's
        // current values.
        return adapter.getChildView(group, child, false, null, null);
    }

    /** Taps a text row and opens the ValueScreen it starts, or gives null when none starts. */
    private ValueScreen edit(int group, int child) {
        // A row that starts nothing gives null, and the filter-address test relies on that.
        row(group, child).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(ValueScreen.class, intent).setup().get();
    }

    private static void enter(ValueScreen editor, String value) {
        EditText field = AppHarness.find(editor, EditText.class, null);
        field.setText(value);
        // The done action submits the text as the keyboard's done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The value text of a text row: its second line. */
    private static String value(View row) {
        // Depends on the row layout: the first child is a group whose second child is the value
        // text.
        return ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void settingsShowGroupsSwitchesStoreAtOnceAndUpReturns() throws Exception {
        openSettings();
        // Group order fixes the group indexes used below: 0 Packet data, 1 Reply/Send, 2 Reply
        // filter.
        String[] groups = {"Packet data", "Reply/Send", "Reply filter", "Display", "Logging"};
        assertEquals(groups.length, adapter.getGroupCount());
        for (int i = 0; i < groups.length; i++) {
            assertTrue(AppHarness.find(adapter.getGroupView(i, false, null, null), TextView.class, groups[i]) != null);
        }
        DataModelMgr model = DataModelMgr.getInstance();
        // Toggling child 3 of Reply/Send turns send-byebye off. The switch stores at once, with no
        // save step.
        AppHarness.find(row(1, 3), Switch.class, null).toggle();
        assertFalse(model.getBooleanValue(DataModelMgr.E_DT_SEND_BYEBYE));

        assertNull(edit(2, 1));      // the filter address follows the Reply filter switch
        AppHarness.find(row(2, 0), Switch.class, null).toggle();
        assertTrue(model.getBooleanValue(DataModelMgr.E_DT_REPLY_FILTER));
        // After the filter switch is on, the same row opens an editor with its own title.
        assertEquals("Enter the filter source IP address", edit(2, 1).getSupportActionBar().getTitle());

        // Up: the host navigates to the parent that the manifest names.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(TestScreen.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void valueEditorStoresValidValuesChoosesAndDeletesStoredOnes() throws Exception {
        openSettings();
        DataModelMgr model = DataModelMgr.getInstance();
        // Child 3 of Packet data is the max wait time. It opens with the stored 5, a number
        // keyboard and the settings screen as its parent.
        ValueScreen editor = edit(0, 3);
        assertEquals("Enter the max wait time (0 to 600 s)", editor.getSupportActionBar().getTitle());
        EditText field = AppHarness.find(editor, EditText.class, null);
        assertEquals("5", field.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        assertEquals(SettingsScreen.class.getName(), editor.getSupportParentActivityIntent().getComponent().getClassName());
        // A valid value closes the editor, and the rebuilt row shows it.
        enter(editor, "12");
        assertTrue(editor.isFinishing());
        assertEquals("12", value(row(0, 3)));

        editor = edit(0, 3);
        // An out-of-range and a non-numeric value each show "Invalid value", two toasts in all.
        // The editor stays open and the stored 12 is unchanged.
        enter(editor, "700");
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        enter(editor, "abc");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(editor.isFinishing());
        assertEquals("12", model.getStringValue(DataModelMgr.E_DT_MAX_WAIT_TIME));

        int uri = AppHarness.find(edit(0, 2), EditText.class, null).getInputType();
        // The mask is needed because the input type also carries class bits beside the URI
        // variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_URI, uri & InputType.TYPE_MASK_VARIATION);

        // The service type editor lists the stored values. Tapping one stores it and closes the
        // editor.
        editor = edit(0, 1);
        ListView list = AppHarness.find(editor, ListView.class, null);
        assertEquals("upnp:rootdevice", list.getAdapter().getItem(2));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(editor.isFinishing());
        assertEquals("upnp:rootdevice", model.getStringValue(DataModelMgr.E_DT_SERVICE_TYPE));

        editor = edit(0, 1);
        list = AppHarness.find(editor, ListView.class, null);
        // The first menu item switches delete mode: its title goes from Edit to Exit, and rows
        // gain a delete image.
        MenuItem editItem = shadowOf(editor).getOptionsMenu().getItem(0);
        assertEquals("Edit", editItem.getTitle());
        assertNull(AppHarness.find(list.getAdapter().getView(0, null, list), ImageView.class, null));
        editor.onOptionsItemSelected(editItem);
        assertEquals("Exit", editItem.getTitle());
        Object deleted = list.getAdapter().getItem(0);
        // Deleting row 0 leaves 3 of the 4 entries, none equal to the deleted one, and the editor
        // stays open.
        AppHarness.find(list.getAdapter().getView(0, null, list), ImageView.class, null).performClick();
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) assertFalse(deleted.equals(list.getAdapter().getItem(i)));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void integerSettingsTakeOnlyNumbersWithinTheirRange() throws Exception {
        AppHarness.start();
        ValueTypeCache types = DataModelMgr.getInstance().getValueTypeCache();
        // Pairs of setting and maximum. Each range starts at 0 and is checked at both ends and one
        // past each.
        int[][] ranges = {{DataModelMgr.E_DT_MAX_WAIT_TIME, 600}, {DataModelMgr.E_DT_MAX_AGE, 86400},
                {DataModelMgr.E_DT_NUM_SEARCH_PKT, 10}, {DataModelMgr.E_DT_MAX_LINES, 1000},
                {DataModelMgr.E_DT_LOG_FILE_KEEP_PERIOD, 365}};
        for (int[] range : ranges) {
            ValueTypeCache.ValueType type = types.getValueType(range[0]);
            assertTrue(type.isValid("0") && type.isValid(Integer.toString(range[1])));
            assertFalse(type.isValid("-1") || type.isValid(Integer.toString(range[1] + 1)));
        }
        ValueTypeCache.ValueType maxWait = types.getValueType(DataModelMgr.E_DT_MAX_WAIT_TIME);
        // Only plain decimal digits pass: empty text, letters, a fraction, a leading space, hex
        // and null all fail.
        for (String notANumber : new String[] {"", "abc", "1.5", " 5", "0x10", null}) {
            assertFalse(notANumber, maxWait.isValid(notANumber));
        }
        assertTrue(types.getValueType(DataModelMgr.E_DT_SERVICE_NAME).isValid("any text"));
        // Switch settings have no value type.
        assertNull(types.getValueType(DataModelMgr.E_DT_LOG_DATA));   // switches have no editor
    }
}
