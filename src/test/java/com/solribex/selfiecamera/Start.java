package com.solribex.selfiecamera;

import static android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's start under Robolectric, its Android host here. It plays the host's part and no more:
 * the camera device (a back lens "0" with flash and a front lens "1" without, through
 * ShadowCameraManager, with the CAMERA permission granted) and the renderer (the surface that the
 * fragment's TextureView would get). It launches MainActivity, the launcher, and writes a picture
 * of the screen to target/. Run it with `mvn -B test -Dtest=Start`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.RecordingSession.class)
public class Start {

    /** The camera stand-in's session, which also notes each request it accepts and its lens. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        static final List<CaptureRequest> previews = new CopyOnWriteArrayList<>();
        static final List<CaptureRequest> stills = new CopyOnWriteArrayList<>();
        static final List<String> lenses = new CopyOnWriteArrayList<>();
        @RealObject CameraCaptureSession session;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            lenses.add(session.getDevice().getId());
            previews.add(request);
            return 1;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            stills.add(request);
            return 1;
        }
    }

    static void addLens(String id, int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(LENS_FACING, facing);
        shadow.set(FLASH_INFO_AVAILABLE, flash);
        // 0x21 is the HAL's BLOB format, which getOutputSizes(ImageFormat.JPEG) reads.
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(640, 480)).addOutputSize(0x21, new Size(1280, 960)).build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    static void addLenses(boolean withFront) {
        RecordingSession.previews.clear();
        RecordingSession.stills.clear();
        RecordingSession.lenses.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.CAMERA);
        addLens("0", LENS_FACING_BACK, true);
        if (withFront) addLens("1", LENS_FACING_FRONT, false);
    }

    /** Runs what the UI and the camera's background threads have queued. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    /** Hands the fragment's TextureView the surface that the renderer would, so it opens its lens. */
    static void handSurface(Activity activity) {
        idle();
        TextureView view = (TextureView) activity.getFragmentManager().findFragmentById(R.id.camera_container).getView();
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        idle();
    }

    @Test
    public void start() throws Exception {
        addLenses(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handSurface(activity);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/camera-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Preview session on lens " + RecordingSession.lenses + ", effect mode "
                + RecordingSession.previews.get(0).get(CaptureRequest.CONTROL_EFFECT_MODE));
        System.out.println("Camera screen: " + file.getAbsolutePath());
    }
}
