/*
 * Shows a speed value derived from microphone loudness: while the measure button is held, a 200 ms
 * handler loop reads the recorder's peak amplitude, smooths it, converts it to a speed and renders
 * it in the chosen unit. The recorder and loop run only between onResume and onPause, and only
 * once RECORD_AUDIO is available. Granting the permission or changing the unit restarts the
 * activity, and the last reading and unit sit in Counter's static fields, so they survive the
 * restart. Button releases also drive an interstitial ad countdown kept in Counter.
 */
package com.evbelix.windspeedlasermetersimulator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the RECORD_AUDIO prompt.
     */
    private final int REQUEST_CODE = 102;
    /**
     * Gates starting the recorder and loop in onResume and stopping the recorder in onPause.
     */
    private boolean permission = false;
    private final Handler mHandler = new Handler();
    /**
     * True while the button is pressed; updateValue only stores and shows readings while this or
     * updateOneTime is set.
     */
    private boolean canUpdate = false;
    /**
     * Forces one more displayed reading after a press, so a tap shorter than one 200 ms tick still
     * shows a value.
     */
    private boolean updateOneTime = false;
    private Button measureButton;
    private Vibrator vibrator;
    private TextView textView;
    private MediaRecorder recorder;
    /**
     * Weight of the newest amplitude in the moving average in getdB: each reading counts 60% and
     * the previous average 40%.
     */
    private static double FILTER_SET = 0.6d;
    /**
     * Running average of recorder amplitude; static, so it carries across activity restarts.
     */
    private static double ema = 0.0d;
    private Context ctx;
    private Typeface segment;
    /**
     * Kept so onPause can remove exactly the runnable that onResume posted.
     */
    private Runnable updateRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView; the bar is then hidden at
        // once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ctx = this;

        measureButton = findViewById(R.id.measureb);
        measureButton.setOnTouchListener(touchListener);

        textView = findViewById(R.id.textView);
        // If the digit font cannot be loaded the default typeface stays.
        try {
            segment = Typeface.createFromAsset(getAssets(), "fonts/digit.ttf");
            textView.setTypeface(segment);
        } catch (Exception e) {}
        // Redraws the stored reading at once, so after a unit change the same speed appears
        // converted.
        setText(Counter.velocity);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Before API 23 the permission is granted at install, so it is assumed; from 23 on the
        // answer arrives in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
            } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                permission = true;
            }
        } else {
            permission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case REQUEST_CODE:
                // On grant the activity restarts so startup runs again with permission true; a
                // denial leaves the meter idle.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permission = true;
                    finish();
                    startActivity(getIntent());
                }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The microphone is released whenever the activity leaves the foreground.
        if(permission){
            recStop();
        }
        canUpdate = false;
        try {
            if (mHandler != null) {
                // onResume builds a new runnable each time, so the old one must be removed here or
                // two loops would post readings.
                mHandler.removeCallbacks(updateRunnable);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        if(permission) {
            recStart();
            // Samples, then schedules itself 200 ms later, until onPause removes it.
            updateRunnable = new Runnable() {
                public void run() {
                    updateValue();
                    mHandler.postDelayed(this, 200);
                }
            };
            mHandler.post(updateRunnable);
        }
    }

    public void recStart() {
        // Only one recorder exists; a call while one is running does nothing.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Output goes to /dev/null: the recorder is used only for getMaxAmplitude.
            recorder.setOutputFile("/dev/null");
            try {
                recorder.prepare();
            } catch (Exception e) {
            }
            // A failed prepare is ignored and start is still tried; if start throws, the recorder
            // is released and nulled, which getAmplitude reports as 0.
            try {
                recorder.start();
            } catch (Exception e) {
                recorder.release();
                recorder = null;
            }
        }
    }

    public void recStop() {
        if (recorder != null) {
            try {
                // Errors from stop are ignored so release and the null reset always run.
                recorder.stop();
            } catch (Exception e) {
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Input is in m/s; unit 1 multiplies by 2.23694 (miles per hour) and unit 2 by 3.6 (km/h),
     * unit 0 keeps it. Example: 5 m/s with unit 2 gives 18.0 shown above the kmps string.
     */
    public void setText(float speed) {
        if (Counter.unit == 1) {
            speed = (float)(speed * 2.23694);
        }
        if (Counter.unit == 2) {
            speed = (float)(speed * 3.6);
        }
        String valueText = "", unitText = "";
        // Rounds to two decimals: 3.14159 becomes 314 after scaling, then 3.14.
        valueText = valueText + (float)(Math.round(speed * 100.0) / 100.0);
        if (Counter.unit == 0) {
            unitText = unitText + getResources().getString(R.string.mps);
        }
        if (Counter.unit == 1) {
            unitText = unitText + getResources().getString(R.string.mmps);
        }
        if (Counter.unit == 2) {
            unitText = unitText + getResources().getString(R.string.kmps);
        }
        SpannableString buildM = new SpannableString(valueText);
        // The dip flag sizes the number at 20 dp and the unit line at 10 dp.
        buildM.setSpan(new AbsoluteSizeSpan(20, true), 0, valueText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        SpannableString buildU = new SpannableString(unitText);
        buildU.setSpan(new AbsoluteSizeSpan(10, true), 0, unitText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(TextUtils.concat(buildM, "\n", buildU));
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Forwarding the event keeps the button's pressed look; returning true keeps the rest
            // of the gesture coming here.
            view.onTouchEvent(event);
            // On release with Counter.fromFrame clear and an ad loaded, each release decrements
            // Counter.counter and the ad shows when it is 0; the next release only re-arms it with
            // 0, 1 or 2. Example: count 2 shows the ad on the third release.
            if( event.getAction() == MotionEvent.ACTION_UP ) {
                vibrator.vibrate(100);
                canUpdate = false;
                try{
                    if(!Counter.fromFrame) {
                        if (InterstitialHandler.mInterstitialAd.isLoaded()) {
                            if(!Counter.adNotAgain) {
                                if (Counter.counter == 0) {
                                    InterstitialHandler.mInterstitialAd.show();
                                    Counter.adNotAgain = true;
                                } else {
                                    Counter.counter--;
                                }
                            } else {
                                Counter.adNotAgain = false;
                                Counter.counter = (int)(Math.random() * 3);
                            }
                        } else {
                            // With no ad loaded, a new one is requested and the countdown stays
                            // unchanged.
                            InterstitialHandler.requestNewInterstitial();
                        }
                    }
                    // fromFrame skips the ad logic for one release only.
                    Counter.fromFrame = false;
                } catch (Exception e) {
                    // Any exception in the ad logic leads to constructing a new
                    // InterstitialHandler.
                    try {
                        new InterstitialHandler(MainActivity.this);
                    } catch (Exception ea) {}
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A press enables updates and guarantees at least one displayed reading.
                canUpdate = true;
                updateOneTime = true;
            }
            return true;
        }
    };

    public void updateValue(){
        // The average is fed on every tick, even while nothing is shown, so it is current when a
        // press begins; the decibel value is raised to a fixed power and divided by a fixed
        // constant.
        float speed = (float) (Math.pow((float) getdB(1), 4.545454545454546d) / 9.577437883728936E7d);
        if(canUpdate || updateOneTime) {
            Counter.velocity = speed;
            setText(Counter.velocity);
            updateOneTime = false;
        }
    }

    /**
     * Returns the peak amplitude since the previous call, or 0 when no recorder is running.
     */
    public double getAmplitude() {
        if(recorder == null){
            return 0;
        } else {
            return recorder.getMaxAmplitude();
        }
    }

    /**
     * Folds the new amplitude into the average, then converts it to decibels relative to
     * normalizeVal, floored at 0. Example: average 1000 with normalizeVal 1 gives 60; an average
     * of 0 gives negative infinity from log10, which max turns into 0.
     */
    public double getdB(double normalizeVal) {
        ema = (FILTER_SET * getAmplitude()) + ((1.0d - FILTER_SET) * ema);
        return Math.max(0.0d, 20.0d * Math.log10(ema / normalizeVal));
    }

    /**
     * When the RATER value LAUNCHES is not 1, opens the store listing if some app handles the
     * market link; otherwise shows the info alert.
     */
    public void review(View view) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("RATER", 0);
            SharedPreferences.Editor editor = prefs.edit();
            if (prefs.getInt("LAUNCHES", 0) != 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return;
                }
                return;
            }
            showInfoAlert();
        } catch (Exception e) {
        }

    }
    /**
     * Sets LAUNCHES to 1 synchronously and shows CustomDialog on a transparent background, not
     * dismissed by outside touches; every later call shows the info alert.
     */
    public void reviewb(View view) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("RATER", 0);
            SharedPreferences.Editor editor = prefs.edit();
            if (prefs.getInt("LAUNCHES", 0) != 1) {
                editor.putInt("LAUNCHES", 1).commit();
                CustomDialog dialog = new CustomDialog(MainActivity.this, ctx);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            } else {
                showInfoAlert();
            }
        } catch (Exception e) {
        }
    }

    public void showInfoAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_info1title));
        builder.setMessage(getString(R.string.app_info3msg));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Cycles Counter.unit 0, 1, 2, 0 and restarts; since velocity is static, onCreate redraws the
     * same reading in the new unit.
     */
    public void changeUnit(View v) {
        Counter.unit++;
        Counter.unit %= 3;
        Intent intent = getIntent();
        finish(); //finish current activity
        startActivity(intent);
    }
}
