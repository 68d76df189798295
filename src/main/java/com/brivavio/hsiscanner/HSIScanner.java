/*
 * Process-wide wrapper over HSIManager that tracks whether the scanner is open. getInstance builds
 * it once, and the constructor fetches the HSIManager singleton with the given context and
 * SurfaceView. open and close forward to the manager and change the open flag only when the call
 * succeeds. setParams and getParams return ERROR until open has succeeded. destroyInstance drops
 * both the manager singleton and this one, so the next getInstance starts closed.
 */
package com.brivavio.hsiscanner;

import android.content.Context;
import android.view.SurfaceView;

import com.brivavio.callback.CompleteCallback;
import com.brivavio.manager.HSIManager;
import com.brivavio.utils.BrivavioLog;

public class HSIScanner
{
    private static HSIScanner instance = null;

    private HSIManager hsiManager = null;
    private boolean open = false;

    /**
     * The arguments matter only on the first call; later calls return the existing scanner bound
     * to its first SurfaceView.
     */
    public static HSIScanner getInstance(Context context, SurfaceView surfaceView)
    {
        if (instance == null)
        {
            instance = new HSIScanner(context, surfaceView);
        }

        return instance;
    }

    private HSIScanner(Context context, SurfaceView surfaceView)
    {
        if (hsiManager == null)
        {
            // hsi的使用必须先设置SurfaceView
            hsiManager = HSIManager.getInstance(context, surfaceView);
        }
    }

    /**
     * Always returns ERROR (-1).
     */
    public int requestLicense()
    {

        return General.ERROR;
    }

    public boolean open(int width, int height)
    {
        BrivavioLog.trace();
        // An already open scanner returns true at once, so a different width and height on a
        // repeat call are ignored until close.
        if (open)
        {
            return true;
        }
        try
        {
            if (hsiManager != null)
            {
                if (hsiManager.open(width, height))
                {
                    open = true;
                    return true;
                }
            }
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }

        return false;
    }

    public void close()
    {
        BrivavioLog.trace();
        // Closing when not open does nothing; open stays true if the manager's close throws.
        if (!open)
        {
            return;
        }

        try
        {
            if (hsiManager != null)
            {
                hsiManager.close();
                open = false;
            }
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }
    }

    public static void destroyInstance()
    {
        BrivavioLog.trace();
        try
        {
            // Does not call close first, and the open flag lives on the dropped instance, so a new
            // getInstance starts with open false.
            HSIManager.destroyInstance();

            if (instance != null)
            {
                instance = null;
            }
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }
    }

    public int setParams(int no, int value)
    {
        BrivavioLog.trace();
        if (!open)
        {
            return General.ERROR;
        }

        if (hsiManager != null)
        {
            // Returns the manager's code unchanged.
            return hsiManager.setProperty(no, value);
        }

        return General.ERROR;
    }

    public int getParams(int no)
    {
        BrivavioLog.trace();
        if (!open)
        {
            return General.ERROR;
        }

        if (hsiManager != null)
        {
            return hsiManager.getProperty(no);
        }

        return General.ERROR;
    }

    public void setCompleteCallback(CompleteCallback completeCallback)
    {
        if (hsiManager != null)
        {
            hsiManager.setCompleteCallback(completeCallback);
        }
    }
}
