/*
 * Stand-in for the scanner device's native decoder library FsaDecoder: a Robolectric shadow of
 * com.briderex.decoder.Decoder's native methods that hands the decoding to ZXing. Its licence
 * step InitEncrypt always refuses.
 */
package com.brivavio.stubs;

import com.briderex.decoder.DecodeResult;
import com.briderex.decoder.Decoder;
import com.briderex.decoder.SymbologyID;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(Decoder.class)
public class ShadowDecoder
{
    /** The ZXing format that reads each symbology; CODE11 and MICROPDF have none. */
    private static final Map<Integer, BarcodeFormat> FORMATS = new HashMap<>();
    /** The code letters that SymbologyID.getBarcodeTypeName names. */
    private static final Map<BarcodeFormat, Character> CODE_IDS = new EnumMap<>(BarcodeFormat.class);

    static
    {
        format(SymbologyID.CODABAR, BarcodeFormat.CODABAR, 'a');
        format(SymbologyID.CODE128, BarcodeFormat.CODE_128, 'j');
        format(SymbologyID.GS1_128, BarcodeFormat.CODE_128, 'j');
        format(SymbologyID.CODE39, BarcodeFormat.CODE_39, 'b');
        format(SymbologyID.CODE93, BarcodeFormat.CODE_93, 'i');
        format(SymbologyID.DATAMATRIX, BarcodeFormat.DATA_MATRIX, 'w');
        format(SymbologyID.EAN8, BarcodeFormat.EAN_8, 'D');
        format(SymbologyID.EAN13, BarcodeFormat.EAN_13, 'd');
        format(SymbologyID.INT25, BarcodeFormat.ITF, 'e');
        format(SymbologyID.MAXICODE, BarcodeFormat.MAXICODE, 'x');
        format(SymbologyID.PDF417, BarcodeFormat.PDF_417, 'r');
        format(SymbologyID.QR, BarcodeFormat.QR_CODE, 's');
        format(SymbologyID.UPCA, BarcodeFormat.UPC_A, 'c');
        format(SymbologyID.UPCE0, BarcodeFormat.UPC_E, 'E');
    }

    private static void format(int id, BarcodeFormat format, char codeId)
    {
        FORMATS.put(id, format);
        CODE_IDS.put(format, codeId);
    }

    private final Set<Integer> enabled = new HashSet<>();
    private final List<Result> results = new ArrayList<>();

    @Implementation
    protected int InitDecoder(int w, int h)
    {
        return 1;
    }

    @Implementation
    protected int InitEncrypt(Object obj)
    {
        return -1;
    }

    @Implementation
    protected int EnableSymbology(int mId)
    {
        if (!FORMATS.containsKey(mId))
        {
            return -1;
        }
        enabled.add(mId);
        return 1;
    }

    @Implementation
    protected int DisableSymbology(int mId)
    {
        if (!FORMATS.containsKey(mId))
        {
            return -1;
        }
        enabled.remove(mId);
        return 1;
    }

    @Implementation
    protected int SetDecodeSearchLimit(int nSearchLimit)
    {
        // ZXing has no search or attempt limit: taken and ignored
        return 1;
    }

    @Implementation
    protected int SetDecodeAttemptLimit(int nAttemptLimit)
    {
        return 1;
    }

    @Implementation
    protected int DecodeImage(byte[] imageData, DecodeResult decodeData, int w, int h)
    {
        if (enabled.isEmpty())
        {
            return 0;
        }
        try
        {
            fill(decodeData, new MultiFormatReader().decode(bitmap(imageData, w, h), hints()));
            return 1;
        } catch (NotFoundException e)
        {
            return 0;
        }
    }

    @Implementation
    protected int DecodeImageMultiBarcode(byte[] imageData, int w, int h, int nMaxNum)
    {
        results.clear();
        if (enabled.isEmpty())
        {
            return 0;
        }
        try
        {
            GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
            for (Result result : reader.decodeMultiple(bitmap(imageData, w, h), hints()))
            {
                if (results.size() < nMaxNum)
                {
                    results.add(result);
                }
            }
        } catch (NotFoundException e)
        {
            // nothing found
        }
        return results.size();
    }

    @Implementation
    protected int GetMultiResult(DecodeResult decodeData, int nIndex)
    {
        if (nIndex < 0 || nIndex >= results.size())
        {
            return -1;
        }
        fill(decodeData, results.get(nIndex));
        return 1;
    }

    @Implementation
    protected int Disconnect()
    {
        enabled.clear();
        results.clear();
        return 1;
    }

    /** Hints that read the enabled formats only. */
    private Map<DecodeHintType, Object> hints()
    {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int id : enabled)
        {
            formats.add(FORMATS.get(id));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return hints;
    }

    /** The frame's Y plane. */
    private static BinaryBitmap bitmap(byte[] imageData, int w, int h)
    {
        return new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(imageData, w, h, 0, 0, w, h, false)));
    }

    private static void fill(DecodeResult decodeData, Result result)
    {
        decodeData.barcodeData = result.getText();
        decodeData.byteBarcodeData = result.getText().getBytes(StandardCharsets.UTF_8);
        decodeData.length = decodeData.byteBarcodeData.length;
        // ZXing's symbology identifier is "]" + AIM id + modifier; "]C1" is GS1-128
        Object aim = result.getResultMetadata() == null ? null
                : result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        String symbology = aim == null ? "" : aim.toString();
        decodeData.codeId = (byte) ("]C1".equals(symbology) ? 'I' : CODE_IDS.get(result.getBarcodeFormat()));
        if (symbology.length() == 3)
        {
            decodeData.aimId = (byte) symbology.charAt(1);
            decodeData.aimModifier = (byte) symbology.charAt(2);
        }
    }
}
