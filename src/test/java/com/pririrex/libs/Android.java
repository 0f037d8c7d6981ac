package com.pririrex.libs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does for the tests: places widgets, fires due alarms, starts and binds services.
 */
public class Android {

    public final Application context = RuntimeEnvironment.getApplication();
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    public final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private int mStartId;

    /**
     * Robolectric hands an explicit broadcast to each receiver of its action too, where Android hands it
     * to its component alone, so the other widget providers are left out.
     */
    public Android(Class<? extends AppWidgetProvider> provider) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers())
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider && !provider.isInstance(wrapper.broadcastReceiver))
                context.unregisterReceiver(wrapper.broadcastReceiver);
        // Nor does Android tell a connection that it is disconnected when it unbinds.
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Places a widget of the provider, which gets the update broadcast.
     */
    public int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        final int appWidgetId = widgets.createWidget(provider, layout);
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        info.initialLayout = layout;
        widgets.putWidgetInfo(appWidgetId, info);
        return appWidgetId;
    }

    /**
     * Creates the service, as a bind with BIND_AUTO_CREATE would, and answers binds to it with its binder.
     */
    public <T extends Service> T bindable(Class<T> service) {
        final Intent intent = new Intent(context, service);
        final T created = running(intent);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                created.onBind(intent));
        return created;
    }

    public void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Fires the alarms that are due and starts the services they send.
     */
    public void fireDueAlarms() {
        idle();
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
            if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime())
                alarms.fireAlarm(alarm);
        startServices();
    }

    /**
     * Runs the main thread's work, delivering broadcasts, then starts the services that were sent.
     */
    public void startServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null)
            start(intent);
        idle();
    }

    public <T extends Service> T start(Intent intent) {
        final T service = running(intent);
        ((ServiceController<?>) mRunning.get(intent.getComponent().getClassName()))
                .withIntent(intent).startCommand(0, ++mStartId);
        return service;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread's work until the condition holds, for at most 10 s.
     */
    public void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * The running service that the intent names, created first if it is not running.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T running(Intent intent) {
        final String name = intent.getComponent().getClassName();
        if (!mRunning.containsKey(name)) {
            try {
                mRunning.put(name, Robolectric.buildService((Class<T>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return (T) mRunning.get(name).get();
    }
}
