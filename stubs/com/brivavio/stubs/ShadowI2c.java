/*
 * Stand-in for the scanner device's native library "native": a Robolectric shadow of
 * com.brivavio.i2cdemo.I2c in which the camera sensor on the I2C bus is a register file of bytes,
 * one per slave address and register. A register never written reads 0.
 */
package com.brivavio.stubs;

import com.brivavio.i2cdemo.I2c;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes store bytes at consecutive registers and reads pack them back big-endian, all in one
 * static map keyed by address (high 32 bits) and register.
 */
@Implements(I2c.class)
public class ShadowI2c
{
    private static final Map<Long, Byte> registers = new HashMap<>();

    @Implementation
    protected static int open(String path)
    {
        return 1;
    }

    @Implementation
    protected static int close()
    {
        return 0;
    }

    @Implementation
    protected static int write(byte[] buffer, int slaveAddress, int reg, int len)
    {
        for (int i = 0; i < len; i++)
        {
            registers.put(key(slaveAddress, reg + i), buffer[i]);
        }
        return len;
    }

    /** The len registers from reg on, big-endian. */
    @Implementation
    protected static int read(int slaveAddress, int reg, int len)
    {
        int value = 0;
        for (int i = 0; i < len; i++)
        {
            value = (value << 8) | (registers.getOrDefault(key(slaveAddress, reg + i), (byte) 0) & 0xff);
        }
        return value;
    }

    private static long key(int slaveAddress, int reg)
    {
        return ((long) slaveAddress << 32) | (reg & 0xffffffffL);
    }
}
