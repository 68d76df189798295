/*
 * Single-method listener that receives a byte array with an int size.
 */
package com.brivavio.callback;

public interface WeightCallback
{
    public void onDataCallback(byte[] data, int size);
}
