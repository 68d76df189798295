/*
 * Reads the device id through the telephony system service. Any exception is logged and turned
 * into null instead of thrown, so callers must handle a null id.
 */
package com.brivavio.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils
{
    /**
     * The device id from TelephonyManager, or null when it can't be read.
     */
    public static String getIMEI(Context context)
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }

        return null;
    }
}
