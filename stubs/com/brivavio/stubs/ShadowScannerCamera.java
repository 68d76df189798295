/*
 * Stand-in for the scanner device's camera: Robolectric's ShadowCamera, whose parameters list the
 * focus modes that a real camera lists (ShadowCamera's list none), and which keeps the camera
 * last opened so that the host can hand it frames.
 */
package com.brivavio.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * open stores its Camera in a static field for getLastOpened, and each getParameters call sets the
 * current focusModes on the parameters it returns.
 */
@Implements(Camera.class)
public class ShadowScannerCamera extends ShadowCamera
{
    private static Camera lastOpened;
    /** The focus modes that the camera lists; a test may list others. */
    public static String[] focusModes = {Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE};

    @Implementation
    protected static Camera open()
    {
        lastOpened = ShadowCamera.open();
        return lastOpened;
    }

    public static Camera getLastOpened()
    {
        return lastOpened;
    }

    @Implementation
    protected Camera.Parameters getParameters()
    {
        Camera.Parameters parameters = super.getParameters();
        ShadowParameters shadowParameters = Shadow.extract(parameters);
        shadowParameters.setSupportedFocusModes(focusModes);
        return parameters;
    }
}
