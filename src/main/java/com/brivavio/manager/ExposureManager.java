/*
 * Writes an exposure value over the I2C device /dev/i2c-3 through the native I2c calls, split into
 * a high and a low byte, and caches the last value written.
 */
package com.brivavio.manager;

import com.brivavio.i2cdemo.I2c;

public class ExposureManager {
	private  final static String FILE_PATH = "/dev/i2c-3";
	
	private static ExposureManager instance = null;
	private int exposure;

	public static ExposureManager getInstance()
	{
		if (instance == null)
		{
			instance = new ExposureManager();
		}
		
		return instance;
	}
	private ExposureManager()
	{		
	}
	
	public int  open(){
		return I2c.open(FILE_PATH);	
	}
	
	public int close(){
		return I2c.close();
	}
	
	public void write(int exp){
		// Example: 0x1234 formats as "1234" and becomes bytes 0x12 and 0x34; 0x12 goes to register
		// 0x3501 and 0x34 to 0x3502, one byte each.
		String hexStr = String.format("%04x",  exp);
		byte[] expBytes = StrToBytes(hexStr);
		byte[] lowByte = {expBytes[1]};
		
	    I2c.write(expBytes, 0x36, 0x3501, 1);
		I2c.write(lowByte, 0x36, 0x3502, 1);
		
		exposure = exp;
	}
	
	public int getExposure()
	{
		return exposure;
	}
	
	public int read(){
		return I2c.read(0x36, 0x3501, 2);
	}
	
	public static void destoryInstance()
	{
		if (instance != null)
		{
			instance = null;
		}
	}
	
	/**
	 * Parses pairs of hex digits; null or blank input gives an empty array.
	 */
	private static byte[] StrToBytes(String s) 
     { 
        if (s==null||s.trim().equals("")){ 
           return new byte[0]; 
        } 
        byte[] bytes = new byte[s.length()/2]; 
        for (int i= 0;i<s.length()/2;i++){ 
           String subStr = s.substring(i*2, i*2+2); 
           bytes[i] = (byte)Integer.parseInt(subStr, 16); 
        } 
         return bytes; 
     } 
}
