/*
 * Runs the main camera screen. It places a CameraFragment in camera_container and routes every
 * button press through one onClick switch, turning presses into fragment calls for effects, flash,
 * capture and camera swap. Effect ids 0 to 14 are looked up in mapEffects, which gives a
 * CaptureRequest key and value; an id comes from an effect button or at random. The timer setting
 * is kept only as the text of timerText: changeTimerText cycles it and captureImage reads it as a
 * countdown. Background threads reach views only through helpers that post to the UI thread via
 * the field m, and a captured image's path is handed to ShareImageActivity.
 */
package com.solribex.selfiecamera;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Random;

/**
 * Serves as the click listener for every button on the screen and as the fragment's capture
 * callback.
 */
public class MainActivity extends Activity implements View.OnClickListener, CameraFragment.OnImageCaptureListener {

    private ImageButton swapCamera, timerButton, flashButton, captureButton, shuffleButton, effectSButton;
    private RelativeLayout effectsButtonContainer;

    private Animation animFadeOut, animSlideUp, animSlideDown;
    /**
     * Request code passed to requestPermissions for the storage permission.
     */
    private static final int REQUEST_READ_WRITE_PERMISSION = 4;

    private CameraFragment cameraFragment;

    /**
     * Lets the countdown and text-display threads call this activity's posting helpers; it is
     * assigned in onCreate, so it is null before that.
     */
    public MainActivity m = null;
    private TextView timerText, effectText;
    /**
     * Button efN applies effect id N through onClick.
     */
    private Button btnEffect0, btnEffect1, btnEffect2, btnEffect3, btnEffect4, btnEffect5, btnEffect6, btnEffect7, btnEffect8, btnEffect9,
                    btnEffect10, btnEffect11, btnEffect12, btnEffect13, btnEffect14;

    /**
     * Filled by initMapEffects with keys 0 to 14; applyEffects and shuffleEffect both need it
     * filled first.
     */
    private HashMap<Integer, EffectData> mapEffects = null;

    /**
     * Id last picked by shuffleEffect. It is static, so it outlives this activity instance, and
     * the effect buttons do not update it.
     */
    private static int curEffectId = 0;

    /**
     * Set when a timed countdown starts and cleared in takePicture, so presses during a countdown
     * start no second countdown.
     */
    public static boolean isCapturing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initUI();

        m = this;

        // The listener is set before the commit so onImageCapture receives results from this
        // fragment.
        cameraFragment = CameraFragment.newInstance();
        cameraFragment.setImageCaptureListener(this);

        getFragmentManager().beginTransaction().replace(R.id.camera_container, cameraFragment).commit();

        // Must run before any effect button or shuffle press, because applyEffects reads the map
        // without a null check.
        initMapEffects();

        animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out );
        animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up );
        animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down );

        // This interstitial is shared with the swap-camera branch of onClick, which shows it only
        // when loaded.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        // The banner and the interstitial are loaded with the same request object.
        AdView mAdView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mInterstitialAd.loadAd(adRequest);

        // Shows the interstitial as soon as its load finishes, including the load started just
        // above. It replaces the listener set above, so it loads the next one on close too.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                displayInterstitial();
            }

            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
    }

    InterstitialAd mInterstitialAd;
    /**
     * Shows the interstitial only when a load has finished; otherwise the call does nothing.
     */
    public void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * A fresh request after each close means a later isLoaded check can find a new ad ready.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Uses findViewById, so it only works after setContentView; every button gets this activity as
     * its listener, and onClick tells them apart by view id.
     */
    public void initUI() {
        timerText = (TextView)findViewById(R.id.timer_text);
        effectText = (TextView)findViewById(R.id.effect_text);
        effectsButtonContainer = (RelativeLayout)findViewById(R.id.effect_btn_container);

        swapCamera = (ImageButton)findViewById(R.id.btn_swap_camera);
        timerButton = (ImageButton)findViewById(R.id.btn_timer);
        flashButton = (ImageButton)findViewById(R.id.btn_flash);
        captureButton = (ImageButton)findViewById(R.id.btn_capture);
        shuffleButton = (ImageButton)findViewById(R.id.btn_shuffle);
        effectSButton = (ImageButton)findViewById(R.id.btn_effects);

        swapCamera.setOnClickListener(this);
        timerButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        effectSButton.setOnClickListener(this);

        btnEffect0 = (Button)findViewById(R.id.ef0);
        btnEffect1 = (Button)findViewById(R.id.ef1);
        btnEffect2 = (Button)findViewById(R.id.ef2);
        btnEffect3 = (Button)findViewById(R.id.ef3);
        btnEffect4 = (Button)findViewById(R.id.ef4);
        btnEffect5 = (Button)findViewById(R.id.ef5);
        btnEffect6 = (Button)findViewById(R.id.ef6);
        btnEffect7 = (Button)findViewById(R.id.ef7);
        btnEffect8 = (Button)findViewById(R.id.ef8);
        btnEffect9 = (Button)findViewById(R.id.ef9);
        btnEffect10 = (Button)findViewById(R.id.ef10);
        btnEffect11 = (Button)findViewById(R.id.ef11);
        btnEffect12 = (Button)findViewById(R.id.ef12);
        btnEffect13 = (Button)findViewById(R.id.ef13);
        btnEffect14 = (Button)findViewById(R.id.ef14);

        btnEffect0.setOnClickListener(this);
        btnEffect1.setOnClickListener(this);
        btnEffect2.setOnClickListener(this);
        btnEffect3.setOnClickListener(this);
        btnEffect4.setOnClickListener(this);
        btnEffect5.setOnClickListener(this);
        btnEffect6.setOnClickListener(this);
        btnEffect7.setOnClickListener(this);
        btnEffect8.setOnClickListener(this);
        btnEffect9.setOnClickListener(this);
        btnEffect10.setOnClickListener(this);
        btnEffect11.setOnClickListener(this);
        btnEffect12.setOnClickListener(this);
        btnEffect13.setOnClickListener(this);
        btnEffect14.setOnClickListener(this);
    }

    /**
     * Pairs one capture-request setting (key and value) with the name shown in effectText when it
     * is applied.
     */
    private class EffectData {

        public CaptureRequest.Key <Integer>key = null;
        public int value;
        public String effectName;
        
        public EffectData( CaptureRequest.Key <Integer>k, int v, String eName ) {
            key = k; value = v; effectName = eName;
        }
        
    }

    /**
     * Ids 0 to 8 set CONTROL_EFFECT_MODE and ids 9 to 14 set CONTROL_AWB_MODE, so each choice
     * changes just one of these keys. The Lollipop target matches the API level where
     * CaptureRequest exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initMapEffects() {

        mapEffects = new HashMap<Integer, EffectData>();

        // Control Effects
        mapEffects.put(0, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF, "NONE"));
        mapEffects.put(1, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_AQUA, "AQUA"));
        mapEffects.put(2, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD, "BLACKBOARD"));
        mapEffects.put(3, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_MONO, "MONO"));
        mapEffects.put(4, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE, "NEGATIVE"));
        mapEffects.put(5, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE, "POSTERIZE"));
        mapEffects.put(6, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_SEPIA, "SEPIA"));
        mapEffects.put(7, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE, "SOLARIZE"));
        mapEffects.put(8, new EffectData( CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD, "WHITEBOARD"));

        // Awb MODES
        mapEffects.put(9, new EffectData( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT, "WARM"));
        mapEffects.put(10, new EffectData( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, "CLOUDY"));
        mapEffects.put(11, new EffectData( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT, "INCANDECENT"));
        mapEffects.put(12, new EffectData( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT, "FLOUORESCENT"));
        mapEffects.put(13, new EffectData( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_SHADE, "SHADE"));
        mapEffects.put(14, new EffectData( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_TWILIGHT, "TWILIGHT"));

    }

    // Switching between back and front camera
    private void swapCamera() {
        // A new fragment replaces the old one rather than being reused. cName is read through the
        // instance here, but ShareImageActivity reads it as CameraFragment.cName, so the toggle is
        // shared state. It is flipped before the commit, so the new fragment holds the new value
        // when it is attached.
        if (cameraFragment.hasFrontFacingCamera()) {
            cameraFragment = CameraFragment.newInstance();
            cameraFragment.isOpeningActivity = true;
            cameraFragment.setImageCaptureListener(this);
            if( cameraFragment.cName == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                cameraFragment.cName = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraFragment.cName = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            getFragmentManager().beginTransaction().replace(R.id.camera_container, cameraFragment).commit();
        } else {
            // Shown when there is no front camera to switch to; its OK button only dismisses it.
            new AlertDialog.Builder(MainActivity.this)
                            .setMessage("No other Camera Found!!!")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .create()
                            .show();
        }
    }

    /**
     * Displays t in tv for about 500 ms with the fade animation. The sleep runs on a separate
     * thread so the UI thread is not blocked, and each view change inside it is posted back to the
     * UI thread by the helpers.
     */
    public void showTimerText( final TextView tv, final String t ) {

        runOnUiThread(new Runnable() {
            public void run() {
                Thread timerdisp = new Thread() {

                    @Override
                    public void run() {
                        try {
                            m.setText(tv, t);
                            m.setTextViewVisibility(tv, View.VISIBLE);
                            m.startAnimation(tv,animFadeOut);
                            // The text stays set after the view is hidden, which matters because
                            // timerText's text is the stored timer setting.
                            sleep(500);
                            m.setTextViewVisibility(tv, View.GONE);
                        } catch( Exception e ) {
                            e.printStackTrace();
                        }
                    }

                };

                timerdisp.start();
            }
        });

    }

    /**
     * Same display sequence as showTimerText, but the effect name stays up for 1200 ms.
     */
    public void showEffectText( final TextView tv, final String t ) {

        runOnUiThread(new Runnable() {
            public void run() {
                Thread timerdisp = new Thread() {

                    @Override
                    public void run() {
                        try {
                            m.setText(tv, t);
                            m.setTextViewVisibility(tv, View.VISIBLE);
                            m.startAnimation(tv,animFadeOut);
                            sleep(1200);
                            m.setTextViewVisibility(tv, View.GONE);
                        } catch( Exception e ) {
                            e.printStackTrace();
                        }
                    }

                };

                timerdisp.start();
            }
        });

    }

    /**
     * Posts the change to the UI thread, so the background threads above and in captureImage can
     * call it.
     */
    private void setText( final TextView tv, final String s  ) {
        runOnUiThread(new Runnable() {
            public void run() {
                tv.setText(s);
            }
        });
    }

    private void setTextViewVisibility( final TextView tv, final int v ) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Stops the fade animation started by showTimerText or showEffectText before the
                // view is hidden.
                if (v == View.GONE) tv.clearAnimation();
                tv.setVisibility(v);
            }
        });
    }

    private void startAnimation( final TextView tv, final Animation anim ) {
        runOnUiThread(new Runnable() {
            public void run() {
                tv.startAnimation( anim );
            }
        });
    }

    // TImer Text Change
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void changeTimerText() {
        // Cycles OFF to 2, 2 to 5, 5 to OFF, changing the button icon to match; any other text
        // leaves both unchanged.
        String tt = timerText.getText().toString();
        if( tt.equals("OFF") ) {
            showTimerText( timerText, "2" );
            timerButton.setBackgroundResource(R.drawable.timer2);
        } else if( tt.equals("2") ) {
            showTimerText( timerText, "5" );
            timerButton.setBackgroundResource(R.drawable.timer5);
        } else if( tt.equals("5") ) {
            showTimerText( timerText, "OFF" );
            timerButton.setBackgroundResource(R.drawable.timer);
        }
    }

    // Flash Mode
    private void switchFlashMode() {
        // The button's tag holds the flash state and cycles autoMode to alwaysMode to neverMode to
        // autoMode. Each step passes the matching AE mode to the fragment; a tag outside these
        // three changes nothing.
        String tag = flashButton.getTag().toString();

        if( "autoMode".equals( tag ) ) {
            cameraFragment.setFlashMode( CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH );
            flashButton.setTag("alwaysMode");
            flashButton.setBackgroundResource(R.drawable.flash_always_mode);
        } else if( "alwaysMode".equals( tag ) ) {
            cameraFragment.setFlashMode( CaptureRequest.CONTROL_AE_MODE_OFF );
            flashButton.setTag("neverMode");
            flashButton.setBackgroundResource(R.drawable.flash_never_mode);
        } else if( "neverMode".equals( tag ) ) {
           cameraFragment.setFlashMode( CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH );
            flashButton.setTag("autoMode");
            flashButton.setBackgroundResource(R.drawable.flash_auto_mode);
        }
    }

    // Taking the picture and restoring the timer text
    public void takePicture( final String tt ) {
        // Runs on the UI thread at the end of a countdown. It hides the count, captures, then
        // writes back the original setting tt, because the countdown left "0" in timerText and
        // changeTimerText and captureImage read that text as the setting.
        runOnUiThread(new Runnable() {
            public void run() {
                m.setTextViewVisibility(timerText, View.GONE);
                cameraFragment.takePicture();
                m.setText(timerText, tt);
                isCapturing = false;
            }
        });
    }

    // Capturing Image
    private void captureImage() {
        // With the timer OFF it captures at once; otherwise it starts one countdown thread, unless
        // one is already running.
        String tt = timerText.getText().toString();
        if( !tt.equals("OFF") ) {
            if( !isCapturing ) {
                isCapturing = true;
                Thread timerdisp = new Thread() {

                    // tt can only be "2" or "5" here, the non-OFF values changeTimerText writes.
                    int time = Integer.parseInt( tt );
                    @Override
                    public void run() {
                        isCapturing = true;
                        try {
                            showTimerText(timerText, String.valueOf(time));
                            sleep(1000);
                            // For tt "2" the thread shows 2, 1 and 0, sleeping one second after
                            // each, then captures, about three seconds in all. Each step calls run
                            // again on the same thread instead of looping.
                            if( time == 0 ) {
                                takePicture( tt );
                            } else {
                                time--;
                                this.run();
                            }
                        } catch( InterruptedException e ) {
                            e.printStackTrace();
                        }
                    }

                };

                timerdisp.start();
            }
        } else cameraFragment.takePicture();
    }

    // Asking for Permission at the runtime for Marshmallow+
    public boolean hasReadWritePermission()
    {
        // Below Android M the storage permission is granted at install, so the check passes
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestReadWritePermission()
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return;
        // When the system says an explanation should be shown, a dialog comes first: OK starts the
        // request and EXIT closes the activity. Otherwise the request starts right away.
        if( shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE) )
        {
            final Activity activity = this;
            AlertDialog errDialog = new AlertDialog.Builder(activity)
                    .setTitle("Permission Request")
                    .setMessage( getResources().getString(R.string.request_read_write_permission) )
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_WRITE_PERMISSION);
                        }
                    })
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            activity.finish();
                        }
                    })
                    .create();
            errDialog.show();
        }
        else
        {
            requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_WRITE_PERMISSION);
        }
    }

    // RANDOM EFFECT GENERATOR
    public void shuffleEffect() {
        // nextInt(15) gives 0 to 14. The method redraws until the id differs from curEffectId, so
        // a press always changes the effect; this needs at least two entries in the map.
        int tempId = new Random().nextInt(mapEffects.size());
        if( tempId == curEffectId ) {
            shuffleEffect();
        } else {
            curEffectId = tempId;
            applyEffects( curEffectId );
        }
    }

    // Apply Effects
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyEffects( int effectId ) {
        // effectId must be a key of mapEffects (0 to 14), or data is null. The name is shown and
        // the fragment rebuilds its preview session with the chosen key and value.
        EffectData data = mapEffects.get( effectId );
        showEffectText( effectText, data.effectName );
        cameraFragment.createCameraPreviewSession(data.key, data.value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_swap_camera:
                swapCamera();
                // After each swap the interstitial is shown, but only if one has finished loading.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                break;

            case R.id.ef0: applyEffects(0); break;
            case R.id.ef1: applyEffects(1); break;
            case R.id.ef2: applyEffects(2); break;
            case R.id.ef3: applyEffects(3); break;
            case R.id.ef4: applyEffects(4); break;
            case R.id.ef5: applyEffects(5); break;
            case R.id.ef6: applyEffects(6); break;
            case R.id.ef7: applyEffects(7); break;
            case R.id.ef8: applyEffects(8); break;
            case R.id.ef9: applyEffects(9); break;
            case R.id.ef10: applyEffects(10); break;
            case R.id.ef11: applyEffects(11); break;
            case R.id.ef12: applyEffects(12); break;
            case R.id.ef13: applyEffects(13); break;
            case R.id.ef14: applyEffects(14); break;

            case R.id.btn_timer:
                changeTimerText();
                break;
            case R.id.btn_flash:
                // The flash state only cycles when the fragment reports flash support; otherwise a
                // toast appears and the tag stays as it is.
                if (cameraFragment.hasFlashSupport())
                    switchFlashMode();
                else Toast.makeText(MainActivity.this, "Camera doesn't Support Flash.", Toast.LENGTH_SHORT).show();
                break;

            case R.id.btn_capture:
                // Checks on every press, so once permission is granted a later press captures.
                if( hasReadWritePermission() ) captureImage();
                else requestReadWritePermission();
                break;

            case R.id.btn_shuffle:
                shuffleEffect();
                break;

            case R.id.btn_effects:
                // Hiding starts the slide-down animation before setting INVISIBLE; showing sets
                // VISIBLE before starting the slide-up, so the animation plays on a visible view.
                if( effectsButtonContainer.getVisibility() == View.VISIBLE ) {
                    effectsButtonContainer.startAnimation( animSlideDown );
                    effectsButtonContainer.setVisibility(View.INVISIBLE);
                } else {
                    effectsButtonContainer.setVisibility(View.VISIBLE);
                    effectsButtonContainer.startAnimation( animSlideUp );
                }
                break;

        }
    }

    @Override
    public void onImageCapture(Uri uri) {
        // Only the path part of the Uri is passed; ShareImageActivity parses it back with
        // Uri.parse.
        Intent shareImageActivity = new Intent(this, ShareImageActivity.class);
        shareImageActivity.putExtra("uri", uri.getPath());
        startActivity( shareImageActivity );
    }
}
