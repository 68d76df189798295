/*
 * Numeric symbology ids plus a lookup from one-character type codes to display names. Only the
 * public ids are visible to other classes, and the 16 public symbology ids are exactly the keys of
 * Decoder's static map, so setSymbology accepts those and rejects the private ones.
 * getBarcodeTypeName uses a different key set: character codes, not these numbers.
 */
package com.briderex.decoder;

public class SymbologyID
{
	/**
	 * Ids rise in steps of one from 0x01 to 0x35; the private ones fill the gaps, so each value is
	 * used once.
	 */
	public static final int CODABAR    		= 0x01;
	public static final int CODE11    	 	= 0x02;
	public static final int CODE128    		= 0x03;
	public static final int CODE39     		= 0x04;
	private static final int CODE49    		= 0x05;
	public static final int CODE93     		= 0x06;
	private static final int COMPOSITE 		= 0x07;
	public static final int DATAMATRIX 		= 0x08;
	public static final int EAN8       		= 0x09;
	public static final int EAN13			= 0x0a;
	public static final int INT25      		= 0x0b;
	public static final int MAXICODE   		= 0x0c;
	public static final int MICROPDF   		= 0x0d;
	private static final int OCR       		= 0x0e;
	public static final int PDF417     		= 0x0f;
	private static final int POSTNET   		= 0x10;
	public static final int QR	       		= 0x11;
	private static final int RSS	   		= 0x12;
	public static final int UPCA	   		= 0x13;
	public static final int UPCE0	   		= 0x14;
	private static final int UPCE1	   		= 0x15;
	private static final int ISBT	   		= 0x16;
	private static final int BPO	   		= 0x17;
	private static final int CANPOST   		= 0x18;
	private static final int AUSPOST   		= 0x19;
	private static final int IATA25			= 0x1a;
	private static final int CODABLOCK  	= 0x1b;
	private static final int JAPOST			= 0x1c;
	private static final int PLANET			= 0x1d;
	private static final int DUTCHPOST 		= 0x1e;
	private static final int MSI 			= 0x1f;
	private static final int TLCODE39 		= 0x20;
	private static final int TRIOPTIC 		= 0x21;
	private static final int CODE32 		= 0x22;
	private static final int STRT25 		= 0x23;
	private static final int MATRIX25 		= 0x24;
	private static final int PLESSEY 		= 0x25;
	private static final int CHINAPOST 		= 0x26;
	private static final int KOREAPOST 		= 0x27;
	private static final int TELEPEN   		= 0x28;
	private static final int CODE16K   		= 0x29;
	private static final int POSICODE   	= 0x2a;
	private static final int COUPONCODE   	= 0x2b;
	private static final int USPS4CB   		= 0x2c;
	private static final int IDTAG   		= 0x2d;
	private static final int LABEL   		= 0x2e;
	public static final int GS1_128			= 0x2f;
	private static final int HANXIN   		= 0x30;
	private static final int GRIDMATRIX   = 0x31;
	private static final int POSTALS   = 0x32;
	private static final int POSTALS1   = 0x33;
	private static final int BOLOGIES   = 0x34;
	private static final int AZTEC   		= 0x35;

	/**
	 * These three lie above the symbology range and are not keys in Decoder's map, so setSymbology
	 * and getSymbology reject them.
	 */
	public static final int EXPOSURE        = 256;
	public static final int SAVE_IMAGE		= 259;

	public static final int DECODE_NUM		= 260;

	
	/**
	 * Compares the byte with character literals, so matching is case sensitive: 'd' gives Ean13
	 * and 'D' gives Ean8, 'e' gives Interleaved 2 of 5 and 'E' gives UPC-E/E1. Any other byte,
	 * including negative values and the numeric ids above, falls through; for example QR (0x11)
	 * matches no case.
	 */
	public static String getBarcodeTypeName(byte type)
	{
		String name;
		switch(type)
		{
			case 'a':		//codabar
				name = "Codabar";	
				break;
			case 'm':		//matrix25
				name = "Matrix 2 of 5";
				break;
			case 'e':		//int25
				name = "Interleaved 2 of 5";
				break;
			case 'b':		//code39
				name = "Code39";
				break;
			case 'i':		//code93
				name = "Code93";
				break;
			case 'j':		//code128
				name ="Code128";
				break;
			case 'D':		//ean8
				name ="Ean8";
				break;
			case 'd':		//ean13
				name ="Ean13";
				break;
			case 'h':		//code11
				name ="Code11";
				break;
			case 'g':		//msi
				name ="MSI";
				break;
			case 'c':		//upca
				name = "UPC-A";
				break;
			case 'E':		//upce0
				name = "UPC-E/E1";
				break;
			case 'r':		//pdf417
				name = "PDF417";
				break;
			case 'R':		//micropdf
				name = "Micro PDF417";
				break;
			case 'T':		//composteTLC39
				name = "UCC Composite/TLC 39";
				break;
			case 's':		//qrcode
				name = "QR Code";
				break;
			case 'w':		//datamatrix
				name = "DataMatrix";
				break;
			case 'x':		//maxicode
				name = "Maxicode";
				break;
			case 'f':		//iata25
				name = "IATA 2 of 5";
				break;
			case 'y':		//rss
				name = "RSS";
				break;
			case '=':		//trioptic
				name = "Trioptic Code 39";
				break;
			case '<':		//code32
				name = "Code32";
				break;
			case 't':		//telepen
				name = "Telepen";
				break;				
			
			case 'z':		//aztec
				name = "Aztec";
				break;
			case 'q':		//codablock
				name = "Codablock";
				break;
			case 'Q':		//chinapost
				name = "China Post";
				break;
				
			// The cases from here on carry no trailing comment; the returned string is the only
			// label.
			case 'I':
				name = "GS1-128";
				break;
				
			case '}':
				name = "RSS Expanded";
				break;

			case '{':
				name = "RSS Limited";
				break;

			case 'H':
				name = "HanXin";
				break;

			// Never returns null; an unmatched byte gets the literal unknown.
			default:
				name ="unknown";
				break;
		}
		
		return name;
	}
}
