/*
 * Toggles the device torch when the service receives the switch action, using one of three camera
 * back ends picked by API level. onStartCommand starts a widget check job and then calls
 * switchFlashlight. switchFlashlight creates the shared switcher once, toggles it, sends a
 * state-change message, refreshes the widgets and posts a delayed check that stops the service if
 * the light is off. The Api7 switcher sets the legacy Camera torch parameter, Api21 keeps a camera
 * device streaming a torch capture request, and Api23 sets CameraManager torch mode and learns the
 * result through a torch callback. A screen-off broadcast stops the service, and onDestroy then
 * closes the switcher.
 */
package com.pririrex.libs.app_widgets.flashlight.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.app_widgets.flashlight.jobs.CheckFlashlightJob;
import com.pririrex.libs.app_widgets.flashlight.receivers.FlashlightAppWidgetProvider;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.IntentUtils;

import haibison.android.res.Ids;
import haibison.android.wls.ToastsService;
import haibison.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service for switching flashlight.
 * <p>This should be used with {@link #getBooleanValue(String)} with {@link #ID_FLASH_ON}.</p>
 */
public class FlashlightSwitcherService extends WakeLockService {

    private static final String CLASSNAME = "com.pririrex.libs.app_widgets.flashlight.services.FlashlightSwitcherService";
    /**
     * Action: switch flashlight: on/off.
     *
     */
    public static final String ACTION_SWITCH_FLASHLIGHT = FlashlightSwitcherService.class.getName() + ".SWITCH_FLASHLIGHT";

    /**
     * The key to query if flashlight is on/off.
     */
    public static final String ID_FLASH_ON = "FLASH_ON";

    /**
     * On flashlight state changed.
     */
    public static final int MSG_FLASHLIGHT_STATE_CHANGED = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver stays registered for the service's whole lifetime and is unregistered in
        // onDestroy.
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }//onCreate()

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it is handed to the base service unchanged.
        if (null == intent)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_SWITCH_FLASHLIGHT.equals(intent.getAction())) {
            // Runs the check job for every widget id of the flashlight provider before the torch
            // is toggled.
            CheckFlashlightJob.startNow(this, FlashlightAppWidgetProvider.class,
                    AppWidgetUtils.getAppWidgetIdsAsArray(this, FlashlightAppWidgetProvider.class));
            switchFlashlight();
            // START_NOT_STICKY tells the system not to recreate the service for this command if
            // the process is killed.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the call is guarded to
        // let the rest of the teardown run.
        try {
            unregisterReceiver(mScreenOffReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Drops the pending stop-check message so the handler cannot call stopSelf on a service
        // that is already being destroyed.
        mUiHandler.removeCallbacksAndMessages(null);
        // The field is cleared before close() runs, so getBooleanValue(ID_FLASH_ON) reports off
        // from this point on.
        final FlashlightSwitcher flashlightSwitcher = mFlashlightSwitcher;
        mFlashlightSwitcher = null;
        if (flashlightSwitcher != null)
            flashlightSwitcher.close();

        super.onDestroy();
    }// onDestroy()

    @Override
    protected void scheduleToStopSelf() {
        // Sets a wake-up alarm 5000 ms from now that delivers ACTION_STOP_SELF to this class;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same identity.
        final PendingIntent intent = PendingIntent.getService(this, 0,
                new Intent(ACTION_STOP_SELF, null, this, getClass()),
                    IntentUtils.withImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
        ((AlarmManager)getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000l, intent);
    }// scheduleToStopSelf()

    @Override
    protected void cancelScheduleToStopSelf() {
        // Builds the same action, component and request code 0 as scheduleToStopSelf, so the
        // PendingIntent matches and the scheduled alarm is cancelled.
        final PendingIntent intent = PendingIntent.getService(this, 0,
                new Intent(ACTION_STOP_SELF, null,
                        this, getClass()), IntentUtils.withImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
        ((AlarmManager)getSystemService(Context.ALARM_SERVICE)).cancel(intent);
    }// cancelScheduleToStopSelf()

    @Override
    protected boolean getBooleanValue(String id) {
        // Reports on only when a switcher exists and it says it is on, so the answer is false
        // before the first toggle and after onDestroy; other ids go to the base class.
        if (ID_FLASH_ON.equals(id)) {
            final FlashlightSwitcher flashlightSwitcher = mFlashlightSwitcher;
            return flashlightSwitcher != null
                    && flashlightSwitcher.isOn();
        }
        return super.getBooleanValue(id);
    }// getBooleanValue()

    @Override
    protected boolean shouldUseWakeLock() {
        // Answers false to the base class's wake-lock query.
        return false;
    }

    /**
     * Interface, definition for switching flashlight.
     */
    protected interface FlashlightSwitcher {

        /**
         * Listener for switching event.
         */
        interface EventListener {

            /**
             * Each switcher calls only the failure events itself; the service's listener turns
             * them into toasts.
             */
            void onSwitchingOnSuccessfully();

            void onSwitchingOffSuccessfully();

            void onSwitchingOnFailed();

            void onSwitchingOffFailed();
        }//EventListener

        void setEventListener(EventListener l);

        EventListener getEventListener();

        /**
         * Turns the light on when it is off and off when it is on; failures are reported through
         * the listener, not thrown.
         */
        void switchOnOff();

        /**
         * The meaning of "on" is up to each switcher: a held camera, an open device, or the last
         * reported torch state.
         */
        boolean isOn();

        /**
         * Releases whatever camera resources the switcher holds, which also turns the light off.
         */
        void close();
    }//FlashlightSwitcher

    /**
     * Inner class, so subclasses can reach the service's package manager and system services
     * directly.
     */
    protected abstract class BaseFlashlightSwitcher implements FlashlightSwitcher {

        private EventListener mEventListener;

        @Override
        public void setEventListener(EventListener l) {
            mEventListener = l;
        }// setEventListener()

        @Override
        public EventListener getEventListener() {
            return mEventListener;
        }

        /**
         * Each switchOnOff returns silently when this is false, without sending any failure event.
         */
        protected boolean systemHasCameraFlash() {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
    }//BaseFlashlightSwitcher


    /**
     * The light is on exactly while this switcher holds an open Camera, so a toggle either
     * releases the held camera or opens one and sets torch mode.
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    protected class FlashlightSwitcherApi7 extends BaseFlashlightSwitcher {

        /**
         * Non-null only between a successful open and the next release.
         */
        private Camera mCamera;

        @Override
        public synchronized void switchOnOff() {
            if (!systemHasCameraFlash())
                return;

            // A held camera means the light is on, and releasing the camera turns it off.
            if (mCamera != null) {
                releaseCamera();
                return;
            }// if

            try {
                // Camera.open() returns null when there is no back-facing camera and throws when
                // the camera is busy; both cases end in the null check below.
                mCamera = Camera.open();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (mCamera == null) {
                if (getEventListener() != null)
                    getEventListener().onSwitchingOnFailed();
                return;
            }

            final Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            try {
                // If the torch parameters are rejected, the camera is released so that the next
                // toggle tries to open it again instead of releasing it.
                mCamera.setParameters(p);
            } catch (Throwable e) {
                e.printStackTrace();
                releaseCamera();
                if (getEventListener() != null)
                    getEventListener().onSwitchingOnFailed();
            }
        }

        @Override
        public synchronized boolean isOn() {
            if (mCamera == null)
                return false;

            // Reads the flash mode back from the live camera parameters, so a held camera without
            // torch mode counts as off.
            return Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode());
        }

        @Override
        public void close() {
            releaseCamera();
        }

        /**
         * The field is cleared before release(), so a second call finds null and does nothing.
         */
        private synchronized void releaseCamera() {
            final Camera camera = mCamera;
            mCamera = null;
            if (camera != null)
                camera.release();
        }
    }//FlashlightSwitcherApi7

    /**
     * The light is on while a camera device is open and running a repeating preview request with
     * torch flash mode into an ImageReader surface. Opening is asynchronous, and mCameraDevice is
     * set only inside onOpened's session setup, so isOn stays false while an open is pending.
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected class FlashlightSwitcherApi21 extends BaseFlashlightSwitcher {

        /**
         * mCameraId caches the flash camera; mCameraDevice and mImageReader hold the live torch
         * stream.
         */
        private CameraManager mCameraManager;
        private String        mCameraId;
        private CameraDevice  mCameraDevice;
        private ImageReader   mImageReader;

        @Override
        public void switchOnOff() {
            if (!systemHasCameraFlash())
                return;

            /* Camera Flash ID */
            final String cameraId;

            // Read once, so every failure path in this call reports to the same listener.
            final EventListener eventListener = getEventListener();

            try {
                cameraId = getCameraIdWhichHasFlash();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (eventListener != null) {
                    // Picks the failure event that matches the direction of the attempted toggle.
                    if (FlashlightSwitcherApi21.this.isOn()) {
                        eventListener.onSwitchingOffFailed();
                    } else {
                        eventListener.onSwitchingOnFailed();
                    }
                }
                return;
            }

            // With no camera that reports a flash, the toggle is a silent no-op.
            if (TextUtils.isEmpty(cameraId))
                return;

            // Each exception kind is kept separately only so that it can be printed before the
            // single failure report.
            CameraAccessException cae = null;
            SecurityException     se  = null;
            Throwable             t   = null;

            // No open device means the light is off, so the toggle opens the camera; otherwise it
            // closes the device and the light goes off.
            if (mCameraDevice == null) {
                try {
                    /* This time, we open a new connection to Camera. */
                    getCameraManager().openCamera(cameraId, mCameraDeviceStateCallback, null);
                } catch (SecurityException e) {
                    se = e;
                } catch (CameraAccessException e) {
                    cae = e;
                } catch (Throwable e) {
                     t = e;
                }

                if (cae != null || se != null || t != null) {
                    if (cae != null) cae.printStackTrace();
                    if (se  != null) se.printStackTrace();
                    if (t   != null) t.printStackTrace();
                    if (eventListener != null) {
                        // In this branch mCameraDevice is null, so isOn() is false and the
                        // on-failure event is sent.
                        if (isOn()) {
                            eventListener.onSwitchingOffFailed();
                        } else {
                            eventListener.onSwitchingOnFailed();
                        }
                    }
                }
            } else {
                // Closing the device stops the repeating torch request and also closes the image
                // reader.
                closeCameraDevice(mCameraDevice);
                mCameraDevice = null;
            }
        }

        @Override
        public boolean isOn() {
            // True from the moment the capture session is requested until the device is closed.
            return mCameraDevice != null;
        }

        @Override
        public void close() {
            closeCameraDevice(mCameraDevice);
            mCameraDevice = null;
        }

        /**
         * The CameraManager is looked up once and cached for later calls.
         */
        protected CameraManager getCameraManager() {
            if (mCameraManager == null)
                mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            return mCameraManager;
        }// getCameraManager()

        /**
         * Returns the first camera id whose FLASH_INFO_AVAILABLE is true and caches it. When no
         * camera qualifies, the result is null and the list is scanned again on the next call.
         */
        protected String getCameraIdWhichHasFlash() throws CameraAccessException {
            if (TextUtils.isEmpty(mCameraId)) {
                final String[] ids = getCameraManager().getCameraIdList();
                // A null id list is treated the same as having no flash camera.
                if (ids == null) return null;

                for (String id : ids) {
                    Boolean flashAvailable = getCameraManager()
                            .getCameraCharacteristics(id)
                            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    // The characteristic may be missing (null), which counts as no flash.
                    if (flashAvailable != null && flashAvailable) {
                        mCameraId = id;
                        break;
                    }// if
                }// for each
            }// if

            return mCameraId;
        }// getCameraIdWhichHasFlash()

        /**
         * The image reader is closed even when the device passed in is null, so this also cleans
         * up after a failed setup.
         */
        protected void closeCameraDevice(CameraDevice cameraDevice) {
            if (cameraDevice != null) {
                try {
                    cameraDevice.close();
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }// if
            // The image reader of the device's session goes with it.
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }// if
        }// closeCameraDevice()


        /**
         * A single callback object serves every open of this switcher, so its fields are reused
         * from one toggle to the next.
         */
        private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {

            // Built in createCaptureSession before the session is requested, and read in
            // onConfigured once the session is ready.
            private CaptureRequest mCaptureRequest;

            private final CameraCaptureSession.StateCallback mCameraCaptureSessionStateCallback = new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // The repeating request keeps the torch lit for as long as the session
                        // lives.
                        session.setRepeatingRequest(mCaptureRequest, null, null);
                    } catch(CameraAccessException cae) {
                        cae.printStackTrace();
                        // On failure the device and reader are dropped so that the switcher is
                        // back in its off state.
                        closeCameraDevice(mCameraDevice);
                        mCameraDevice = null;
                        final EventListener eventListener = getEventListener();
                        if (eventListener != null)
                            eventListener.onSwitchingOnFailed();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A session that cannot be configured leaves the torch off, so the same
                    // teardown and on-failure report apply.
                    closeCameraDevice(mCameraDevice);
                    mCameraDevice = null;
                    final EventListener eventListener = getEventListener();
                    if (eventListener != null)
                        eventListener.onSwitchingOnFailed();
                }
            };

            @Override
            public void onOpened(CameraDevice cameraDevice) {
                final EventListener eventListener = getEventListener();
                try {
                    if (!createCaptureSession(cameraDevice)) {
                        if (eventListener != null)
                            eventListener.onSwitchingOnFailed();
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    if (eventListener != null)
                        eventListener.onSwitchingOnFailed();
                } finally {
                    // mCameraDevice is assigned only after a reader has been made, so if it is
                    // still null here setup ended early (for example, no usable size) and the
                    // just-opened device is closed rather than left open.
                    if (mCameraDevice == null) {
                        closeCameraDevice(cameraDevice);
                    }
                }
            }

            @Override
            public void onDisconnected(CameraDevice cameraDevice) {
                closeCameraDevice(cameraDevice);
                mCameraDevice = null;
            }

            @Override
            public void onError(CameraDevice cameraDevice, int error) {
                closeCameraDevice(cameraDevice);
                mCameraDevice = null;
                final EventListener eventListener = getEventListener();
                if (eventListener != null)
                    eventListener.onSwitchingOnFailed();
            }

            // Gathers every output size of every format, maps each size to a format, and sorts the
            // sizes from smallest to largest area. It then makes an ImageReader for the first size
            // that works, builds the torch request and asks for a session. It returns false when
            // no reader can be made.
            private boolean createCaptureSession(CameraDevice cameraDevice) throws CameraAccessException {
                final CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(cameraDevice.getId());
                final StreamConfigurationMap configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                final int[] formats = configMap.getOutputFormats();

                List<Size>       sizes       = null;
                Map<Size, Integer> sizeFormatMap = null;
                // If two formats offer an equal Size, the format met later overwrites the earlier
                // one in the map.
                for (int format : formats) {
                    final Size[] formatSizes = configMap.getOutputSizes(format);
                    if (formatSizes != null) {
                        if (sizes == null)
                            sizes = new ArrayList<>();
                        for (Size s : formatSizes) {
                            sizes.add(s);
                            if (sizeFormatMap == null)
                                sizeFormatMap = new HashMap<>();
                            sizeFormatMap.put(s, format);
                        }// for each
                    }// if
                }// for each

                // Both stay null unless at least one format listed any sizes.
                if (sizes == null || sizeFormatMap == null) return false;

                Collections.sort(sizes, new Comparator<Size>() {
                    @Override
                    public int compare(Size lhs, Size rhs) {
                        // Null entries sort first.
                        if (lhs == null && rhs == null)
                            return 0;
                        if (lhs == null)
                            return -1;
                        if (rhs == null)
                            return 1;
                        /* Just compare height multi width */
                        return (lhs.getHeight() * lhs.getWidth()) - (rhs.getHeight() * rhs.getWidth());
                    }
                });

                /* Find a usable size. */
                ImageReader imageReader = null;
                // Takes the first size whose reader can be created; a size or format that throws
                // is skipped, and the loop stops at the first success.
                for (Size s : sizes) {
                    final Integer format = sizeFormatMap.get(s);
                    if (format == null) continue;

                    try {
                        // maxImages of 2 limits how many frames the reader can hold at once, which
                        // is why the listener below drains them.
                        imageReader = ImageReader.newInstance(s.getWidth(), s.getHeight(), format, 2);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        continue;
                    }// try .. catch

                    break;
                }// for

                /* Cannot create image capture session, because the device has no sizes supported */
                if (imageReader == null)
                    return false;
                // Stored so that closeCameraDevice releases the reader along with the device.
                mImageReader = imageReader;

                /* If we don't do this, exception may happen because, when reach my
                 * number of images given, ImageReader will throw exception.
                 * The exception message is something like:
                 * Unable to acquire a buffer item, very likely client tried to acquire more than maxImages buffers */
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // acquireLatestImage returns the newest frame and drops older ones, and
                        // closing it hands the buffer back so the stream never runs out.
                        Image image = reader.acquireLatestImage();
                        if (image != null) {
                            image.close();
                        }
                    }
                }, null);

                /* Create surface list includes the Surface we created above */
                final List<Surface> surfaceList = new ArrayList<>();
                surfaceList.add(imageReader.getSurface());

                // A preview template with FLASH_MODE_TORCH keeps the flash lit while frames stream
                // into the reader surface.
                final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                builder.addTarget(surfaceList.get(0));
                /* Keep this to use later, in onConfigured() callback. */
                mCaptureRequest = builder.build();
                /* Keep mCameraDevice to use later, in switchOnOff(). */
                mCameraDevice = cameraDevice;
                // Configuration is asynchronous; onConfigured then starts the repeating request,
                // and onConfigureFailed tears everything down.
                cameraDevice.createCaptureSession(surfaceList, mCameraCaptureSessionStateCallback, null);

                return true;
            }// createCaptureSession()

        };// mCameraDeviceStateCallback

    }// FlashlightSwitcherApi21

    /**
     * Toggles the flash unit through CameraManager torch mode without opening a camera device. The
     * camera id lookup and manager cache come from Api21, and the on/off state is whatever the
     * torch callback last reported for that id.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected class FlashlightSwitcherApi23 extends FlashlightSwitcherApi21 {

        @Override
        public void switchOnOff() {
            if (!systemHasCameraFlash())
                return;

            final String cameraId;
            final EventListener eventListener = getEventListener();
            try {
                cameraId = getCameraIdWhichHasFlash();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (eventListener != null) {
                    if (FlashlightSwitcherApi23.this.isOn()) {
                        eventListener.onSwitchingOffFailed();
                    } else {
                        eventListener.onSwitchingOnFailed();
                    }
                }
                return;
            }

            if (TextUtils.isEmpty(cameraId))
                return;

            // The state is taken before the toggle, so the failure event matches the direction
            // that was attempted.
            final boolean isOn = isOn();

            try {
                // Registering the callback on every toggle keeps torch updates arriving; they run
                // on the calling thread's looper, so mTorchModeEnabled changes after this method
                // returns.
                getCameraManager().registerTorchCallback(mTorchCallback, null);
                // Asks for the opposite of the last reported state: on when it reported off, off
                // when it reported on.
                getCameraManager().setTorchMode(cameraId, !isOn);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (eventListener != null) {
                    if (isOn) {
                        eventListener.onSwitchingOffFailed();
                    } else {
                        eventListener.onSwitchingOnFailed();
                    }
                }
            }
        }// switchOnOff()

        @Override
        public boolean isOn() {
            // Reflects only what the torch callback has reported, not the result of a request
            // still in flight.
            return mTorchModeEnabled;
        }

        @Override
        public void close() {
            try {
                // The id lookup is cached, so the second call returns the same value without
                // scanning the cameras again.
                if (getCameraIdWhichHasFlash() != null)
                    getCameraManager().setTorchMode(getCameraIdWhichHasFlash(), false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // After this no more torch updates arrive, so mTorchModeEnabled keeps its last value.
            getCameraManager().unregisterTorchCallback(mTorchCallback);
        }// close()

        /**
         * Written only by mTorchCallback, and only for the flash camera's id.
         */
        private boolean mTorchModeEnabled = false;

        private final CameraManager.TorchCallback mTorchCallback = new CameraManager.TorchCallback() {

            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
                try {
                    // Ignores torch changes on other cameras; for example, an event for a front
                    // camera without flash leaves the state unchanged.
                    if (TextUtils.equals(getCameraIdWhichHasFlash(), cameraId)) {
                        mTorchModeEnabled = enabled;
                    }// if
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }// onTorchModeChanged()
        };// mTorchCallback

    }// FlashlightSwitcherApi23

    /*
     **********************************************************************************************
     * PRIVATE STUFF
     **********************************************************************************************
     */

    private FlashlightSwitcher mFlashlightSwitcher;

    /** Used to scheduled to stop self */
    private static final int MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF = Ids.newUid();
    /**
     * Created with no looper argument, so messages run on the thread that created the service.
     */
    private final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The service stops only when no switcher exists or the light is off, so a lit torch
            // keeps it running.
            if (msg.what == MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF) {
                final FlashlightSwitcher f = mFlashlightSwitcher;
                // f is a local copy so the null check and isOn() act on the same switcher even if
                // onDestroy clears the field.
                if (f == null || !f.isOn())
                    stopSelf();
            }
        }
    };

    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Stopping leads to onDestroy, which closes the switcher and so turns the light
                // off.
                stopSelf();
            }
        }// onReceive()
    };

    /**
     * Synchronized so that two switch requests cannot create two switchers or interleave their
     * toggles.
     */
    private synchronized void switchFlashlight() {
        /* Remove this message if it's found. */
        mUiHandler.removeMessages(MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF);

        // Created once per service instance: SDK 23 or higher uses Api23, 21 or 22 uses Api21, and
        // anything lower uses Api7.
        if (mFlashlightSwitcher == null) {
            if (Build.VERSION.SDK_INT >= 23) {
                mFlashlightSwitcher = new FlashlightSwitcherApi23();
            } else if (Build.VERSION.SDK_INT >= 21) {
                mFlashlightSwitcher = new FlashlightSwitcherApi21();
            } else {
                mFlashlightSwitcher = new FlashlightSwitcherApi7();
            }

            // Only failures show something to the user, as a short toast; success events do
            // nothing here.
            mFlashlightSwitcher.setEventListener(new FlashlightSwitcher.EventListener() {

                @Override
                public void onSwitchingOnSuccessfully() {}

                @Override
                public void onSwitchingOffSuccessfully() {}

                @Override
                public void onSwitchingOnFailed() {
                    ToastsService.toastShort(getContext(),
                            R.string.nw__flashlight_appwidget__msg__error__opening_flashlight);
                }// onSwitchingOnFailed()

                @Override
                public void onSwitchingOffFailed() {
                    ToastsService.toastShort(getContext(),
                            R.string.nw__flashlight_appwidget__msg__error__turning_off_flashlight);
                }// onSwitchingOffFailed()
            });
        }// if

        // Toggle first, then notify and refresh the widgets, so both see the state as it stands
        // right after the toggle.
        mFlashlightSwitcher.switchOnOff();
        sendMsg(MSG_FLASHLIGHT_STATE_CHANGED);
        updateAllAppWidgets();

        // Only one check is ever pending, since each call removes the previous message first;
        // about 5000 ms after the last toggle the service stops if the light is off.
        mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF, 5000l);
    }// switchFlashlight()

    private void updateAllAppWidgets() {
        // Redraws every widget of the flashlight provider.
        AppWidgetUtils.updateAllAppWidgets(this,
                FlashlightAppWidgetProvider.class);
    }// updateAllAppWidgets()


    /*
     **********************************************************************************************
     * USER INTERFACES
     **********************************************************************************************
     */

    public static class IntentBuilder {

        private final Context mContext;
        private final Intent mResult;

        /**
         * Preset builder for the switch action, which is the only action onStartCommand acts on
         * itself.
         */
        public static IntentBuilder newFlashlightSwitcher(Context context) {
            return new IntentBuilder(context, ACTION_SWITCH_FLASHLIGHT);
        }// newFlashlightSwitcher()

        public IntentBuilder(Context context, String action) {
            mContext = context;
            // An explicit intent aimed at this service class, so it is delivered only to this
            // component.
            mResult  = new Intent(action, null, mContext, FlashlightSwitcherService.class);
        }// IntentBuilder()

        public Intent build() {
            // Returns the same Intent instance on every call.
            return mResult;
        }// build()

        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            // Request code and flags are passed straight to PendingIntent.getService.
            return PendingIntent.getService(mContext, requestCode, build(), flags);
        }

        public PendingIntent buildPendingIntent(int flags) {
            // Uses request code 0.
            return buildPendingIntent(0, flags);
        }// buildPendingIntent()

        public PendingIntent buildPendingIntent() {
            // Defaults to FLAG_UPDATE_CURRENT passed through IntentUtils.withImmutable, so an
            // existing pending intent with the same identity gets this intent's extras.
            return buildPendingIntent(IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        }// buildPendingIntent()

        public void start() {
            // Starts the service directly with the built intent.
            mContext.startService(build());
        }// start()
    }// IntentBuilder

}// FlashlightSwitcherService
