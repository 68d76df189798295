/*
 * Wraps the native FsaDecoder library: the constructor loads it, connect records the frame size
 * and initialises the native decoder, then decode, or multiDecode followed by getMultiResult, runs
 * on frames of that size. A static map caches the enable state (0 or 1) of each supported
 * symbology. setSymbology changes an entry only after the native call returns 1, getSymbology
 * reads only this cache, and disconnect resets every entry to 0. getInstance hands out one shared
 * Decoder, but the constructor is public too, and any Decoder built with it still shares the
 * static map. setDecodeTimeout turns one value into the native search and attempt limits.
 */
package com.briderex.decoder;

import android.content.Context;
import android.util.SparseIntArray;

import com.brivavio.utils.DeviceUtils;
import com.brivavio.utils.BrivavioLog;

public class Decoder
{
    /**
     * Shared instance created lazily by getInstance; disconnect also uses it for the native
     * Disconnect call.
     */
    private static Decoder instance = null;

    /**
     * Static, so every Decoder shares it; the keys are the 16 symbology ids that setSymbology and
     * getSymbology accept, and the values are the last enable state confirmed by the native
     * library, 0 or 1. -1 is never stored, so lookups use it to mark an unknown id.
     */
    private static SparseIntArray symbologyArray = null;
    static
    {
        // Every entry starts at 0, so getSymbology reports each symbology as disabled until
        // setSymbology succeeds for it, whatever the native library itself starts with.
        symbologyArray = new SparseIntArray();

        // default
        symbologyArray.put(SymbologyID.CODABAR, 0);//disable
        symbologyArray.put(SymbologyID.QR, 0);//disable
        symbologyArray.put(SymbologyID.EAN13, 0);//disable
        symbologyArray.put(SymbologyID.UPCA, 0);//disable
        symbologyArray.put(SymbologyID.UPCE0, 0);//disable
        symbologyArray.put(SymbologyID.EAN8, 0);//disable
        symbologyArray.put(SymbologyID.CODE11, 0);//disable
        symbologyArray.put(SymbologyID.CODE128, 0);//disable
        symbologyArray.put(SymbologyID.INT25, 0);//disable
        symbologyArray.put(SymbologyID.CODE39, 0);//disable
        symbologyArray.put(SymbologyID.PDF417, 0);//disable
        symbologyArray.put(SymbologyID.DATAMATRIX, 0);//disable
        symbologyArray.put(SymbologyID.MAXICODE, 0);//disable
        symbologyArray.put(SymbologyID.MICROPDF, 0);//disable
        symbologyArray.put(SymbologyID.CODE93, 0);//disable
        symbologyArray.put(SymbologyID.GS1_128, 0);//disable
    }

    private Context context = null;

    /**
     * Frame size set by connect; both stay 0 before it, which makes the size check in decode and
     * multiDecode accept any array.
     */
    private int width;
    private int height;


    /**
     * Returns the first Decoder built; the context passed on any later call is ignored.
     */
    public static Decoder getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new Decoder(context);
        }

        return instance;
    }

    public Decoder(Context context)
    {
        BrivavioLog.trace();
        try
        {
            // Loads the native library behind every native method below; context is set only after
            // the load returns.
            System.loadLibrary("FsaDecoder");
            this.context = context;
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }
    }

    public int decode(byte[] image, DecodeResult decodeResult)
    {
        BrivavioLog.trace();
        // A frame of width x height needs width*height*3/2 bytes (a 4:2:0 YUV layout), e.g.
        // 640x480 needs 460800; shorter arrays return -1 without reaching native code, longer ones
        // are accepted.
        if (image.length < width * height * 3 / 2)
        {
            BrivavioLog.e("image is invalid");
            return -1;
        }

        // The result code comes straight from the native call, which fills decodeResult.
        return DecodeImage(image, decodeResult, width, height);
    }

    public int multiDecode(byte[] image, int nMaxNum)
    {
        BrivavioLog.trace();
        if (image.length < width * height * 3 / 2)
        {
            BrivavioLog.e("image is invalid");
            return -1;
        }

        // nMaxNum goes to the native call unchanged; the results are then read one at a time with
        // getMultiResult.
        return DecodeImageMultiBarcode(image, width, height, nMaxNum);
    }

    public int getMultiResult(DecodeResult decodeData, int nIndex)
    {
        // Reads result nIndex of the last multiDecode into decodeData; there is no index check on
        // the Java side.
        return GetMultiResult(decodeData, nIndex);
    }

    public int setSymbology(int mId, int nEnable)
    {
        BrivavioLog.trace();
        try
        {
            // Ids missing from the map return -1 before any native call.
            if (symbologyArray.get(mId, -1) == -1)
            {
                BrivavioLog.e("not support the symbology id");
                return -1;
            }

            // Only 0 and 1 are accepted, the two values the cache holds.
            if (nEnable != 1 && nEnable != 0)
            {
                BrivavioLog.e("not support the value");
                return -1;
            }

            int ret = -1;
            if (nEnable == 1)
            {
                ret = EnableSymbology(mId);
            } else
            {
                ret = DisableSymbology(mId);
            }

            // Native success is exactly 1; any other code leaves the cache unchanged and returns
            // -1, so the cache only follows confirmed changes.
            if (ret != 1)
            {
                return -1;
            }

            symbologyArray.put(mId, nEnable);
            BrivavioLog.d("set symbologyId success");

            // ret is 1 here.
            return ret;
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }

        return -1;
    }

    public int getSymbology(int mId)
    {
        BrivavioLog.trace();
        try
        {
            // Answers from the cache without asking the native library; unknown ids give -1 and
            // are also logged.
            int ret = symbologyArray.get(mId, -1);

            if (ret == -1)
            {
                BrivavioLog.e("not support the symbology id");
            }

            return ret;
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }

        return -1;
    }

    public void setDecodeTimeout(int nTimeOut)
    {
        BrivavioLog.trace();
        // Accepts 100 to 5000 inclusive; values outside are logged and ignored, leaving the
        // earlier limits in place.
        if (nTimeOut < 100 || nTimeOut > 5000)
        {
            BrivavioLog.e("not support the timeout value");
            return;
        }

        try
        {
            // The search limit gets half the value and the attempt limit all of it, e.g. 1000 sets
            // 500 and 1000.
            SetDecodeSearchLimit(nTimeOut / 2);
            SetDecodeAttemptLimit(nTimeOut);
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }
    }

    /**
     * 连接解码库
     *
     * @param width  图片宽
     * @param height 图片高
     * @return 1代表成功；其他值代表失败
     */
    public int connect(int width, int height)
    {
        BrivavioLog.trace();
        // Stored before native initialisation, so decode checks against this size even when
        // InitDecoder fails.
        this.width = width;
        this.height = height;
        try
        {
            // 调用初始化解密器,先读IMEI号，成功后再调用SDK
            String imei_str = DeviceUtils.getIMEI(context);
            // A null IMEI skips InitEncrypt, but InitDecoder still runs.
            if (imei_str != null)
            {
                InitEncrypt(context);
            } else
            {
                BrivavioLog.e("read the IMEI failed");
            }

            int ret = InitDecoder(width, height);
            if (ret != 1)
            {
                BrivavioLog.e("init decoder failed , error id = " + ret);
            }

            // 1 means success; other native codes are logged and returned as they are, and an
            // exception gives -1.
            return ret;
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }

        return -1;
    }

    /**
     * 不用时，关闭解码库
     */
    public void disconnect()
    {
        BrivavioLog.trace();
        try
        {
            // Goes through the shared instance, so the native Disconnect runs only once
            // getInstance has created one.
            if (instance != null)
            {
                instance.Disconnect();
            }

            // Resets every cached flag to 0; writing to existing keys keeps the map's size and
            // order, so the index loop visits each entry once. If Disconnect throws, this reset is
            // skipped.
            for (int pos = 0; pos < symbologyArray.size(); pos++)
            {
                int key = symbologyArray.keyAt(pos);
                symbologyArray.put(key, 0);
            }
        } catch (Exception e)
        {
            BrivavioLog.e(e);
        }
    }

    private void printProperty()
    {
        BrivavioLog.trace();
        // Logs each cached id with its flag, in ascending id order.
        for (int pos = 0; pos < symbologyArray.size(); pos++)
        {
            int key = symbologyArray.keyAt(pos);
            int value = symbologyArray.get(key);
            BrivavioLog.d("key:" + key + ";value:" + value);
        }
    }

    /**
     * Native entry points resolved from the library loaded in the constructor; setSymbology and
     * connect treat a return of 1 as success.
     */
    private native int Disconnect();

    private native int EnableSymbology(int mId);

    private native int DisableSymbology(int mId);

    private native int SetDecodeSearchLimit(int nSearchLimit);

    private native int SetDecodeAttemptLimit(int nAttemptLimit);

    private native int InitDecoder(int w, int h);

    private native int DecodeImage(byte[] imageData, DecodeResult decodeData, int w, int h);

    private native int InitEncrypt(Object obj);

    private native int setDecoderImageCenter(int cx, int cy);

    private native int setDecoderImageRoi(int l, int t, int r, int b, int w, int h, int f, int a);

    private native int ConfigSymbology(int id, int item, int nValue);

    private native int DecodeImageMultiBarcode(byte[] imageData, int w, int h, int nMaxNum);

    private native int GetMultiResult(DecodeResult decodeData, int nIndex);
}
