/*
 * Single-method listener that receives a raw byte array.
 */
package com.brivavio.callback;

public interface FrameCallback
{
    public void onFrameCallback(byte[] data);
}
