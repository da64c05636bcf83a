package com.jalleza.ssdptestr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Plays the host's part for the tests and the start: a fresh app, WiFi, views and an SSDP peer. */
class AppHarness {

    static final String README_COMMAND = "run the tests with the README's test command, inside its"
            + " loopback-only network namespace";

    /** Closes the old SSDP socket and forgets every singleton, as a fresh start of the app. */
    static void freshApp() throws Exception {
        if (SSDPMgr.instance != null) {
            MulticastSocket socket = (MulticastSocket) field(SSDPMgr.class, "socket").get(SSDPMgr.instance);
            if (socket != null) socket.close();
        }
        for (Class<?> c : new Class<?>[] {DataModelMgr.class, TestScreenCache.class, SSDPMgr.class,
                NetworkMgr.class}) field(c, "instance").set(null, null);
        field(FileLogger.class, "mgr").set(null, null);
        AndroidUtils.singleInstance = null;
        ValueListAdapter.dataDelegate = null;
        SettingsAdapter.lastExpandedGroup = -1;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static ActivityController<TestScreen> start() throws Exception {
        freshApp();
        return Robolectric.buildActivity(TestScreen.class).setup();
    }

    /** SSDP goes only to loopback: fails unless lo is the only interface that is up. */
    static void requireLoopbackOnly() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) fail(ni.getName() + " is up: " + README_COMMAND);
        }
    }

    /** Reports WiFi "TestNet" on 127.0.0.1 and sends the connectivity broadcast. */
    static void connectWifi() throws Exception {
        requireLoopbackOnly();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("TestNet");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((android.widget.TextView) view).getText().toString())))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Button button(Activity activity, String text) {
        return find(activity, Button.class, text);
    }

    static String log(Activity activity) {
        return find(activity, LogView.class, null).getText().toString();
    }

    /** A peer on this machine: hears the group on its own socket and sends from another. */
    static class Peer implements AutoCloseable {
        final MulticastSocket group;
        final DatagramSocket sender;

        Peer() throws Exception {
            requireLoopbackOnly();
            InetAddress address = InetAddress.getByName("239.255.255.250");
            group = new MulticastSocket(new java.net.InetSocketAddress(address, 1900));
            group.joinGroup(address);
            group.setSoTimeout(200);
            sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            sender.setSoTimeout(200);
        }

        /** The next datagram that socket, group or sender, hears, or null after the timeout. */
        DatagramPacket receive(DatagramSocket socket) {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            try {
                socket.receive(packet);
                return packet;
            } catch (Exception e) {
                return null;
            }
        }

        void send(String text, String address, int port) throws Exception {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            sender.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
        }

        @Override
        public void close() {
            group.close();
            sender.close();
        }
    }

    static String text(DatagramPacket packet) {
        return new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
    }
}
