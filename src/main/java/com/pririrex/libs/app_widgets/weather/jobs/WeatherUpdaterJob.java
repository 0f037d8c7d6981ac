/*
 * Keeps weather app widgets updated by downloading current weather and a 5-day forecast for each
 * widget's city, as a job run once on demand or every 600 seconds. Scheduling and cancelling use
 * tags built from the provider class name, with "now" appended for the one-shot job. onStartJob
 * resolves the provider class and the widget ids from the job extras and starts UpdateThread. For
 * each widget, the thread picks a city, either from settings or as the city nearest a fresh
 * location fix when auto-find is on. It then writes whichever data is stale into WeatherProvider
 * and refreshes all of the provider's widgets. The job ends through finishJob, which asks for a
 * retry when any widget failed, or through cancelJob.
 */
package com.pririrex.libs.app_widgets.weather.jobs;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.JobSchedulerService;
import com.pririrex.libs.commons.utils.Networks;

import haibison.android.simpleprovider.SimpleContract;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * This is used for updating App Widget "Weather".
 */
public class WeatherUpdaterJob extends JobService {
    private static final String CLASSNAME = WeatherUpdaterJob.class.getName();
    private static final String TAG = WeatherUpdaterJob.class.getSimpleName();
    private static final String EXTRA_CLASS_NAME = CLASSNAME + ".CLASS_NAME";

    /**
     * 600000 ms gives a recurring delay of round(600000 / 1000f) = 600 seconds. It is also the
     * minimum age before current weather is downloaded again in updateWeather.
     */
    private static final long JOB_INTERVAL_MS = 600 * 1000;

    //**********************************************************************************************************************
    public static void startNow(Context context, Class<? extends AppWidgetProvider> appWidgetProviderClass, int[]
            appWidgetIds) {
        // Schedules the one-shot variant, tagged with "now" so it stays apart from the recurring
        // job.
        schedule(context, appWidgetProviderClass, appWidgetIds, false);
    }

    public static void schedule(Context context, Class<? extends AppWidgetProvider> appWidgetProviderClass, int[]
            appWidgetIds) {
        // Recurring variant, repeated with the 600 second delay set in the private overload.
        schedule(context, appWidgetProviderClass, appWidgetIds, true);
    }

    //**********************************************************************************************************************
    private static void schedule(
            Context context,
            Class<? extends AppWidgetProvider> appWidgetProviderClass,
            int[] appWidgetIds,
            boolean recurring) {
        Log.i(TAG, String.format("Job for updating %s scheduled.", appWidgetProviderClass.getName()));

        // The tag must match the one built in stop. For a provider class named X it is "X" when
        // recurring and "Xnow" for the one-shot job.
        JobSchedulerService.Builder builder = new JobSchedulerService.Builder(context, WeatherUpdaterJob.class)
                .tagExtra(String.format("%s%s", appWidgetProviderClass.getName(), recurring ? "" : "now"))
                .appWidgetIds(appWidgetIds)
                .addExtra(EXTRA_CLASS_NAME, appWidgetProviderClass.getName());
        // Only the recurring job gets a delay; the one-shot job uses the builder's defaults.
        if (recurring)
            builder.recurring().delay(Math.round(JOB_INTERVAL_MS / 1000f));

        builder.schedule();
    }

    //**********************************************************************************************************************
    public static void stopAll(Context context, Class<? extends AppWidgetProvider> appWidgetProviderClass, int[]
            appWidgetIds) {
        // Cancels both variants, since each is kept under its own tag.
        stop(context, appWidgetProviderClass, appWidgetIds, false);
        stop(context, appWidgetProviderClass, appWidgetIds, true);
    }

    //**********************************************************************************************************************
    public static void stop(Context context, Class<? extends AppWidgetProvider> appWidgetProviderClass, int[]
            appWidgetIds, boolean recurring) {
        Log.i(TAG, String.format("Job for updating %s stopped.", appWidgetProviderClass.getName()));

        new JobSchedulerService.Builder(context, WeatherUpdaterJob.class)
                .tagExtra(String.format("%s%s", appWidgetProviderClass.getName(), recurring ? "" : "now"))
                .appWidgetIds(appWidgetIds)
                .cancel();
    }

    //**********************************************************************************************************************
    //**********************************************************************************************************************
    //**********************************************************************************************************************
    @Override
    public boolean onStartJob(JobParameters params) {
        startJob(params);

        // Without a class name there is nothing to refresh, so returning false ends the job with
        // no work left running.
        String className = params.getExtras().getString(EXTRA_CLASS_NAME);
        if (className == null) {
            Log.e(TAG, "No widget's class provided for update.");

            return false;
        }

        Class<? extends AppWidgetProvider> appWidgetProviderClass;
        try {
            // A name that cannot be loaded ends the job like a missing one.
            appWidgetProviderClass = (Class<? extends AppWidgetProvider>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);

            return false;
        }

        // UpdateThread loops over this array directly, so the ids extra is expected to be present.
        int[] appWidgetIds = params.getExtras().getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS);
        // Location lookups and downloads can take long, so they run on a separate thread.
        // Returning true keeps the job open until the thread reports back.
        new UpdateThread(this, params, appWidgetProviderClass, appWidgetIds).start();

        return true;
    }

    //**********************************************************************************************************************
    private void startJob(JobParameters params) {
        Log.i(TAG, String.format("Job (%s) started.", params.getTag()));
    }

    //**********************************************************************************************************************
    private void finishJob(JobParameters params, boolean success) {
        Log.i(TAG, String.format("Job (%s) finished, success=%s.", params.getTag(), success ? "true" : "false"));

        // needs-reschedule is !success, so a run in which any widget failed is retried.
        jobFinished(params, !success);
    }

    //**********************************************************************************************************************
    private void cancelJob(JobParameters params) {
        Log.i(TAG, String.format("Job (%s) cancelled.", params.getTag()));

        // Ends the job without a retry; used when the widgets could not be refreshed.
        jobFinished(params, false);
    }

    //**********************************************************************************************************************
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the dispatcher to retry the job when it is stopped early; the
        // running thread is not interrupted here.
        return true;
    }

    //**********************************************************************************************************************
    //**********************************************************************************************************************
    //**********************************************************************************************************************
    private class UpdateThread extends Thread {
        private Context mContext;
        private JobParameters mJob;
        private Class<? extends AppWidgetProvider> mClazz;
        private int[] mAppWidgetIds;
        /**
         * The location listener writes this field on the main looper while this thread reads it.
         * Once set, it is reused for every later widget in the same run, because the location
         * lookup returns early when a fix is already known.
         */
        private volatile Location mLocation;

        //**************************************************************************************************************************
        UpdateThread(Context context, JobParameters job, Class<? extends AppWidgetProvider> clazz, int[]
                appWidgetIds) {
            super();

            mContext = context;
            mJob = job;
            mClazz = clazz;
            mAppWidgetIds = appWidgetIds;
        }

        //**************************************************************************************************************************
        @Override
        public void run() {
            // Every widget is tried even after one fails; failed only records that at least one
            // did.
            boolean failed = false;

            for (int appWidgetId : mAppWidgetIds)
                if (!updateWeather(appWidgetId))
                    failed = true;

            // Widgets are refreshed even when a download failed, so the others show their new data.
            // A failed refresh stops both jobs and cancels without reschedule.
            if (!AppWidgetUtils.updateAllAppWidgets(mContext, mClazz)) {
                stopAll(mContext, mClazz, mAppWidgetIds);

                cancelJob(mJob);

                return;
            }

            finishJob(mJob, !failed);
        }

        //**************************************************************************************************************************
        private boolean updateWeather(int appWidgetId) {
            // Without network nothing is downloaded, and the widget counts as failed.
            if (!Networks.isInternetAvailable(mContext))
                return false;

            long cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);
            // Auto-find replaces the stored city with the one nearest the current location and
            // saves it. If no fix is obtained, the stored id stays in use.
            if (LibSettings.AppWidgets.isUsingAutoFindCity(mContext, appWidgetId)) {
                getCurrentLocationInMax30Seconds();
                if (mLocation != null) {
                    OpenWeatherMapCitiesProvider.City city =
                            OpenWeatherMapCitiesProvider.findNearestCity(mContext,
                                    mLocation);
                    // When no nearby city is found, -1 is saved as well, so this widget fails
                    // below until a later run finds a city.
                    cityId = city != null ? city.id : -1;

                    LibSettings.AppWidgets.setCityId(mContext, appWidgetId, cityId);
                }
            }

            // -1 marks "no city", whether it came from settings or from the lookup above.
            if (cityId == -1)
                return false;

            // The row for this city holds the times of the last downloads. With no cursor or no
            // row, both times stay 0, so both downloads run.
            Uri uri = SimpleContract.getContentItemUri(mContext, WeatherProvider.class,
                    WeatherProvider.Weather.class, cityId);

            boolean failed = false;
            long weatherOfDayLastUpdate = 0;
            long fiveDayForecastLastUpdate = 0;

            Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    weatherOfDayLastUpdate = cursor.getLong(cursor.getColumnIndex("weather_of_day_last_update"));
                    fiveDayForecastLastUpdate = cursor.getLong(cursor.getColumnIndex("five_day_forecast_last_update"));
                }

                cursor.close();
            }

            long currentTime = System.currentTimeMillis();

            //  weather of day
            if (currentTime - weatherOfDayLastUpdate >= JOB_INTERVAL_MS) {
                // For example, current weather saved 9 minutes ago gives 540000 < 600000 and is
                // kept, while 10 minutes or more triggers a download.
                StringBuilder response = downloadUri(LibSettings.OpenWeatherMap.buildCurrentWeatherUri(cityId));
                if (!TextUtils.isEmpty(response)) {
                    // A null or empty response leaves the stored weather untouched and marks the
                    // widget as failed.
                    WeatherProvider.setWeatherOfDay(mContext, cityId, response);
                } else
                    failed = true;
            }

            //  5-day forecast, at most every 3 hours
            if (currentTime - fiveDayForecastLastUpdate >= 3 * 60 * 60 * 1000L) {
                // 3 * 60 * 60 * 1000L = 10800000 ms, so a forecast saved 2 hours ago (7200000 ms)
                // is kept.
                StringBuilder response = downloadUri(LibSettings.OpenWeatherMap.build5dayForecastUri(cityId));
                if (!TextUtils.isEmpty(response)) {
                    WeatherProvider.set5dayForecast(mContext, cityId, response);
                } else
                    failed = true;
            }

            // True also when both downloads were skipped as still fresh; false if any attempted
            // download returned null or empty text.
            return !failed;
        }

        //**************************************************************************************************************************
        private void getCurrentLocationInMax30Seconds() {
            // A fix obtained for an earlier widget in this run is reused, so the 30 second wait
            // happens at most until the first success.
            if (mLocation != null)
                return;

            // On Android 6.0 and later, a missing fine-location permission ends the lookup with no
            // fix. Earlier versions skip this runtime check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                        .PERMISSION_GRANTED) {
                    return;
                }
            }

            // Only onLocationChanged does anything: it stores the fix that the polling loop below
            // waits for.
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocation = location;
                }

                @Override
                public void onProviderDisabled(String provider) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }
            };

            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            // Requests one update from every provider the manager lists. Callbacks go to the main
            // looper because this worker thread never prepares a looper of its own.
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers)
                locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());

            try {
                final long timeStarted = System.currentTimeMillis();
                // Checks every 500 ms and stops on the first fix, on an interrupt, or after 30
                // seconds, about 60 checks.
                while (mLocation == null &&
                        !Thread.currentThread().isInterrupted() &&
                        System.currentTimeMillis() - timeStarted < 30 * DateUtils.SECOND_IN_MILLIS) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Catching the exception clears the interrupt flag, so the loop is left
                        // explicitly here.
                        break;
                    }
                }
            } finally {
                // Unregisters the listener from all providers whether or not a fix arrived, so it
                // gets no further updates after the lookup ends.
                locationManager.removeUpdates(locationListener);
            }
        }

        //**************************************************************************************************************************
        private StringBuilder downloadUri(Uri uri) {
            HttpURLConnection uc = null;
            try {
                // Any exception from here on ends in a null return through the outer catch. This
                // includes the IOException that HttpURLConnection.getInputStream throws for HTTP
                // error codes.
                uc = Networks.openHttpConnection(uri.toString());
                uc.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0");
                uc.connect();

                InputStream in = null;
                try {
                    in = uc.getInputStream();
                    int responseCode = uc.getResponseCode();
                    // Any code other than 200 that reaches this point is rejected with null as
                    // well.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e(CLASSNAME, "downloadUri() >> response=" + responseCode);
                        return null;
                    }

                    // The reader decodes across reads, so a character split between two reads stays whole.
                    Reader reader = new InputStreamReader(in);
                    char[] buffer = new char[8192];
                    int readSize;
                    StringBuilder response = new StringBuilder();

                    // Reads up to 8192 chars at a time until read returns -1. An interrupt between
                    // reads discards the partial text and returns null.
                    while ((readSize = reader.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted())
                            return null;

                        response.append(buffer, 0, readSize);
                    }

                    return response;
                } finally {
                    // Closes the stream on every path out of the read, including the early null
                    // returns.
                    if (in != null)
                        in.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                try {
                    // Disconnects after every outcome; failures while disconnecting are only
                    // printed.
                    if (uc != null)
                        uc.disconnect();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Reached only after an exception was caught above. Callers get null both for errors
            // and for rejected responses, and treat either as a failed download.
            return null;
        }
    }
}
