/*
 * Drives MindWaveService under Robolectric against the attached HeadsetStandIn or Robolectric's
 * Bluetooth shadows. It checks the state broadcasts the service sends through
 * LocalBroadcastManager and the state and session values it stores through PrefsHelper. Each test
 * registers the receiver before starting the service, then polls in real time while idling the
 * main looper. tearDown unregisters the receiver, destroys the service if a controller is still
 * held, and detaches the headset.
 */
package com.oblabex.affectlab.Services;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.oblabex.affectlab.host.HeadsetStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import utils.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class MindWaveServiceTest {
    /**
     * Every action the receiver listens for starts with this prefix, and heard keeps only what
     * follows it, so the running broadcast is stored as running.
     */
    private static final String PREFIX = "space.entropika.mindwavelive.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts of interest, by the end of their action, in order. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private HeadsetStandIn headset;
    private ServiceController<MindWaveService> controller;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Skipped when a test has already destroyed the service and set controller to null.
        if (controller != null)
            controller.destroy();
        if (headset != null)
            headset.detach();
    }

    private MindWaveService startService() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"connecting", "fetching", "running", "failed", "rawdata.abgdt"})
            filter.addAction(PREFIX + action);
        // Registered before the service is created, so the first connecting broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        controller = Robolectric.buildService(MindWaveService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** Lets the reader's real-time threads and the main looper run until done, for 15 s at most. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long waited = 0; !done.getAsBoolean(); waited += 50) {
            assertTrue("timed out", waited < 15000);
            Thread.sleep(50);
            // LocalBroadcastManager delivers asynchronous broadcasts through a handler on the main
            // looper, so idling the looper is what moves them into heard.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private String pref(String key) {
        return PrefsHelper.getString(app, key);
    }

    @Test
    public void headsetTakesTheStateFromConnectingToRunning() throws Exception {
        headset = HeadsetStandIn.attach();
        startService();
        // The wait needs a raw-data broadcast, so at least four entries exist for the subList
        // below. It also needs the stored state Running.
        runUntil(() -> heard.contains("rawdata.abgdt") && pref("state").equals("Running"));
        assertEquals(asList("connecting", "fetching", "running", "rawdata.abgdt"), heard.subList(0, 4));

        controller.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        controller = null;
        // The looper is not idled between destroy and this read, so the test expects onDestroy
        // itself to write Disconnected.
        assertEquals("Disconnected", pref("state"));
    }

    @Test
    public void dataTimeOutReconnectsToTheHeadset() throws Exception {
        headset = HeadsetStandIn.attach();
        MindWaveService service = startService();
        runUntil(() -> heard.contains("running"));
        // A silent headset sends no data, and the test expects the service to go back through
        // connecting. A second fetching marks the reconnect.
        headset.setSilent(true);
        runUntil(() -> Collections.frequency(heard, "fetching") == 2);
        headset.setSilent(false);
        // Raw data after the last fetching shows that the new connection delivers again.
        runUntil(() -> heard.lastIndexOf("rawdata.abgdt") > heard.lastIndexOf("fetching"));
        // Raw-data broadcasts repeat an unknown number of times, so they are dropped before the
        // order of states is compared.
        List<String> states = heard.stream().filter(a -> !a.startsWith("rawdata")).collect(Collectors.toList());
        assertEquals(asList("connecting", "fetching", "running", "connecting", "fetching", "running"), states);
        // The reconnect happens inside the same service instance, which never stops itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedConnectionStopsTheServiceAndCleansTheSession() throws Exception {
        // An enabled adapter with no bonded devices leaves the service nothing to connect to, and
        // the test expects that to end in failure.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        for (String key : new String[]{"content_analysis_data", "partial_data_content_analysis", "partial_data_array"})
            PrefsHelper.putString(app, key, "[{\"et\":40}]");
        MindWaveService service = startService();
        // The wait and the assertions below expect a cleared key to read as an empty string.
        runUntil(() -> shadowOf(service).isStoppedBySelf() && pref("partial_data_array").isEmpty());
        assertEquals("Failed", pref("state"));
        assertEquals("", pref("content_analysis_data") + pref("partial_data_content_analysis"));
        // The test does not fix the order of the failed broadcast relative to the stop. It only
        // requires that the broadcast arrives.
        runUntil(() -> heard.contains("failed"));
    }

    @Test
    public void noBluetoothShowsTheToastAndStops() {
        // With the adapter off, the started service must stop itself. After Bluetooth is reported
        // unsupported, a second instance that is only created, never started, must stop too. That
        // second check therefore has to run in onCreate.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MindWaveService off = startService();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MindWaveService absent = Robolectric.buildService(MindWaveService.class).create().get();
        assertTrue(shadowOf(off).isStoppedBySelf() && shadowOf(absent).isStoppedBySelf());
        // Two toasts, one per instance; only the latest text is checked.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please enable your Bluetooth and re-run this program !", ShadowToast.getTextOfLatestToast());
    }
}
