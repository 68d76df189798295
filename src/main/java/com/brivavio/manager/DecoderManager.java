/*
 * Wraps a shared barcode Decoder. open connects the decoder for one image size, allocates a frame
 * buffer and disables every listed symbology, so callers must then enable symbologies through
 * setProperty. decodeImage copies a frame into that buffer, runs a multi-decode capped by
 * maxDecodeNum and turns each result into a string. Both this instance and the decoder live in
 * static fields.
 */
package com.brivavio.manager;

import android.content.Context;

import com.briderex.decoder.DecodeResult;
import com.briderex.decoder.Decoder;
import com.briderex.decoder.SymbologyID;
import com.brivavio.utils.BrivavioLog;
import com.brivavio.utils.StringUtils;

import java.util.Arrays;

public class DecoderManager
{
	private static DecoderManager instance = null;
	/**
	 * Static, so the decoder survives destroyInstance and is reused by the next instance.
	 */
	private static Decoder decoder = null;
	private byte[] imageBuffer = null;
	/**
	 * Caps the number of barcodes decoded per image; setMaxDecodeNum keeps it between 1 and 10.
	 */
	private int maxDecodeNum = 1;
	
	public static DecoderManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DecoderManager(context);
		}
		
		return instance;
	}
	
	private DecoderManager(Context context)
	{
		if (decoder == null)
		{
			decoder = Decoder.getInstance(context.getApplicationContext());
		}		
	}
	
	/**
	 * A connect result of 1 counts as success; imageBuffer exists only after that, so decodeImage
	 * needs a successful open first.
	 */
	public boolean open(int width, int height)
	{
		BrivavioLog.trace();
		
		if (decoder != null)
		{
			int ret = decoder.connect(width, height);
			if (ret == 1)
			{
				imageBuffer = new byte[width * height * 3 / 2];	
				// The buffer starts filled with the byte 40; bytes past the end of a shorter frame
				// keep that value in decodeImage.
				Arrays.fill(imageBuffer, (byte)40);	
				// Every symbology starts disabled, so nothing decodes until callers enable the
				// ones they need.
				setAllSymbology(0);
			}
			else
			{
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	public void close()
	{
		BrivavioLog.trace();
		
		if (decoder != null)
		{
			decoder.disconnect();
		}
	}
	
	public static void destroyInstance()
	{
		if (instance != null)
		{
			instance = null;
		}
	}
	
	/**
	 * Applies one value to the sixteen listed symbologies; any others keep their setting.
	 */
	public void setAllSymbology(int nSymEnable)
	{
		if (decoder == null)
		{
			return;
		}
		
		decoder.setSymbology(SymbologyID.CODABAR, nSymEnable);
		decoder.setSymbology(SymbologyID.CODE11, nSymEnable);
		decoder.setSymbology(SymbologyID.CODE128, nSymEnable);
		decoder.setSymbology(SymbologyID.CODE39, nSymEnable);
		decoder.setSymbology(SymbologyID.CODE93, nSymEnable);
		decoder.setSymbology(SymbologyID.DATAMATRIX, nSymEnable);
		decoder.setSymbology(SymbologyID.EAN8, nSymEnable);
		decoder.setSymbology(SymbologyID.EAN13, nSymEnable);
		decoder.setSymbology(SymbologyID.INT25, nSymEnable);
		decoder.setSymbology(SymbologyID.MAXICODE, nSymEnable);
		decoder.setSymbology(SymbologyID.MICROPDF, nSymEnable);
		decoder.setSymbology(SymbologyID.PDF417, nSymEnable);
		decoder.setSymbology(SymbologyID.QR, nSymEnable);
		decoder.setSymbology(SymbologyID.UPCA, nSymEnable);
		decoder.setSymbology(SymbologyID.UPCE0, nSymEnable);
		decoder.setSymbology(SymbologyID.GS1_128, nSymEnable);
	}
	
	public int setProperty(int nPropertyId, int value)
	{
		BrivavioLog.trace();
		
		if (decoder != null)
		{
			// Any id goes straight to setSymbology, so property ids share the symbology id space;
			// -1 means there is no decoder.
			return decoder.setSymbology(nPropertyId, value);
		}
		
		return -1;
	}
	
	public int getProperty(int nPropertyId)
	{
		BrivavioLog.trace();
		
		if (decoder != null)
		{
			return decoder.getSymbology(nPropertyId);
		}
		
		return -1;
	}
	
	public int setMaxDecodeNum(int maxDecodeNum)
	{
		BrivavioLog.trace();

		// Accepts 1 to 10 inclusive: 10 is stored and returns 1, while 0 or 11 return -1 and keep
		// the old value.
		if (maxDecodeNum > 10 || maxDecodeNum < 1)
		{
			return -1;
		}
		
		this.maxDecodeNum = maxDecodeNum;
		return 1;
	}
	
	public int getMaxDecodeNum()
	{
		BrivavioLog.trace();
		
		return maxDecodeNum;
	}
	
	public int activate()
	{
		BrivavioLog.trace();
		// Always returns -1.
		return -1;
	}

	public void setTimeout(int timeout)
	{
		BrivavioLog.trace();
		
		if (decoder != null)
		{
			decoder.setDecodeTimeout(timeout);
		}
	}
	
	/**
	 * Returns null when there is no decoder or nothing decodes; otherwise returns an array sized
	 * by the reported count.
	 */
	public String[] decodeImage(byte[] imageData)
	{
		BrivavioLog.trace();
		
		if (decoder != null)
		{
			System.arraycopy(imageData, 0, imageBuffer, 0, imageData.length);
			
			long start_time = System.currentTimeMillis();
			// The returned count sizes the result array and bounds the getMultiResult indexes
			// below.
			int count = decoder.multiDecode(imageBuffer, maxDecodeNum);		
			long end_time = System.currentTimeMillis();
			long decodeTime = end_time - start_time;
			
			BrivavioLog.d("\r\ndecode time >>>>>> " + decodeTime + "ms\r\n" 
						+ "success decode num >>>>>> " + count + "\r\n"
						+ "max decode num >>>>>> " + maxDecodeNum);
			
			if (count > 0)
			{
				String[] barcodeArr = new String[count];
				for (int i=0; i<count; i++)
				{
					// A fresh result object for each index keeps data from the previous barcode
					// out; an entry with zero length stays null in the array.
					DecodeResult decodeResult = new DecodeResult(); 
					decoder.getMultiResult(decodeResult, i);
					
					if (decodeResult.length > 0)
					{
						barcodeArr[i] = StringUtils.getBarcodeString(decodeResult.byteBarcodeData);
					}
				}
				
				return barcodeArr;
			}
			else
			{
				BrivavioLog.d("decode failed...");
			}
		}
		
		return null;
	}
}
