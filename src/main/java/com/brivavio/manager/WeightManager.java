/*
 * Collects weight readings from a serial device. A singleton opens the port for reading at the
 * configured baud rate and starts a background thread that repeatedly reads into a buffer and
 * hands reads longer than eight bytes to the registered callback. The reader thread and the caller
 * share the stop flag, the enable flag, the callback and the current thread reference; the two
 * flags are volatile because the reader polls them. close stops the loop, drops the callback and
 * thread reference, and disconnects, so after a reopen the callback must be registered again.
 */
package com.brivavio.manager;

import com.brivavio.callback.WeightCallback;
import com.brivavio.serialportdemo.SerialPort;
import com.brivavio.utils.BrivavioLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 此管理类的主要功能为Weight模块数据采集、业务处理以及Weight串口初始化
 */

public class WeightManager {
    /**
     * Weight串口设备文件路径
     */
    private static final String FILE_PATH = "/dev/ttyS3";
    /**
     * Shared singleton, created on the first getInstance and cleared by destroyInstance without
     * closing the port.
     */
    private static WeightManager instance = null;
    /**
     * Weight读取线程停止标志
     */
    private volatile boolean stopReadThread = false;
    /**
     * Weight串口
     */
    private SerialPort weightSerialPort;
    /**
     * 波特率
     */
    private int baudRate = 4800;
    /**
     * 读取线程
     */
    private ReadThread readThread;
    /**
     * Weight串口相关信息
     */
    private FileDescriptor fileDescriptor;
    /**
     * Weight串口文件流
     */
    private File weightDevice;
    /**
     * Weight串口输入流
     */
    private InputStream inputStream;
    /**
     * 数据回调接口
     */
    private WeightCallback weightCallback;
    /**
     * Weight模块决策标志
     */
    private volatile boolean enable = true;
    /**
     * Weight串口开启标志
     */
    private boolean open = false;

    /**
     * WeightManager管理类实例化方法
     */
    public static WeightManager getInstance() {
        // 单例设计模式，构造方法为private修饰
        if (instance == null) {
            instance = new WeightManager();
        }
        return instance;
    }

    /**
     * 无参构造方法
     */
    private WeightManager() {
        BrivavioLog.trace();
        if (weightSerialPort == null) {
            // 实例化串口对象
            weightSerialPort = new SerialPort();
        }
        if (weightDevice == null) {
            // 实例化文件流对象
            weightDevice = new File(FILE_PATH);
        }
    }

    /**
     * 主要功能为打开Weight串口，以及初始化该串口的输入流
     *
     * @return 打开标志
     */
    public boolean open() {
        BrivavioLog.trace();
        if (open) {
            BrivavioLog.d("weight SerialPort has already open");
            return true;
        }
        try {
            String filePath = weightDevice.getAbsolutePath();
            if (weightSerialPort != null) {
                // 打开weight串口
                fileDescriptor = weightSerialPort.connect(filePath, baudRate, 0);
            }
            if (fileDescriptor != null) {
                // Reopening resets enable to true, undoing any earlier setEnable(false).
                enable = true;
                open = true;
                //初始化weight串口输入流
                inputStream = new FileInputStream(fileDescriptor);
                stopReadThread = false;
                if (readThread == null) {
                    readThread = new ReadThread();
                    readThread.start();
                }
                BrivavioLog.d("weight SerialPort open successful");
                return true;
            }
        } catch (Exception e) {
            BrivavioLog.e(e);
        }
        BrivavioLog.e("weight SerialPort open failed...");
        return false;
    }

    /**
     * Weight 串口关闭方法，管理类销毁前调用该方法以保证设备可循环使用
     */
    public void close() {
        BrivavioLog.trace();
        if (!open) {
            BrivavioLog.d("weight SerialPort has already close");
            return;
        }
        try {
            // The callback is dropped first so that data read once close has begun is not
            // delivered.
            weightCallback = null;
            enable = false;
            stopReadThread = true;
            // Nulling readThread lets the next open start a new reader.
            readThread = null;
            // 关闭weight串口
            if (weightSerialPort != null) {
                weightSerialPort.disconnect();
                fileDescriptor = null;
                open = false;
            }
        } catch (Exception e) {
            BrivavioLog.e(e);
        }
    }

    /**
     * 销毁实例对象，此代码执行后表明Manager将销毁不再可用
     */
    public static void destroyInstance() {
        // 置空该实例对象，释放内存空间
        if (instance != null)
            instance = null;
    }

    /**
     * 此方法用于设置weight数据回调接口
     *
     * @param weightCallback 回调接口实现类
     */
    public void setWeightCallback(WeightCallback weightCallback) {
        this.weightCallback = weightCallback;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Passing false pauses delivery without closing the port; the reader loop keeps running but
     * skips reading until enable is true again.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 数据轮循读取线程
     */
    private class ReadThread extends Thread {

        /**
         * One 200-byte buffer is reused for every read, so the callback sees data that the next
         * read overwrites and must copy what it keeps; only the first size bytes are valid.
         */
        byte[] buffer = new byte[200];

        @Override
        public void run() {
            BrivavioLog.d("read weight runnable start");
            // A loop that a close and reopen have replaced stops after its read returns.
            while (!stopReadThread && readThread == this) {
                // 读取Weight输出的数据
                if (enable) {
                    try {
                        // read blocks until the port delivers data or the stream fails.
                        int size = inputStream.read(buffer);
                        // 只回调长度大于8的数据
                        if (size > 8) {
                            if (weightCallback != null) {
                                weightCallback.onDataCallback(buffer, size);
                            }
                        }
                        Thread.sleep(50);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            BrivavioLog.d("read weight runnable stop");
        }
    }
}
