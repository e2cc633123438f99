/*
 * Drives MainActivity under Robolectric with the lenses, permissions and recording capture session
 * from Start, then checks the recorded preview and still CaptureRequests along with views,
 * dialogs, toasts and started activities. launch clears the recorded lists, adds the lenses and
 * hands the fragment its surface so the back lens opens. Static state in CameraFragment.cName and
 * MainActivity.isCapturing outlives a test, so resetStatics restores it before each one. Work on
 * other threads is awaited with Thread.sleep and then flushed with Start.idle.
 */
package com.solribex.selfiecamera;

import static com.solribex.selfiecamera.Start.RecordingSession.lenses;
import static com.solribex.selfiecamera.Start.RecordingSession.previews;
import static com.solribex.selfiecamera.Start.RecordingSession.stills;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Routes every capture session in this class through RecordingSession, so requests land in lenses,
 * previews and stills.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingSession.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void resetStatics() {
        // A test that swaps lenses changes this static, and the next test would otherwise open the
        // front lens first.
        CameraFragment.cName = Camera.CameraInfo.CAMERA_FACING_BACK;
        MainActivity.isCapturing = false;
    }

    private void launch(boolean withFront, boolean storage) {
        // Also clears the recorded lists and grants CAMERA; storage is granted only where a
        // capture must go through.
        Start.addLenses(withFront);
        if (storage) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a surface the fragment's TextureView never triggers openCamera.
        Start.handSurface(activity);
    }

    /** Clicks, then lets the label threads post their changes and the UI thread run them. */
    private void click(int id, long waitMs) throws InterruptedException {
        activity.findViewById(id).performClick();
        // With waitMs 0 the queues are still flushed; a nonzero wait lets threads started by the
        // click reach their posts first.
        Thread.sleep(waitMs);
        Start.idle();
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private int background(int id) {
        // Returns the drawable resource id the background was made from, so tests compare against
        // R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startOpensBackLensPreviewWithControlsAndBanner() {
        launch(true, false);
        // lenses gets a device id per repeating request, so "[0]" means exactly one preview on
        // back lens "0".
        assertEquals("[0]", lenses.toString());
        assertEquals(CaptureRequest.CONTROL_EFFECT_MODE_OFF, (int) previews.get(0).get(CaptureRequest.CONTROL_EFFECT_MODE));
        assertTrue(activity.findViewById(R.id.adView) instanceof com.google.android.gms.ads.AdView);
        // The effects panel starts hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.effect_btn_container).getVisibility());
    }

    @Test
    public void closedInterstitialLoadsAnother() throws Exception {
        launch(true, false);
        Field listener = InterstitialAd.class.getDeclaredField("adListener");
        Field request = InterstitialAd.class.getDeclaredField("request");
        listener.setAccessible(true);
        request.setAccessible(true);
        // With the stored request cleared, a non-null request after onAdClosed shows that closing
        // the ad started another load.
        request.set(activity.mInterstitialAd, null);
        ((AdListener) listener.get(activity.mInterstitialAd)).onAdClosed();
        assertNotNull(request.get(activity.mInterstitialAd));
    }

    @Test
    public void lensWaitsForCameraPermissionAskedOnce() {
        Start.addLenses(true);
        // Denied after addLenses granted it, so openCamera has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Start.handSurface(activity);
        // A fragment's request goes out as the system's permission screen.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(permission.CAMERA, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // No preview was requested while the permission is missing.
        assertTrue(lenses.isEmpty());
        // A pause and resume with the permission still denied starts no second request screen.
        controller.pause().resume();
        Start.idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.CAMERA);
        // Once granted, the next resume opens the back lens, since the surface already exists.
        controller.pause().resume();
        Start.idle();
        assertEquals("[0]", lenses.toString());
    }

    @Test
    public void swapOpensFrontLensAndBack() throws Exception {
        launch(true, false);
        click(R.id.btn_swap_camera, 0);
        // After a swap a surface is handed again before the new lens opens.
        Start.handSurface(activity);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraFragment.cName);
        // One preview on back lens "0", then one on front lens "1".
        assertEquals("[0, 1]", lenses.toString());
        click(R.id.btn_swap_camera, 0);
        Start.handSurface(activity);
        assertEquals("[0, 1, 0]", lenses.toString());
    }

    @Test
    public void swapWithoutFrontLensShowsDialog() throws Exception {
        launch(false, false);
        click(R.id.btn_swap_camera, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With only the back lens added, the swap leaves cName on back facing and shows this
        // message.
        assertEquals("No other Camera Found!!!", shadowOf(dialog).getMessage().toString());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraFragment.cName);
    }

    @Test
    public void timerCyclesOffTwoFiveOffAndHidesLabel() throws Exception {
        launch(true, false);
        // The first press shows "2" with the timer2 image. After the second press, 900 ms is long
        // enough for the label to be gone while the button shows timer5.
        click(R.id.btn_timer, 100);
        assertEquals("2", text(R.id.timer_text).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.timer_text).getVisibility());
        assertEquals(R.drawable.timer2, background(R.id.btn_timer));
        click(R.id.btn_timer, 900);
        assertEquals(View.GONE, text(R.id.timer_text).getVisibility());
        assertEquals(R.drawable.timer5, background(R.id.btn_timer));
        click(R.id.btn_timer, 100);
        assertEquals("OFF", text(R.id.timer_text).getText().toString());
        assertEquals(R.drawable.timer, background(R.id.btn_timer));
    }

    @Test
    public void flashCyclesAeModesIntoStillCapture() throws Exception {
        launch(true, true);
        // Each value is the CONTROL_AE_MODE expected in the still taken after the matching flash
        // press, paired by index with images.
        int[] modes = {3, 0, 2};
        int[] images = {R.drawable.flash_always_mode, R.drawable.flash_never_mode, R.drawable.flash_auto_mode};
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_flash, 0);
            assertEquals(images[i], background(R.id.btn_flash));
            click(R.id.btn_capture, 0);
            // Storage is granted and no timer is set, so each press adds exactly one still and
            // stills.get(i) is the i-th.
            assertEquals(modes[i], (int) stills.get(i).get(CaptureRequest.CONTROL_AE_MODE));
        }
        // Three presses bring the flash back to its starting auto state.
        assertEquals("autoMode", activity.findViewById(R.id.btn_flash).getTag());
    }

    @Test
    public void flashOnLensWithoutFlashShowsToast() throws Exception {
        launch(true, false);
        // Front lens "1" has no flash, so the flash press only shows a toast and keeps the tag.
        click(R.id.btn_swap_camera, 0);
        click(R.id.btn_flash, 0);
        assertEquals("Camera doesn't Support Flash.", ShadowToast.getTextOfLatestToast());
        assertEquals("autoMode", activity.findViewById(R.id.btn_flash).getTag());
    }

    @Test
    public void effectRebuildsPreviewAndShowsName() throws Exception {
        launch(true, false);
        // ef11 sets a white-balance key rather than an effect mode, and the latest preview carries
        // it; the label is compared exactly as the app spells it.
        click(R.id.ef11, 100);
        CaptureRequest last = previews.get(previews.size() - 1);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT, (int) last.get(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals("INCANDECENT", text(R.id.effect_text).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.effect_text).getVisibility());
        // After 1600 ms the label has been hidden again.
        Thread.sleep(1600);
        Start.idle();
        assertEquals(View.GONE, text(R.id.effect_text).getVisibility());
    }

    @Test
    public void shuffleNeverRepeatsCurrentEffect() throws Exception {
        launch(true, false);
        String previous = null;
        for (int i = 0; i < 30; i++) {
            click(R.id.btn_shuffle, 0);
            CaptureRequest last = previews.get(previews.size() - 1);
            // The effect and white-balance pair identifies each shuffle; previous starts as null,
            // so the first comparison always passes.
            String effect = last.get(CaptureRequest.CONTROL_EFFECT_MODE) + "/" + last.get(CaptureRequest.CONTROL_AWB_MODE);
            assertNotEquals(previous, effect);
            previous = effect;
        }
    }

    @Test
    public void effectsButtonShowsAndHidesPanel() throws Exception {
        launch(true, false);
        View panel = activity.findViewById(R.id.effect_btn_container);
        // Checked without idling: the panel is shown at once with a slide animation attached.
        activity.findViewById(R.id.btn_effects).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.getAnimation() instanceof TranslateAnimation);
        click(R.id.btn_effects, 0);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void captureWithoutStorageAsksForItThenRationaleAfterDenial() throws Exception {
        launch(true, false);
        // Without storage the press asks for it, and no still goes out.
        click(R.id.btn_capture, 0);
        assertEquals(permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(stills.isEmpty());

        // Once a rationale is due, the next press shows a dialog whose negative button finishes
        // the activity.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.btn_capture, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_read_write_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureAtOnceCarriesEffectAndOpensShareScreenWithPath() throws Exception {
        launch(true, true);
        // ef3 is expected to set CONTROL_EFFECT_MODE_MONO, which the still repeats.
        click(R.id.ef3, 0);
        click(R.id.btn_capture, 0);
        assertEquals(1, stills.size());
        assertEquals(CaptureRequest.CONTROL_EFFECT_MODE_MONO, (int) stills.get(0).get(CaptureRequest.CONTROL_EFFECT_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) stills.get(0).get(CaptureRequest.CONTROL_AE_MODE));

        // The stand-in lens never delivers a JPEG, so the fragment's listener is called as it would be.
        activity.onImageCapture(Uri.fromFile(new File("/sdcard/selfie_capture.jpg")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), next.getComponent().getClassName());
        // The "uri" extra holds the file path, not the URI string.
        assertEquals("/sdcard/selfie_capture.jpg", next.getStringExtra("uri"));
    }

    @Test
    public void countdownCapturesOnceAndIgnoresPressesWhileCounting() throws Exception {
        launch(true, true);
        click(R.id.btn_timer, 100);
        // Starts a countdown with the timer on "2".
        click(R.id.btn_capture, 300);
        assertTrue(MainActivity.isCapturing);
        // At 2.3 s after the first press nothing is captured yet; at 3.8 s exactly one still
        // exists, so the second press added no capture.
        click(R.id.btn_capture, 2000);
        assertTrue(stills.isEmpty());
        Thread.sleep(1500);
        Start.idle();
        assertEquals(1, stills.size());
        // Afterwards the label shows the timer setting again.
        assertEquals("2", text(R.id.timer_text).getText().toString());
    }
}
