/*
 * Runs a Camera2 preview on a TextureView the fragment builds itself, takes single JPEG stills
 * into one fixed external-storage file, and hands that file's URI to the listener on the UI
 * thread. The lens opens only once the fragment is resumed, which starts the background
 * HandlerThread, and the texture surface exists, whichever of the two happens second. onPause
 * closes the session, device and reader before stopping that thread. The stored control pair and
 * flash mode are reapplied on every session rebuild and still capture. Camera, session and
 * ImageReader callbacks all run on the background handler.
 */
package com.solribex.selfiecamera;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Shows the live Camera2 preview of the lens that cName names on a TextureView and takes still
 * JPEG photos, handing each saved file to the OnImageCaptureListener.
 */
public class CameraFragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * Receives the file URI of each saved photo; saveImage calls it on the UI thread.
     */
    public interface OnImageCaptureListener {
        void onImageCapture(Uri uri);
    }

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Camera.CameraInfo facing of the lens to open. Static, so ShareImageActivity can tell which
     * lens took the last photo.
     */
    public static int cName = Camera.CameraInfo.CAMERA_FACING_BACK;

    public boolean isOpeningActivity = false;

    private OnImageCaptureListener imageCaptureListener;
    private TextureView textureView;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * Set on the first request, so openCamera asks for the camera at most once per fragment
     * instance.
     */
    private boolean cameraPermissionAsked = false;

    // Kept for every session rebuild and still capture; the flash starts on auto, as the flash
    // button does.
    private CaptureRequest.Key<Integer> effectKey = CaptureRequest.CONTROL_EFFECT_MODE;
    /**
     * Only one control pair is stored, so passing a white-balance key replaces an earlier effect
     * key rather than adding to it.
     */
    private int effectValue = CaptureRequest.CONTROL_EFFECT_MODE_OFF;
    /**
     * Only takePicture reads this; the preview request never sets CONTROL_AE_MODE.
     */
    private int flashMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    public void setImageCaptureListener(OnImageCaptureListener listener) {
        imageCaptureListener = listener;
    }

    /**
     * Takes a CONTROL_AE_MODE value; no session is rebuilt, so it applies from the next
     * takePicture call.
     */
    public void setFlashMode(int aeMode) {
        flashMode = aeMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TextureView is the fragment's whole view, and the fragment listens for its surface
        // so the lens opens when the surface arrives.
        textureView = new TextureView(getActivity());
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh thread on each resume, since onPause quits and joins the previous one;
        // openCamera and every callback need backgroundHandler set first.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // When the surface already exists, as after a pause, onSurfaceTextureAvailable does not
        // fire again, so the lens is opened here instead.
        if (textureView.isAvailable()) openCamera();
    }

    @Override
    public void onPause() {
        // Camera objects are released while their handler thread still runs.
        closeCamera();
        backgroundThread.quitSafely();
        try {
            // Waits for messages already queued on the background looper, such as a saveImage in
            // progress, before the fragment pauses.
            backgroundThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    private CameraManager getCameraManager() {
        return (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
    }

    // Camera.CameraInfo's CAMERA_FACING_FRONT is 1 but CameraCharacteristics' LENS_FACING_FRONT
    // is 0, so cName is mapped before the lenses are searched.
    private String getCameraId(int lensFacing) throws CameraAccessException {
        CameraManager manager = getCameraManager();
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // Returns the first id whose facing matches, or null when no lens has it, as for a
            // front request on a back-only device.
            if (facing != null && facing == lensFacing) return id;
        }
        return null;
    }

    private String getCurrentCameraId() throws CameraAccessException {
        // Example: cName 1 (CAMERA_FACING_FRONT) maps to LENS_FACING_FRONT; any other cName value
        // maps to the back lens.
        return getCameraId(cName == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
    }

    /**
     * Looks for any front lens regardless of cName; an access failure counts as no front lens.
     */
    public boolean hasFrontFacingCamera() {
        try {
            return getCameraId(CameraCharacteristics.LENS_FACING_FRONT) != null;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /**
     * Checks the lens cName currently selects, so after a swap to a lens without flash this
     * returns false.
     */
    public boolean hasFlashSupport() {
        try {
            String id = getCurrentCameraId();
            return id != null && Boolean.TRUE.equals(
                    getCameraManager().getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        } catch (CameraAccessException e) {
            return false;
        }
    }

    private void openCamera() {
        // Below API level M the runtime check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getActivity().checkSelfPermission(permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission dialog pauses this screen, and onResume opens the lens once it is
            // granted; asking only once keeps a denial from asking again on every resume.
            if (!cameraPermissionAsked) {
                cameraPermissionAsked = true;
                requestPermissions(new String[]{permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }
        try {
            String id = getCurrentCameraId();
            // With no lens of the chosen facing, nothing opens and the preview stays blank.
            if (id == null) return;
            CameraManager manager = getCameraManager();
            StreamConfigurationMap map = manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size largest = null;
            for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                // Long products keep width times height from overflowing int. Example: of 640x480
                // (307200) and 1280x960 (1228800), 1280x960 wins.
                if (largest == null || (long) size.getWidth() * size.getHeight() > (long) largest.getWidth() * largest.getHeight()) {
                    largest = size;
                }
            }
            // The reader holds up to two images, and its surface is added to every session so
            // stills can target it.
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage returns the newest queued image; saveImage closes it
                    // after copying.
                    saveImage(reader.acquireLatestImage());
                }
            }, backgroundHandler);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // Runs on the background thread and builds the session at once with the stored
                    // control pair.
                    createCameraPreviewSession(effectKey, effectValue);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // With cameraDevice cleared, later rebuilds return early and a pending
                    // onConfigured drops its session.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is nulled, so a second call finds nothing to close and onConfigured sees the lens
     * gone.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Keeps the pair for later rebuilds and still captures, and, once the lens is open, rebuilds
     * the session with a repeating preview request that sets key to value.
     */
    public void createCameraPreviewSession(CaptureRequest.Key<Integer> key, int value) {
        // Stored even while no lens is open, so onOpened later applies the latest pair.
        effectKey = key;
        effectValue = value;
        if (cameraDevice == null) return;
        try {
            // Only one session exists at a time; the old one is closed before a new one is
            // requested.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            // Needs the TextureView's SurfaceTexture to exist, which holds when reached from
            // onOpened after the surface callback.
            Surface surface = new Surface(textureView.getSurfaceTexture());
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(key, value);
            // Both the texture and the reader surface are configured, so takePicture can capture
            // into the reader without a rebuild.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // A lens closed while the session was configuring leaves the session
                            // neither kept nor started.
                            if (cameraDevice == null) return;
                            captureSession = session;
                            try {
                                // The repeating request targets only the texture surface, so
                                // preview frames never fill the reader.
                                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void takePicture() {
        // Without a configured session, before the lens opens or after onPause, a press does
        // nothing.
        if (captureSession == null) return;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // The still repeats the preview's control pair plus the flash mode; e.g. after a mono
            // effect with flash untouched it carries CONTROL_EFFECT_MODE_MONO and
            // CONTROL_AE_MODE_ON_AUTO_FLASH.
            builder.set(effectKey, effectValue);
            builder.set(CaptureRequest.CONTROL_AE_MODE, flashMode);
            // The result arrives as an image in imageReader, whose listener saves it.
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // Runs on the background thread when the JPEG arrives; the listener is called on the UI thread.
    private void saveImage(Image image) {
        // A JPEG Image has a single plane that holds the compressed bytes.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // Closed right after copying, which frees a reader slot before the slower file write.
        image.close();
        // Each capture overwrites this same file.
        final File file = new File(Environment.getExternalStorageDirectory(), "selfie_capture.jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            // After a write failure the listener is not called.
            return;
        }
        Activity activity = getActivity();
        // If the fragment is no longer attached, the file stays written but no listener is called.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                imageCaptureListener.onImageCapture(Uri.fromFile(file));
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // First arrival of the surface; onResume covers a surface that already existed.
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
