package com.jalleza.ssdptestr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 1, 13 and 14: start, persistence, exit. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    private static KeyValueMgr store() {
        return new KeyValueMgr("SSDPTestr", DataModelMgr.E_MAX_NR_OF_SINGLE_KEY_VALUES);
    }

    @Test
    public void startShowsWelcomeButtonsMenuAndStoresDefaults() throws Exception {
        TestScreen screen = AppHarness.start().get();

        String log = AppHarness.log(screen);
        assertTrue(log, log.startsWith("Welcome to SSDP Testr from Example Apps."));
        assertFalse(AppHarness.button(screen, "Send").isEnabled());
        assertFalse(AppHarness.button(screen, "Listen").isEnabled());
        assertFalse(AppHarness.button(screen, "Stop").isEnabled());
        assertTrue(AppHarness.button(screen, "Clear").isEnabled());
        View spinner = screen.getSupportActionBar().getCustomView();
        assertTrue(spinner instanceof ProgressBar);
        assertEquals(View.GONE, spinner.getVisibility());
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertEquals("Settings", menu.findItem(R.id.settings).getTitle().toString());
        assertEquals("Exit", menu.findItem(R.id.exit).getTitle().toString());

        KeyValueMgr store = store();
        assertEquals("5", store.getMostRecentValueForKey("MXWT"));
        assertEquals("YES", store.getMostRecentValueForKey("LODA"));
        assertEquals(4, store.getNumberOfValues("SVTY"));
        assertEquals("urn:schemas-upnp-org:device:MediaServer:1", store.getValueForKeyAtIndex("SVTY", 0));
        assertEquals("ssdp:all", store.getValueForKeyAtIndex("SVTY", 3));
        assertEquals("ssdp:all", store.getMostRecentValueForKey("SVTY"));
    }

    @Test
    public void settingsAndUsedValuesSurviveRestart() throws Exception {
        ActivityController<TestScreen> app = AppHarness.start();
        DataModelMgr.getInstance().setStringValue(DataModelMgr.E_DT_MAX_WAIT_TIME, "12");
        DataModelMgr.getInstance().setBooleanValue(DataModelMgr.E_DT_LOG_DATA, false);
        app.pause().stop().destroy();

        AppHarness.start();
        DataModelMgr model = DataModelMgr.getInstance();
        assertEquals("12", model.getStringValue(DataModelMgr.E_DT_MAX_WAIT_TIME));
        assertFalse(model.getBooleanValue(DataModelMgr.E_DT_LOG_DATA));
        assertEquals(2, model.getNumberOfValues(DataModelMgr.E_DT_MAX_WAIT_TIME));
        assertEquals("5", model.getValueAtIndex(DataModelMgr.E_DT_MAX_WAIT_TIME, 1));
    }

    private static boolean listensForNetworkChanges() {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) return true;
        }
        return false;
    }

    @Test
    public void exitStopsListeningUnregistersSavesAndCloses() throws Exception {
        TestScreen screen = AppHarness.start().get();
        AppHarness.connectWifi();
        AppHarness.button(screen, "Listen").performClick();
        assertTrue(SSDPMgr.getInstance(null, null).listen);
        assertTrue(listensForNetworkChanges());
        DataModelMgr.getInstance().setStringValue(DataModelMgr.E_DT_MAX_AGE, "600");

        shadowOf(screen).clickMenuItem(R.id.exit);

        assertFalse(SSDPMgr.getInstance(null, null).listen);
        assertFalse(listensForNetworkChanges());
        assertEquals("600", store().getMostRecentValueForKey("MXAG"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void homeKeyExitsAndBackClosesOnlyTheCurrentScreen() throws Exception {
        TestScreen screen = AppHarness.start().get();
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        assertFalse(screen.isFinishing());
        assertTrue(listensForNetworkChanges());

        screen.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(screen.isFinishing());
        assertFalse(listensForNetworkChanges());
    }
}
