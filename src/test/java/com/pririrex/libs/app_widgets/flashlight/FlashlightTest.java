/*
 * Robolectric tests of the flashlight widget. Each test runs against an Android helper that keeps
 * only this widget provider, with the camera-flash feature on and the switcher service already
 * created and bindable. Tests add a camera, place widgets, and start the switcher or the check
 * job. They then drive the main looper and due alarms to check the torch mode, the switcher's
 * stored on flag, the drawable on each widget, and when services stop themselves.
 */
package com.pririrex.libs.app_widgets.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.ImageView;

import com.pririrex.libs.Android;
import com.pririrex.libs.app_widgets.flashlight.jobs.CheckFlashlightJob;
import com.pririrex.libs.app_widgets.flashlight.receivers.FlashlightAppWidgetProvider;
import com.pririrex.libs.app_widgets.flashlight.services.AppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.flashlight.services.FlashlightSwitcherService;

import haibison.android.wls.IWakeLockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

    /**
     * Built per test instance, so each test starts with the other widget providers unregistered.
     */
    private final Android device = new Android(FlashlightAppWidgetProvider.class);
    private final CameraManager cameras = device.context.getSystemService(CameraManager.class);
    private FlashlightSwitcherService switcher;

    @Before
    public void setUp() {
        shadowOf(device.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Created before any test starts the switcher, so start() reuses this instance and binds
        // to it return its binder.
        switcher = device.bindable(FlashlightSwitcherService.class);
    }

    private void addCamera(boolean flash) {
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Every camera gets id "0", and each test adds at most one camera.
        shadowOf(cameras).addCamera("0", characteristics);
    }

    private void switchFlashlight() {
        device.start(FlashlightSwitcherService.IntentBuilder.newFlashlightSwitcher(device.context).build());
        // start runs the command; startServices then delivers queued broadcasts and starts any
        // services those sent.
        device.startServices();
    }

    private boolean flashOn() throws Exception {
        // Reads the switcher's flag through its binder, the same interface a bound client would
        // use.
        return IWakeLockService.Stub.asInterface(switcher.onBind(new Intent()))
                .getBooleanValue(FlashlightSwitcherService.ID_FLASH_ON);
    }

    private ImageView image(int appWidgetId) {
        return device.widgets.getViewFor(appWidgetId).findViewById(R.id.nw__flashlight_appwidget__image);
    }

    private int drawn(int appWidgetId) {
        return shadowOf(image(appWidgetId).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placedWidgetIsDrawnOffWithATapThatSwitches() {
        addCamera(true);
        final int appWidgetId = device.placeWidget(FlashlightAppWidgetProvider.class, R.layout.nw__flashlight_appwidget);
        // The update broadcast scheduled the updater; firing the due alarms runs it and draws the
        // widget.
        device.fireDueAlarms();

        assertEquals(R.drawable.nw__flashlight_appwidget__flash_off, drawn(appWidgetId));
        assertEquals(View.VISIBLE, image(appWidgetId).getVisibility());
        assertEquals(View.GONE, device.widgets.getViewFor(appWidgetId)
                .findViewById(R.id.nw__flashlight_appwidget__progress_bar).getVisibility());
        // The update job is finished once the widgets are drawn.
        assertTrue(shadowOf(device.<AppWidgetsUpdaterService>running(new Intent(device.context, AppWidgetsUpdaterService.class))).isStoppedBySelf());

        image(appWidgetId).performClick();
        // The click only sends the service intent, and nothing starts until startServices runs, so
        // the next started service is the switch request.
        final Intent sent = shadowOf(device.context).getNextStartedService();
        assertEquals(FlashlightSwitcherService.ACTION_SWITCH_FLASHLIGHT, sent.getAction());
        assertEquals(FlashlightSwitcherService.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void switchTurnsTheTorchOnThenOffAndRedrawsTheWidgets() throws Exception {
        addCamera(true);
        final int appWidgetId = device.placeWidget(FlashlightAppWidgetProvider.class, R.layout.nw__flashlight_appwidget);

        switchFlashlight();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(flashOn());
        device.fireDueAlarms();
        assertEquals(R.drawable.nw__flashlight_appwidget__flash_on, drawn(appWidgetId));
        // Five seconds later the switcher, with the torch on, has not stopped itself.
        device.advance(Duration.ofSeconds(5));
        assertFalse(shadowOf(switcher).isStoppedBySelf());

        switchFlashlight();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(flashOn());
        device.fireDueAlarms();
        assertEquals(R.drawable.nw__flashlight_appwidget__flash_off, drawn(appWidgetId));
        // After switching off, the same five seconds are enough for it to stop itself.
        device.advance(Duration.ofSeconds(5));
        assertTrue(shadowOf(switcher).isStoppedBySelf());
    }

    @Test
    public void cameraWithoutFlashLeavesTheTorchOff() throws Exception {
        addCamera(false);
        switchFlashlight();
        assertFalse(flashOn());
    }

    @Test
    public void screenOffStopsTheServiceWhichTurnsTheLightOff() throws Exception {
        addCamera(true);
        switchFlashlight();
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        device.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        device.idle();
        assertTrue(shadowOf(switcher).isStoppedBySelf());
        // The test calls onDestroy itself after stopSelf; that teardown is what turns the torch
        // off.
        switcher.onDestroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void checkJobRefreshesThePlacedWidgets() throws Exception {
        addCamera(true);
        device.placeWidget(FlashlightAppWidgetProvider.class, R.layout.nw__flashlight_appwidget);
        device.fireDueAlarms();
        // Cleared so that the wait below only sees broadcasts sent after the first update.
        shadowOf(device.context).clearBroadcastIntents();

        // Thirty seconds on, the check job's alarm is due. await keeps idling the main looper
        // until an update broadcast aimed at this provider appears, or fails after 10 s.
        device.advance(Duration.ofSeconds(30));
        device.fireDueAlarms();
        device.await(() -> shadowOf(device.context).getBroadcastIntents().stream().anyMatch(intent ->
                new ComponentName(device.context, FlashlightAppWidgetProvider.class).equals(intent.getComponent())));
    }

    @Test
    public void checkJobWithNoWidgetPlacedStopsBothOfItsJobs() throws Exception {
        CheckFlashlightJob.schedule(device.context, FlashlightAppWidgetProvider.class, new int[0]);
        CheckFlashlightJob.startNow(device.context, FlashlightAppWidgetProvider.class, new int[0]);
        // schedule and startNow each add one alarm, so two are pending.
        assertEquals(2, device.alarms.getScheduledAlarms().size());

        // The recurring job runs while the one-shot job is still pending.
        device.advance(Duration.ofSeconds(30));
        // Only alarms with a repeat interval are fired, leaving the one-shot alarm due but
        // unfired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : device.alarms.getScheduledAlarms())
            if (alarm.getIntervalMs() > 0)
                device.alarms.fireAlarm(alarm);
        device.startServices();
        // With no widget ids, the recurring run cancels its own job and the pending one-shot job,
        // so the test passes once no alarm is left scheduled.
        device.await(() -> device.alarms.getScheduledAlarms().isEmpty());
    }
}
