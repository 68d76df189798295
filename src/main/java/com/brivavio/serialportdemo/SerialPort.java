/*
 * Wraps native serial-port routines from the SerialPort library, which is loaded when the class is
 * first used. connect opens a device at a baud rate and returns its descriptor, and disconnect
 * closes it.
 */
package com.brivavio.serialportdemo;

import java.io.FileDescriptor;

public class SerialPort {

    static {
        System.loadLibrary("SerialPort");
    }

    /**
     * @param path     打开路径
     * @param baudrate 波特率
     * @param flags    0
     * @return 串口设备描述符
     */
    private native FileDescriptor open(String path, int baudrate, int flags);

    private native void close();

    public SerialPort() {
    }

    public FileDescriptor connect(String path, int baudrate, int flags) {
        return open(path, baudrate, flags);
    }

    public void disconnect() throws NoSuchFieldException {
        close();
    }

    private native String stringFromJNI();
}
