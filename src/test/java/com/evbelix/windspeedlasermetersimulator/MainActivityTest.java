/*
 * Robolectric tests that drive MainActivity through its lifecycle, touch events and clicks, and
 * check what it shows, starts and stores. The Microphone shadow replaces MediaRecorder in every
 * test. reset() restores the static state of Counter, InterstitialHandler and Microphone before
 * each test. Helpers build a resumed activity, read its display, press the measure button and
 * register an app for the store link. The rating tests read the RATER preferences and the latest
 * dialog Robolectric tracked.
 */
package com.evbelix.windspeedlasermetersimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Microphone.class)
public class MainActivityTest {

    /** The microphone's stand-in: a device that Robolectric does not have. Like a device, it refuses
     *  to start while busy, and a recorder that isn't recording throws when read. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Value every read returns. Tests set it before measuring, and reset() leaves it
         * untouched.
         */
        static int amplitude;
        /**
         * Set by a test to make the next recorder fail to start; reset() clears it.
         */
        static boolean busy;

        @Implementation
        protected void start() {
            // Throwing before super.start() leaves the shadow short of STATE_RECORDING, so a
            // caller that catches this holds a recorder that never started.
            if (busy) throw new IllegalStateException("microphone busy");
            super.start();
        }

        @Implementation
        protected int getMaxAmplitude() {
            // Any read taken after pause or release throws and fails the test.
            if (getState() != STATE_RECORDING) throw new IllegalStateException();
            return amplitude;
        }
    }

    /**
     * Must equal the URI CustomDialog builds from the package name, because registerStore keys on
     * it and tests compare started data strings with it.
     */
    private static final String MARKET = "market://details?id=com.evbelix.windspeedlasermetersimulator";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Statics outlive a test in Robolectric's sandbox. Without this, a unit or counter left by
        // one test would change the next test's display and ad path.
        Counter.velocity = 0;
        Counter.unit = 0;
        Counter.counter = 0;
        Counter.adNotAgain = false;
        Counter.fromFrame = false;
        InterstitialHandler.mInterstitialAd = null;
        Microphone.busy = false;
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the activity returned is
        // on screen. A null intent makes Robolectric use a plain one for the class.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity startGranted() {
        // Granted before the activity is built, so its first permission check already passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return start(null);
    }

    private String display(MainActivity activity) {
        // Value and unit come as one string split by a newline, e.g. "1.26\nm/s".
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    private void touch(MainActivity activity, int action) {
        // One event at (10, 10) with equal down and event times, sent straight to the button, so
        // it reaches the button's touch handling without a real gesture.
        activity.findViewById(R.id.measureb).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    private void registerStore() {
        // Robolectric's package manager resolves nothing by default, so without this entry the
        // rate paths find no store and start nothing.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), store);
    }

    @Test
    public void startsFromManifestAndAsksForTheMicrophone() {
        // The manifest's launcher intent checks that MainActivity is declared as the entry
        // activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = start(launch);
        assertEquals("0.0\nm/s", display(activity));
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, the test expects a RECORD_AUDIO request and no recorder at all.
        assertNull(ReflectionHelpers.getField(activity, "recorder"));
    }

    @Test
    public void grantedPermissionRestartsAndRecordsWhileResumed() {
        MainActivity refused = start(null);
        refused.onRequestPermissionsResult(102, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial must leave the activity running.
        assertFalse(refused.isFinishing());

        // Granted first because the restarted activity checks the real permission, not the result
        // array.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        refused.onRequestPermissionsResult(102, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant must finish this instance and start MainActivity again, and recording begins in
        // the new one.
        assertTrue(refused.isFinishing());
        Intent restart = shadowOf(refused).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Pausing must release the recorder and drop the reference, so nothing reads a released
        // recorder.
        controller.pause();
        assertNull(ReflectionHelpers.getField(controller.get(), "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void busyMicrophoneIsDroppedAndTriedAgainOnResume() {
        // Every start() now throws. The activity must survive with no recorder, and a held button
        // must not read one.
        Microphone.busy = true;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ReflectionHelpers.getField(controller.get(), "recorder"));
        touch(controller.get(), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(10, SECONDS);

        Microphone.busy = false;
        // Resuming tries the microphone again, and now that it is free, it records.
        controller.pause().resume();
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }

    @Test
    public void measuresWhileHeldAndKeepsTheValueOnRelease() {
        MainActivity activity = startGranted();
        Microphone.amplitude = 1000;
        // Ten seconds of looper time run any posted tasks; 0.0 stays because nothing is read while
        // the button is up.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals("0.0\nm/s", display(activity));

        touch(activity, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(10, SECONDS);
        // Amplitude 1000 while held shows 1.26 m/s.
        assertEquals("1.26\nm/s", display(activity));

        touch(activity, MotionEvent.ACTION_UP);
        // Release vibrates once for 100 ms.
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        Microphone.amplitude = 5000;
        // After release, a louder 5000 changes nothing, so the last held value stays on screen.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals("1.26\nm/s", display(activity));
    }

    @Test
    public void releaseFollowsTheInterstitialCounter() {
        MainActivity activity = start(null);
        touch(activity, MotionEvent.ACTION_UP);
        // reset() nulled the ad, so this loaded one was created by this activity or its first
        // release.
        assertTrue(InterstitialHandler.mInterstitialAd.isLoaded());

        // Counter 1: a release counts down to 0 and leaves adNotAgain false, and the next release
        // at 0 sets it.
        Counter.counter = 1;
        touch(activity, MotionEvent.ACTION_UP);
        assertEquals(0, Counter.counter);
        assertFalse(Counter.adNotAgain);
        touch(activity, MotionEvent.ACTION_UP);
        assertTrue(Counter.adNotAgain);
        // An out-of-range 7 must clear adNotAgain and come back into 0..2. The assertion pins only
        // the range.
        Counter.counter = 7;
        touch(activity, MotionEvent.ACTION_UP);
        assertFalse(Counter.adNotAgain);
        assertTrue(Counter.counter >= 0 && Counter.counter < 3);

        // fromFrame makes one release skip the counter, and that release also clears the flag.
        Counter.fromFrame = true;
        int counter = Counter.counter;
        touch(activity, MotionEvent.ACTION_UP);
        assertFalse(Counter.fromFrame);
        assertEquals(counter, Counter.counter);

        // A fresh ad is unloaded in the stub, so the next release must call loadAd again.
        InterstitialHandler.mInterstitialAd = new InterstitialAd(activity);
        touch(activity, MotionEvent.ACTION_UP);
        assertTrue(InterstitialHandler.mInterstitialAd.isLoaded());
    }

    @Test
    public void unitButtonCyclesUnitsAndRestarts() {
        Counter.velocity = 1f;
        MainActivity activity = start(null);
        // Clicks cycle m/s, mph, km/h and back. For example, 1 m/s shows as 2.24 mph and 3.6 km/h,
        // with two decimals at most.
        String[] shown = {"2.24\nmph", "3.6\nkm/h", "1.0\nm/s"};
        for (String expected : shown) {
            activity.findViewById(R.id.unit).performClick();
            // Each click finishes the activity, and the next one starts from the intent it queued,
            // with Counter.unit carrying the choice.
            assertTrue(activity.isFinishing());
            activity = start(shadowOf(activity).getNextStartedActivity());
            assertEquals(expected, display(activity));
        }
    }

    @Test
    public void rateOpensTheStoreUntilTheDialogWasShown() {
        MainActivity activity = startGranted();
        activity.findViewById(R.id.review).performClick();
        // With no store registered, the review button starts nothing and raises no error.
        assertNull(shadowOf(activity).getNextStartedActivity());

        registerStore();
        activity.findViewById(R.id.review).performClick();
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());

        // With LAUNCHES at 1, the review button gives the info alert instead of the store.
        app.getSharedPreferences("RATER", 0).edit().putInt("LAUNCHES", 1).commit();
        activity.findViewById(R.id.review).performClick();
        assertInfoAlert();
    }

    @Test
    public void ratingDialogShowsOnceThenTheInfoAlert() {
        registerStore();
        MainActivity activity = startGranted();
        activity.findViewById(R.id.reviewb).performClick();
        // The first press records LAUNCHES = 1 and shows CustomDialog.
        assertEquals(1, app.getSharedPreferences("RATER", 0).getInt("LAUNCHES", 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        dialog.findViewById(R.id.rate).performClick();
        // getNextStartedActivity removes what it returns, so the final assertNull sees only starts
        // made after this one.
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.reviewb).performClick();
        assertInfoAlert();

        // Clearing RATER brings the dialog back. Close must dismiss it without starting the store.
        app.getSharedPreferences("RATER", 0).edit().clear().commit();
        activity.findViewById(R.id.reviewb).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertInfoAlert() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // Expects the support-library AlertDialog whose message is app_info3msg.
        assertTrue(alert instanceof android.support.v7.app.AlertDialog && alert.isShowing());
        assertEquals(app.getString(R.string.app_info3msg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
