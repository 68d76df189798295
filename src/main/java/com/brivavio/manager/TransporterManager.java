/*
 * Drives a transporter through a serial device. A lazily created singleton opens the port at the
 * configured baud rate and wraps its descriptor in an output stream. revolve then writes a setup
 * frame, waits, and writes a run frame. open must succeed before revolve, because revolve does
 * nothing while the output stream is null. close disconnects and clears the stream and descriptor
 * so a later open can reconnect, and destroyInstance drops the singleton so the next getInstance
 * builds a fresh manager.
 */
package com.brivavio.manager;

import com.brivavio.serialportdemo.SerialPort;
import com.brivavio.utils.BrivavioLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 此管理类的主要功能为Transporter业务处理以及Transporter的串口初始化
 */
public class TransporterManager {
    /**
     * Transporter转动前的设置参数
     */
    private static final byte[] SET_DATA = {(byte) 0x85, 0x01, 0x46, 0x00, 0x7F, 0x04, 0x00, 0x3C};
    /**
     * Transporter转动参数
     */
    private static final byte[] RUN_DATA = {(byte) 0x8A, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};
    /**
     * Transporter转动设备路径
     */
    private static final String FILE_PATH = "/dev/ttyS1";
    /**
     * Shared singleton, created on the first getInstance and cleared by destroyInstance.
     */
    private static TransporterManager instance = null;
    /**
     * Transporter串口
     */
    private SerialPort transSerialPort;
    /**
     * 波特率，默认为38400
     */
    private int baudRate = 38400;
    /**
     * Transporter转动串口相关信息
     */
    private FileDescriptor fileDescriptor;
    /**
     * Transporter串口输出流
     */
    private FileOutputStream fileOutputStream;
    /**
     * Transporter转动串口文件流
     */
    private File transDevice;
    /**
     * Transporter串口开启标志
     */
    private boolean open = false;

    /**
     * TransporterManager实例化方法
     */
    public static TransporterManager getInstance() {
        // 单例设计模式，构造方法为private修饰
        if (instance == null) {
            instance = new TransporterManager();
        }
        return instance;
    }

    /**
     * 无参构造方法
     */
    private TransporterManager() {
        BrivavioLog.trace();
        if (transSerialPort == null) {
            // 实例化串口对象
            transSerialPort = new SerialPort();
        }
        if (transDevice == null) {
            // 实例化文件流对象
            transDevice = new File(FILE_PATH);
        }
    }

    /**
     * 主要功能为打开Transporter串口，以及初始化该串口的输出流
     *
     * @return 打开标志
     */
    public boolean open() {
        BrivavioLog.trace();
        // Repeated open calls return true without reconnecting, so a baud rate set while the port
        // is open only applies after close and a new open.
        if (open) {
            BrivavioLog.d("trans SerialPort has already open");
            return true;
        }
        try {
            String filePath = transDevice.getAbsolutePath();
            if (transSerialPort != null) {
                // 打开Transporter转动串口
                fileDescriptor = transSerialPort.connect(filePath, baudRate, 0);
            }
            // A null descriptor from connect counts as failure and falls through to the log below,
            // leaving open false.
            if (fileDescriptor != null) {
                open = true;
                // 初始化Transporter串口输出流
                fileOutputStream = new FileOutputStream(fileDescriptor);
                BrivavioLog.d("trans SerialPort open successful");
                return true;
            }
        } catch (Exception e) {
            BrivavioLog.e(e);
        }
        BrivavioLog.e("trans SerialPort open failed...");
        return false;
    }

    /**
     * 发送Transporter转动指令
     */
    public void revolve(int delayTime) {
        BrivavioLog.trace();
        try {
            // 发送Transporter转动指令
            if (fileOutputStream != null) {
                // 发送Transporter转动指令，其中包括设置参数和开始下发转动
                sendData(SET_DATA);
                // delayTime is in milliseconds. A negative value makes sleep throw, which is
                // logged below, and RUN_DATA is then never sent.
                Thread.sleep(delayTime);
                sendData(RUN_DATA);
            }
        } catch (Exception e) {
            BrivavioLog.e(e);
        }
    }

    /**
     * Transporter 串口关闭方法，管理类销毁前调用该方法以保证设备可循环使用
     */
    public void close() {
        BrivavioLog.trace();
        if (!open) {
            BrivavioLog.d("trans SerialPort has already close");
            return;
        }
        try {
            // 关闭Transporter串口
            if (transSerialPort != null) {
                transSerialPort.disconnect();
                fileDescriptor = null;
                // Clearing fileOutputStream makes revolve and sendData do nothing until the next
                // successful open.
                fileOutputStream = null;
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
     * 向Transporter串口发送数据
     */
    private void sendData(byte[] data) {
        BrivavioLog.trace();
        try {
            // Each frame is followed by a single newline byte and flushed at once, so the frame
            // and its terminator reach the port before revolve's delay starts.
            if (fileOutputStream != null) {
                // 向Transport串口输出流写入数据
                fileOutputStream.write(data);
                fileOutputStream.write('\n');
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            BrivavioLog.e(e);
        }
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Only open reads this value, so a change takes effect on the next connect.
     */
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }
}
