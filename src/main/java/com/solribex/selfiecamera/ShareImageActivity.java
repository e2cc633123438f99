/*
 * Shows the captured image whose file path comes in the "uri" extra. When CameraFragment.cName
 * says the front camera was used, the displayed bitmap is mirrored. From there the image can be
 * shared to one package named in resources, shared through a system chooser, or copied into a
 * folder on external storage; sharing and saving both use the file at the path, not the mirrored
 * bitmap on screen. A banner and one interstitial load on create, and the interstitial is shown
 * after a save when ready.
 */
package com.solribex.selfiecamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareImageActivity extends Activity implements View.OnClickListener {

    private ImageView imageView;
    private ImageButton instagramButton, saveButton, shareButton;
    /**
     * Set in onCreate from the extra; saveImage reads its path as the source file.
     */
    Uri uri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);
        imageView = (ImageView) findViewById(R.id.image);
        uri = Uri.parse(getIntent().getStringExtra("uri"));
        imageView.setImageURI(uri);

        // Mirroring images taken with the front camera
        try {
            // If the drawable is not a BitmapDrawable, the cast throws, the empty catch skips the
            // mirroring, and the image set from the Uri stays.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if( CameraFragment.cName == Camera.CameraInfo.CAMERA_FACING_FRONT ) bitmap = rotateAndMirror( bitmap, 0, true );
            imageView.setImageBitmap(bitmap);
        } catch ( Exception e ) { }

        instagramButton = (ImageButton) findViewById(R.id.btn_instagram);
        saveButton = (ImageButton) findViewById(R.id.btn_save);
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        instagramButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Does nothing on close, so this class never requests a second interstitial after one is
        // shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {}
        });

        AdView mAdView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd.loadAd(adRequest);
    }


    // Rotating and Mirroring
    public static Bitmap rotateAndMirror(Bitmap b, int degrees, boolean mirror) {
        // Returns b unchanged when there is nothing to do or b is null.
        if ((degrees != 0 || mirror) && b != null) {
            Matrix m = new Matrix();
            // Mirror first.
            if (mirror) {
                // Flips x, then shifts right by the width. For width 480, a pixel at x 10 goes to
                // -10, then 470, so the image stays in bounds. The height is used for 90 and 270
                // degrees.
                m.postScale(-1, 1);
                // Maps -90 to 270. Java's % keeps the sign, so values below -360 stay negative,
                // and anything not a multiple of 90 reaches the throw.
                degrees = (degrees + 360) % 360;
                if (degrees == 0 || degrees == 180) {
                    m.postTranslate(b.getWidth(), 0);
                } else if (degrees == 90 || degrees == 270) {
                    m.postTranslate(b.getHeight(), 0);
                } else {
                    throw new IllegalArgumentException("Invalid degrees=" + degrees);
                }
            }
            // Rotate second.
            if (degrees != 0) {
                // Translate so center of image is at origin.
                m.postTranslate(-b.getWidth() / 2f, -b.getHeight() / 2f);
                // Rotate the image
                m.postRotate(degrees);
                // Translate back from origin centered reference to normal
                m.postTranslate(b.getWidth() / 2f, b.getHeight() / 2f);
            }
            try {
                // When createBitmap returns a new bitmap, the input is recycled, so callers must
                // use only the returned one. On OutOfMemoryError the input comes back unchanged.
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m,
                        true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {

            }
        }
        return b;
    }

    // IMAGE SHARE
    private void shareImage(String packageName) {
        // Sends the file from the extra as a stream with both URI grant flags set. An empty
        // packageName leaves the target open to any app in the chooser; otherwise only that
        // package is offered.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri phototUri = Uri.parse(getIntent().getStringExtra("uri"));
        File file = new File(phototUri.getPath());
        shareIntent.setType("image/png");
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if( !"".equals( packageName ) ) {
            shareIntent.setPackage(packageName);
        }
        startActivity( Intent.createChooser(shareIntent, "Share Via"));
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * gives false.
     */
    private boolean verifyPackage( final String packageName ) {
        boolean isFound = false;
        try {
            getPackageManager().getApplicationInfo(packageName, 0);
            isFound = true;
        } catch (PackageManager.NameNotFoundException e) {}
        return isFound;
    }

    InterstitialAd mInterstitialAd;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_instagram:
                // The target package name comes from a string resource; if it is not installed, a
                // toast appears instead of the share.
                final String packageName = getResources().getString( R.string.insta_package_name );
                if( verifyPackage( packageName ) )
                    shareImage( packageName );
                else Toast.makeText(this, getResources().getString( R.string.app_not_found ), Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_save:
                saveImage();
                if (mInterstitialAd.isLoaded()) mInterstitialAd.show();
                break;
            case R.id.btn_share:
                shareImage("");
                break;
        }
    }

    /**
     * Copies the original file into SelfieCamera under external storage, creating the folder if
     * needed. The name is "Image-" plus a 14-digit year-to-second timestamp plus ".jpg".
     */
    private void saveImage() {
        File sdCard = Environment.getExternalStorageDirectory();
        String root = sdCard.toString();
        File myDir = new File(root, "/SelfieCamera");
        myDir.mkdirs();

        // Adding Current Date to the Image name
        SimpleDateFormat m_sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String n = m_sdf.format(new Date());

        String fname = "Image-" + n + ".jpg";
        File destFile = new File( myDir, fname );
        File srcFile = new File( uri.getPath() );

        // The whole file moves in one transferFrom call. Closing the channels by hand before
        // try-with-resources closes them again is harmless, because closing a closed channel has
        // no effect. Any exception shows the error toast.
        try (FileChannel src = new FileInputStream(srcFile).getChannel();
             FileChannel dst = new FileOutputStream(destFile).getChannel()) {
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            Toast.makeText(ShareImageActivity.this, "Image saved to : " + destFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            // Asks the media scanner to index the new file so media apps can list it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
        } catch( Exception e ) {
            e.printStackTrace();
            Toast.makeText(ShareImageActivity.this, "Error occured While Saving!!!", Toast.LENGTH_SHORT).show();
        }
    }

}
