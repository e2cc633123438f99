/*
 * Checks ShareImageActivity by launching it with the Intent that MainActivity.onImageCapture
 * starts, aimed at a small PNG in a temporary folder. The photo's red left half and blue right
 * half make mirroring visible from a single pixel. The save, share and Instagram buttons are
 * checked through written files, toasts, broadcasts and the chooser intents started. The static
 * rotateAndMirror is also called directly with a bad angle.
 */
package com.solribex.selfiecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * NATIVE graphics gives real pixel reads and PNG encoding, which photo and leftPixel rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A photo whose left half is red and right half blue, at the path MainActivity passes on. */
    private File photo() throws Exception {
        // A 4x2 bitmap: columns 0 and 1 red, columns 2 and 3 blue.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 2; x < 4; x++) for (int y = 0; y < 2; y++) bitmap.setPixel(x, y, Color.BLUE);
        File file = folder.newFile("selfie_capture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the share screen the way MainActivity.onImageCapture does. */
    private ShareImageActivity open(File file, int cName) {
        // Set before MainActivity is built, so the share screen sees the lens under test.
        CameraFragment.cName = cName;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses the app's own hand-off, so the Intent extras match real use.
        main.onImageCapture(Uri.fromFile(file));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
    }

    private int leftPixel(ShareImageActivity activity) {
        ImageView image = (ImageView) activity.findViewById(R.id.image);
        // Pixel (0, 0) stays red unless the image was flipped horizontally, which makes it blue.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private Intent sharedIntent(ShareImageActivity activity, int button) {
        activity.findViewById(button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Returns the Intent wrapped in the chooser after checking its action and title.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void previewIsMirroredOnlyForFrontLens() throws Exception {
        File file = photo();
        assertEquals(Color.RED, leftPixel(open(file, Camera.CameraInfo.CAMERA_FACING_BACK)));
        // Back lens: red at the left; front lens: blue there, so only the front preview is
        // mirrored.
        assertEquals(Color.BLUE, leftPixel(open(file, Camera.CameraInfo.CAMERA_FACING_FRONT)));
    }

    @Test
    public void saveCopiesBytesToSelfieCameraAndScans() throws Exception {
        File file = photo();
        ShareImageActivity activity = open(file, Camera.CameraInfo.CAMERA_FACING_FRONT);
        activity.findViewById(R.id.btn_save).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "SelfieCamera").listFiles();
        // Exactly one file in SelfieCamera, named "Image-" plus 14 digits and ".jpg".
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Image-\\d{14}\\.jpg"));
        // The saved file matches the source byte for byte, even though the front-lens preview was
        // mirrored.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals("Image saved to : " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The first broadcast asks the media scanner to index the new file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void saveOfMissingFileShowsError() throws Exception {
        // The file never exists, so saving shows the error toast.
        ShareImageActivity activity = open(new File(folder.getRoot(), "gone.jpg"), Camera.CameraInfo.CAMERA_FACING_BACK);
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Error occured While Saving!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsFileThroughChooser() throws Exception {
        File file = photo();
        Intent send = sharedIntent(open(file, Camera.CameraInfo.CAMERA_FACING_BACK), R.id.btn_share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // No package is set, so any app can take the share.
        assertEquals(null, send.getPackage());
    }

    @Test
    public void instagramSharesOnlyWhenInstalled() throws Exception {
        ShareImageActivity activity = open(photo(), Camera.CameraInfo.CAMERA_FACING_BACK);
        activity.findViewById(R.id.btn_instagram).performClick();
        // Before the package is installed, the press shows a toast and starts nothing.
        assertEquals(activity.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        assertEquals("com.instagram.android", sharedIntent(activity, R.id.btn_instagram).getPackage());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rotateAndMirrorRejectsDegreesOffNinety() {
        // 45 is not a multiple of 90, so the call throws IllegalArgumentException.
        ShareImageActivity.rotateAndMirror(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 45, true);
    }
}
