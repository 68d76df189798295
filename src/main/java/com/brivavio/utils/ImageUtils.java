/*
 * Converts an NV21 camera frame to ARGB pixels with the usual YUV-to-RGB formulas and writes it as
 * a lossless PNG to a folder on external storage. Write failures are logged, not thrown, and the
 * bitmap is recycled either way.
 */
package com.brivavio.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils
{
    private static final String IMAGE_DIR = "HSIScanner";

    /**
     * Saves an NV21 frame (width*height*3/2 bytes) as a colour PNG named name + ".png" in the
     * HSIScanner folder of the external storage.
     */
    public static void SaveImageAsPNG(String name, byte[] frame, int width, int height)
    {
        File dir = new File(Environment.getExternalStorageDirectory(), IMAGE_DIR);
        // a barcode may hold a '/', which a file name can't
        File file = new File(dir, name.replace('/', '_') + ".png");
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            // NV21: the Y plane, then one V and one U byte for each 2x2 block
            int uv = width * height + (y / 2) * width;
            for (int x = 0; x < width; x++)
            {
                int lum = frame[y * width + x] & 0xff;
                // x & ~1 rounds x down to even, so pixels 6 and 7 share the V byte at uv+6 and the
                // U byte at uv+7.
                int v = (frame[uv + (x & ~1)] & 0xff) - 128;
                int u = (frame[uv + (x & ~1) + 1] & 0xff) - 128;
                colors[y * width + x] = Color.rgb(clamp(lum + 1.402f * v),
                        clamp(lum - 0.344f * u - 0.714f * v), clamp(lum + 1.772f * u));
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        // An existing folder makes mkdirs return false, which is ignored; the stream below opens
        // either way.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        } finally
        {
            bitmap.recycle();
        }
    }

    private static int clamp(float value)
    {
        // Rounds, then holds the result in 0..255. For example, lum 255 with v 127 gives about
        // 433, which becomes 255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
