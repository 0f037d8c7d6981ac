/*
 * Tests the weather widget's updater job, its list-click service and its settings screen under
 * Robolectric. setUp starts a local HTTP server over the /openweathermap test resources and points
 * the library's OpenWeatherMap base URI property at it. tearDown stops the server and clears the
 * property. In a run, startNow sets an alarm, and runDueJob fires it and waits for the job to stop
 * itself. The tests then read stored weather rows, sent widget updates and any retry alarm left
 * pending. The expected retry delays match the linear backoff in the stub GooglePlayDriver.
 */
package com.pririrex.libs.app_widgets.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pririrex.libs.Android;
import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.jobs.WeatherUpdaterJob;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.services.WidgetsActionService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.sun.net.httpserver.HttpServer;

import haibison.android.simpleprovider.SimpleContract;

import openweathermap.OpenWeatherMapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * The weather widget's provider is the caller's; this one stands for it.
     */
    public static class WeatherAppWidgetProvider extends AppWidgetProvider {
    }

    /**
     * City ids used both as widget settings and as the names of the fixture files that file()
     * reads.
     */
    private static final long LONDON = 2643743;
    private static final long PARIS = 2988507;

    private final Android device = new Android(WeatherAppWidgetProvider.class);
    private Path folder;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The resource folder holds one subfolder per API call, each with a JSON file per city id,
        // as file() resolves them.
        folder = Paths.get(getClass().getResource("/openweathermap").toURI());
        server = OpenWeatherMapServer.start(folder, 0);
        // The port is read back from the running server, so the base URI matches whichever port it
        // bound.
        System.setProperty(LibSettings.OpenWeatherMap.PROPERTY_BASE_URI,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(LibSettings.OpenWeatherMap.PROPERTY_BASE_URI);
    }

    /**
     * Places a widget with a stock list-item layout and stores its city id before any job runs, so
     * a run finds the city for that widget.
     */
    private int placeWidget(long cityId) {
        final int appWidgetId = device.placeWidget(WeatherAppWidgetProvider.class, android.R.layout.simple_list_item_1);
        LibSettings.AppWidgets.setCityId(device.context, appWidgetId, cityId);
        return appWidgetId;
    }

    /**
     * Fires the due job and waits until it finishes.
     */
    private void runDueJob() throws Exception {
        final WeatherUpdaterJob job = device.running(new Intent(device.context, WeatherUpdaterJob.class));
        // Records the stop id before firing, so the wait ends only once this run has called
        // stopSelf. The stub JobService calls stopSelf in jobFinished, or when onStartJob returns
        // false.
        final int finished = shadowOf(job).getStopSelfId();
        device.fireDueAlarms();
        device.await(() -> shadowOf(job).getStopSelfId() != finished);
    }

    /**
     * Reads one column of a city's stored weather row through its item URI, or null when no row
     * exists yet.
     */
    private String stored(long cityId, String column) {
        try (Cursor cursor = device.context.getContentResolver().query(SimpleContract.getContentItemUri(device.context,
                WeatherProvider.class, WeatherProvider.Weather.class, cityId), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    private String file(String call, long cityId) throws Exception {
        return new String(Files.readAllBytes(folder.resolve(call).resolve(cityId + ".json")), "UTF-8");
    }

    /**
     * The retry alarm's due time after now, null when none is pending.
     */
    private Long retryIn() {
        // Looks only at the first scheduled alarm, so callers use it where at most one alarm is
        // expected.
        return device.alarms.getScheduledAlarms().isEmpty() ? null
                : device.alarms.getScheduledAlarms().get(0).getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    @Test
    public void runStoresEachWidgetCitysWeatherAndForecastThenRefreshesTheWidgets() throws Exception {
        final int[] appWidgetIds = {placeWidget(LONDON), placeWidget(PARIS)};
        WeatherUpdaterJob.startNow(device.context, WeatherAppWidgetProvider.class, appWidgetIds);
        runDueJob();

        for (long cityId : new long[]{LONDON, PARIS}) {
            // Each stored column must equal the raw fixture text served for that call and city.
            assertEquals(file("weather", cityId), stored(cityId, "weather_of_day"));
            assertEquals(file("forecast", cityId), stored(cityId, "five_day_forecast"));
        }
        final Intent update = shadowOf(device.context).getBroadcastIntents().get(0);
        assertEquals(new ComponentName(device.context, WeatherAppWidgetProvider.class), update.getComponent());
        assertArrayEquals(appWidgetIds, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertNull(retryIn());
    }

    @Test
    public void runWithinTenMinutesOfTheLastDownloadsNothing() throws Exception {
        final int[] appWidgetIds = {placeWidget(LONDON)};
        WeatherUpdaterJob.startNow(device.context, WeatherAppWidgetProvider.class, appWidgetIds);
        runDueJob();
        // With the server stopped, a run that tried to download would fail and leave a retry
        // alarm; nine minutes is inside the ten-minute window, so none may remain.
        server.stop(0);

        device.advance(Duration.ofMinutes(9));
        WeatherUpdaterJob.startNow(device.context, WeatherAppWidgetProvider.class, appWidgetIds);
        runDueJob();
        assertNull(retryIn());
    }

    @Test
    public void autoFindWidgetGetsTheNearestCityStored() throws Exception {
        // City id -1 with auto-find on leaves the run to choose the city from the device location.
        final int appWidgetId = placeWidget(-1);
        LibSettings.AppWidgets.setUsingAutoFindCity(device.context, appWidgetId, true);
        shadowOf(device.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationManager locations = device.context.getSystemService(LocationManager.class);
        final Location nearParis = new Location(LocationManager.GPS_PROVIDER);
        nearParis.setLatitude(48.8);
        nearParis.setLongitude(2.5);

        WeatherUpdaterJob.startNow(device.context, WeatherAppWidgetProvider.class, new int[]{appWidgetId});
        device.fireDueAlarms();
        // The location is simulated on every poll, since an update sent before the job listens for
        // locations would be missed.
        device.await(() -> {
            shadowOf(locations).simulateLocation(nearParis);
            return stored(PARIS, "weather_of_day") != null;
        });
        // A point at 48.8, 2.5 must resolve to Paris, and the widget's stored city id is switched
        // to it.
        assertEquals(PARIS, LibSettings.AppWidgets.getCityId(device.context, appWidgetId));
    }

    @Test
    public void unknownCityOrNoNetworkMakesAFailedRunThatIsRetried() throws Exception {
        final int appWidgetId = placeWidget(1);
        WeatherUpdaterJob.startNow(device.context, WeatherAppWidgetProvider.class, new int[]{appWidgetId});
        runDueJob();
        // The stub driver waits min(30 × attempt, 3600) seconds, so the first retry (attempt 1) is
        // due in 30 s = 30000 ms.
        assertEquals(Long.valueOf(30000), retryIn());
        // The widgets are refreshed all the same, so others that downloaded show their new data.
        assertEquals(1, shadowOf(device.context).getBroadcastIntents().size());

        LibSettings.AppWidgets.setCityId(device.context, appWidgetId, LONDON);
        // Clearing the active network makes London fail as well, even though its fixture exists.
        shadowOf(device.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Advancing 30 s makes the retry alarm due; its intent carries attempt 1, so this second
        // failure sets attempt 2 at min(60, 3600) s = 60000 ms.
        device.advance(Duration.ofSeconds(30));
        runDueJob();
        assertEquals(Long.valueOf(60000), retryIn());
        assertNull(stored(LONDON, "weather_of_day"));
    }

    @Test
    public void scheduleThenStopAllLeavesNoJobPending() {
        final int[] appWidgetIds = {placeWidget(LONDON)};
        WeatherUpdaterJob.schedule(device.context, WeatherAppWidgetProvider.class, appWidgetIds);
        WeatherUpdaterJob.startNow(device.context, WeatherAppWidgetProvider.class, appWidgetIds);
        // Scheduling and starting now leave two separate alarms, so neither call replaced the
        // other.
        assertEquals(2, device.alarms.getScheduledAlarms().size());

        // stopAll must cancel both; the stub driver's cancel also drops any retry alarm kept under
        // the same tag.
        WeatherUpdaterJob.stopAll(device.context, WeatherAppWidgetProvider.class, appWidgetIds);
        assertTrue(device.alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void listClickOpensTheWidgetsSettingsOnlyWithAWidgetIdThenTheServiceStops() {
        final Intent click = new Intent(WidgetsActionService.ACTION_APP_WIDGET_LIST_CLICK, null, device.context,
                WidgetsActionService.class);
        device.start(click);
        // A click without a widget id must open nothing.
        assertNull(shadowOf(device.context).getNextStartedActivity());

        final WidgetsActionService service = device.start(new Intent(click).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        final Intent opened = shadowOf(device.context).getNextStartedActivity();
        assertEquals(ActivityAppWidgetSettings.class.getName(), opened.getComponent().getClassName());
        assertEquals(7, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Five seconds on, the service must have stopped itself.
        device.advance(Duration.ofSeconds(5));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void settingsScreenShowsAndSavesTheWidgetsSettings() {
        // Widget 7 is never placed; its city id is stored directly so the screen has a value to
        // show.
        LibSettings.AppWidgets.setCityId(device.context, 7, LONDON);
        final ActivityAppWidgetSettings screen = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(device.context, 7)).setup().get();
        final CheckBox autoFindCity = screen.findViewById(R.id.nw__weather_appwidget_settings__auto_find_city);
        final EditText cityId = screen.findViewById(R.id.nw__weather_appwidget_settings__city_id);
        assertFalse(autoFindCity.isChecked());
        assertEquals(String.valueOf(LONDON), cityId.getText().toString());

        autoFindCity.setChecked(true);
        cityId.setText(String.valueOf(PARIS));
        // Saving must write both fields for widget 7 and then finish the screen.
        screen.findViewById(R.id.nw__weather_appwidget_settings__save).performClick();
        assertTrue(LibSettings.AppWidgets.isUsingAutoFindCity(device.context, 7));
        assertEquals(PARIS, LibSettings.AppWidgets.getCityId(device.context, 7));
        assertTrue(screen.isFinishing());
    }
}
