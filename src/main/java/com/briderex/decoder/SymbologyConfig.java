package com.briderex.decoder;

/**
 * Configuration item numbers 1 to 16, one per option. Keep each number unique. The trailing notes
 * give the values each item accepts.
 */
public class SymbologyConfig
{
    public static final int CODE39_FULL_ASCII = 1;			//code39 full ascii:0 reject, 1-2 Full ASCII mode
    public static final int UPCA_CHECK_DIGIT_TRANSMIT = 2; 	//2 UPC-A /EAN13 check digit transmit		
    public static final int UPCA_2CHAR_ADDENDA = 3;			//2 UPC-A 2-char add-on codes		
    public static final int UPCA_5CHAR_ADDENDA = 4;			//2 UPC-A 5-char add-on codes
    public static final int UPCE_CHECK_DIGIT_TRANSMIT = 5;	//2 UPC-E check digit transmit	
    public static final int UPCE_2CHAR_ADDENDA = 6;			//2 UPC-E 2-char add-on codes
    public static final int UPCE_5CHAR_ADDENDA = 7;			//2 UPC-E 5-char add-on codes
    public static final int EAN13_CHECK_DIGIT_TRANSMIT = 8;//2 EAN13 check digit transmit
    public static final int EAN13_2CHAR_ADDENDA = 9;		//2 EAN13 2-char add-on codes
    public static final int EAN13_5CHAR_ADDENDA = 10;		//2 EAN13 5-char add-on codes
    public static final int EAN13_ISBN = 11;		        //2 EAN13 current only support ISBN
    public static final int EAN8_CHECK_DIGIT_TRANSMIT = 12;//2 EAN8 check digit transmit
    public static final int EAN8_2CHAR_ADDENDA = 13;		//2 EAN8 2-char add-on codes
    public static final int EAN8_5CHAR_ADDENDA = 14;		//2 EAN8 5-char add-on codes
    public static final int CODE11_CHECK_DIGIT_MODE = 15;	//code11 the number of check digits: 0-1,1-2
    public static final int MSI_CHECK_DIGIT_MODE = 16;		//MSI verify the check digit:0 1;1 2 0-1,1-2 
}
