/*
 * A plain holder whose public fields the native decode calls fill for each barcode read.
 */
package com.briderex.decoder;

public class DecodeResult {
	public String barcodeData;
	public byte[] byteBarcodeData;
	public byte codeId;
	public byte aimId;
	public byte aimModifier;
	public int length;
	public int Parity;
	public int AppendType;
	public int AppendIndex;
	public int AppendTotal;
}
