package com.jalleza.ssdptestr;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens TestScreen in its host, Robolectric, reports WiFi as the
 * phone would, and prints what the screen shows. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestScreen screen = AppHarness.start().get();
        AppHarness.connectWifi();
        for (int i = 0; i < 30; i++) {
            AppHarness.idle();
            Thread.sleep(100);
        }
        System.out.println("---- SSDP Testr log view ----\n" + AppHarness.log(screen));
        for (String name : new String[] {"Send", "Listen", "Stop", "Clear"}) {
            Button button = AppHarness.button(screen, name);
            System.out.println(name + ": " + (button.isEnabled() ? "enabled" : "disabled"));
        }
    }
}
