/*
 * Tests Decoder under Robolectric on NV21 frames drawn by ScannerHost. Each test first connects at
 * ScannerHost's 640x480 size and disconnects afterwards. The tests cover single and multiple
 * decoding, the symbology flags and the values they refuse, and frames that are too short. The
 * timeout range is checked only by counting the refusal messages logged under the HSIScanner tag.
 */
package com.briderex.decoder;

import static org.junit.Assert.assertEquals;

import com.brivavio.ScannerHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest
{
    private Decoder decoder;

    @Before
    public void setUp()
    {
        decoder = Decoder.getInstance(RuntimeEnvironment.getApplication());
        // The frames passed later must match this size; one byte short of it is refused in
        // decodeRefusesAShortFrame.
        assertEquals(1, decoder.connect(ScannerHost.WIDTH, ScannerHost.HEIGHT));
    }

    @After
    public void tearDown()
    {
        decoder.disconnect();
    }

    @Test
    public void decodesAFrame() throws Exception
    {
        byte[] frame = ScannerHost.barcodeFrame();
        assertEquals(1, decoder.setSymbology(SymbologyID.QR, 1));
        DecodeResult result = new DecodeResult();
        assertEquals(1, decoder.decode(frame, result));
        assertEquals(ScannerHost.QR_TEXT, result.barcodeData);
        // codeId is the code letter of the decoded format, which getBarcodeTypeName turns into a
        // name.
        assertEquals("QR Code", SymbologyID.getBarcodeTypeName(result.codeId));

        assertEquals(1, decoder.setSymbology(SymbologyID.CODE128, 1));
        // QR is still on, so with Code 128 added both codes are found. 2 is the number of codes,
        // capped at the limit of 5.
        assertEquals(2, decoder.multiDecode(frame, 5));
        String[] texts = new String[2];
        for (int i = 0; i < 2; i++)
        {
            DecodeResult each = new DecodeResult();
            assertEquals(1, decoder.getMultiResult(each, i));
            texts[i] = each.barcodeData;
        }
        // The multi results come in no fixed order, so they are sorted; CODE128-7731 sorts before
        // HSI-QR-0042.
        Arrays.sort(texts);
        assertEquals(Arrays.asList(ScannerHost.CODE128_TEXT, ScannerHost.QR_TEXT), Arrays.asList(texts));
        // Index 2 is past the two results, so -1 is returned.
        assertEquals(-1, decoder.getMultiResult(new DecodeResult(), 2));

        // disconnect clears every enabled symbology, so both flags read 0. tearDown's second
        // disconnect then runs on a decoder that is already disconnected.
        decoder.disconnect();
        assertEquals(0, decoder.getSymbology(SymbologyID.QR));
        assertEquals(0, decoder.getSymbology(SymbologyID.CODE128));
    }

    @Test
    public void setSymbologyRefusesUnknownIdsAndValues()
    {
        int code49 = 0x05;
        // An id the decoder doesn't know gives -1 for both set and get.
        assertEquals(-1, decoder.setSymbology(code49, 1));
        assertEquals(-1, decoder.getSymbology(code49));
        // Only 0 and 1 are taken as values; 2 is refused and leaves QR off.
        assertEquals(-1, decoder.setSymbology(SymbologyID.QR, 2));
        assertEquals(0, decoder.getSymbology(SymbologyID.QR));
        // the decoder refuses CODE11: the flag stays
        assertEquals(-1, decoder.setSymbology(SymbologyID.CODE11, 1));
        assertEquals(0, decoder.getSymbology(SymbologyID.CODE11));
    }

    @Test
    public void decodeRefusesAShortFrame()
    {
        // 640*480*3/2 = 460800 is the NV21 size for the connected dimensions; this frame is 460799
        // bytes.
        byte[] frame = new byte[ScannerHost.WIDTH * ScannerHost.HEIGHT * 3 / 2 - 1];
        assertEquals(-1, decoder.decode(frame, new DecodeResult()));
        assertEquals(-1, decoder.multiDecode(frame, 1));
    }

    @Test
    public void decodeTimeoutIsTakenFrom100To5000()
    {
        // 99 and 5001 lie just outside 100..5000, so exactly two of the four calls log the
        // refusal.
        for (int timeout : new int[] {99, 100, 5000, 5001})
        {
            decoder.setDecodeTimeout(timeout);
        }
        long refused = ShadowLog.getLogsForTag("HSIScanner").stream()
                .filter(log -> log.msg.equals("not support the timeout value")).count();
        assertEquals(2, refused);
    }
}
