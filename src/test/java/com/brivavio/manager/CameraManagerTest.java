/*
 * Tests CameraManager against Robolectric's camera shadow, reached through
 * ShadowScannerCamera.getLastOpened, and the view's fake surface holder. The preview runs only
 * while a surface exists, stops when the surface goes and restarts when it returns. Frames reach
 * the frame callback and getLastImage as the same array. The preview size is set even when the
 * camera lacks continuous focus, and the display orientation follows the screen rotation for back
 * and front cameras.
 */
package com.brivavio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.brivavio.ScannerHost;
import com.brivavio.stubs.ShadowScannerCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest
{
    private SurfaceView surfaceView;
    private CameraManager cameraManager;

    @Before
    public void setUp()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        surfaceView = new SurfaceView(activity);
        cameraManager = CameraManager.getInstance(activity, surfaceView);
    }

    @After
    public void tearDown()
    {
        cameraManager.closeCamera();
        // closeCamera before destroyInstance, so the next test's getInstance makes a fresh
        // manager.
        CameraManager.destroyInstance();
    }

    @Test
    public void previewsFrames()
    {
        assertTrue(cameraManager.openCamera(ScannerHost.WIDTH, ScannerHost.HEIGHT));
        ShadowCamera camera = shadowOf(ShadowScannerCamera.getLastOpened());
        // startPreview succeeds without a surface, but the preview itself begins only when
        // surfaceCreated fires.
        assertTrue(cameraManager.startPreview());
        assertFalse("no preview without a surface", camera.isPreviewing());
        ScannerHost.createSurface(surfaceView);
        assertTrue(camera.isPreviewing());

        List<byte[]> frames = new ArrayList<>();
        cameraManager.setFrameCallback(frames::add);
        byte[] frame = new byte[ScannerHost.WIDTH * ScannerHost.HEIGHT * 3 / 2];
        camera.invokePreviewCallback(frame);
        // assertSame: the callback and getLastImage both hold the preview array itself.
        assertSame(frame, frames.get(0));
        assertSame(frame, cameraManager.getLastImage());

        // the preview stops with its surface and starts again on the new one
        ScannerHost.destroySurface(surfaceView);
        assertFalse(camera.isPreviewing());
        ScannerHost.createSurface(surfaceView);
        assertTrue(camera.isPreviewing());

        cameraManager.stopPreview();
        assertFalse(camera.isPreviewing());
        cameraManager.closeCamera();
        // closeCamera also releases the camera.
        assertTrue(camera.isReleased());
    }

    @Test
    public void setsThePreviewSizeWithoutContinuousFocus()
    {
        // focusModes is a static field, so it is restored in finally to keep the other tests on
        // the default list.
        String[] focusModes = ShadowScannerCamera.focusModes;
        ShadowScannerCamera.focusModes = new String[] {Camera.Parameters.FOCUS_MODE_AUTO};
        try
        {
            assertTrue(cameraManager.openCamera(320, 240));
        }
        finally
        {
            ShadowScannerCamera.focusModes = focusModes;
        }
        // The requested 320x240 is read back from the camera's own parameters.
        Camera.Size size = ShadowScannerCamera.getLastOpened().getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
    }

    @Test
    public void turnsTheDisplayWithTheScreen()
    {
        cameraManager.openCamera(ScannerHost.WIDTH, ScannerHost.HEIGHT);
        ShadowCamera camera = shadowOf(ShadowScannerCamera.getLastOpened());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // The same info object is changed in place below, so the front-camera case reuses this
        // registration.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        cameraManager.adjustCameraDisplayOrientation(Surface.ROTATION_270);
        // Back camera: (90 - 270 + 360) % 360 = 180 for a screen turned 270 degrees.
        assertEquals(180, camera.getDisplayOrientation());

        // a front camera's image is mirrored
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        cameraManager.adjustCameraDisplayOrientation(Surface.ROTATION_0);
        // Front camera: (270 + 0) % 360 = 270, then mirrored as (360 - 270) % 360 = 90.
        assertEquals(90, camera.getDisplayOrientation());
    }
}
