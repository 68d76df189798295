package com.brivavio.i2cdemo;

public class I2c 
{ 
    /**
     * Loads libnative.so when the class is first used; if it cannot be loaded, that first use
     * fails with UnsatisfiedLinkError.
     */
    static 
    {
        System.loadLibrary("native");   
    }
    
	/**
	 * 打开一个指定的I2C设备
	 * @param path
	 * @return  返回打开后文件句柄，即设置参数时使用
	 */
    public static native int open(String path);  
    
    /**
     * 关闭已打开的I2C设备
     */
    public static native int close();  
    
    /**
     * 向从设备写入数据
     * @param buffer
     * @param slaveAddress
     * @param reg
     * @param len
     */
    public static native int write(byte[] buffer, int slaveAddress, int reg, int len);  
    
    /**
     * 从从设备读出数据
     * @param slaveAddress
     * @param reg
     * @param len
     */
    public static native int read(int slaveAddress, int reg, int len);  
}
