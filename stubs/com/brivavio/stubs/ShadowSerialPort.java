/*
 * Stand-in for the scanner device's native library SerialPort: a Robolectric shadow of
 * com.brivavio.serialportdemo.SerialPort that opens the device file read-write. The system
 * property serialport.root names a folder under which device paths are looked up (so /dev/ttyS3
 * can be a FIFO that a test writes); without it the path is used as given. Java can't set a baud
 * rate or flags: they are taken and ignored.
 */
package com.brivavio.stubs;

import com.brivavio.serialportdemo.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * open keeps the RandomAccessFile whose descriptor it returns so that close can close it; a failed
 * open returns null and leaves device unchanged.
 */
@Implements(SerialPort.class)
public class ShadowSerialPort
{
    private RandomAccessFile device;

    @Implementation
    protected FileDescriptor open(String path, int baudrate, int flags)
    {
        String root = System.getProperty("serialport.root");
        try
        {
            device = new RandomAccessFile(root == null ? new File(path) : new File(root, path), "rw");
            return device.getFD();
        } catch (IOException e)
        {
            return null;
        }
    }

    @Implementation
    protected void close() throws IOException
    {
        if (device != null)
        {
            device.close();
            device = null;
        }
    }
}
