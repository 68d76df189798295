/*
 * Runs HSIScanner end to end on an image given as -Dimage, with the scale and transporter as ports
 * in a temporary folder. The image is turned into a grey NV21 frame, the scanner is opened at the
 * image's size and a list of symbologies is enabled. The weight is then sent three times, and the
 * frame is pushed until the completion callback sets a result or about five seconds pass. If
 * found, the saved images and the transporter's byte count are printed. A missing image or a
 * failed open prints a message and returns, so the test passes rather than fails.
 */
package com.brivavio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.briderex.decoder.SymbologyID;
import com.brivavio.ScannerHost;
import com.brivavio.bean.CommodityInfo;
import com.brivavio.hsiscanner.HSIScanner;
import com.brivavio.stubs.ShadowScannerCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * An app using HSIScanner, with the host's part played under Robolectric: the scale and the
 * transporter are ports in a temporary folder, and the camera hands over the given image.
 * mvn -B test -Dtest=ScanExample -Dimage=barcodes.png -Dweight=13.45
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample
{
    /**
     * Each is set to 1 after open; the return codes aren't checked.
     */
    private static final int[] SYMBOLOGIES = {SymbologyID.CODABAR, SymbologyID.CODE128, SymbologyID.CODE39,
            SymbologyID.CODE93, SymbologyID.DATAMATRIX, SymbologyID.EAN8, SymbologyID.EAN13, SymbologyID.INT25,
            SymbologyID.PDF417, SymbologyID.QR, SymbologyID.UPCA, SymbologyID.UPCE0};

    @Test
    public void scan() throws Exception
    {
        String path = System.getProperty("image");
        String weight = System.getProperty("weight", "13.45");
        // ImageIO gives null for a format it can't read, which leads to the same early return as a
        // missing path.
        BufferedImage image = path == null || !new File(path).canRead() ? null : ImageIO.read(new File(path));
        if (image == null)
        {
            System.out.println("ScanExample: no readable PNG or JPEG image at -Dimage=" + path);
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The host has to exist before open, since it sets serialport.root and makes the port
        // files; it also needs mkfifo on the machine.
        ScannerHost host = new ScannerHost(Files.createTempDirectory("hsi-ports").toFile());

        // the app's part
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView surfaceView = new SurfaceView(activity);
        HSIScanner scanner = HSIScanner.getInstance(activity, surfaceView);
        // AtomicReference keeps the result visible to the polling loop below, whichever thread the
        // callback runs on.
        AtomicReference<CommodityInfo> result = new AtomicReference<>();
        scanner.setCompleteCallback(info ->
        {
            System.out.println("barcodes: " + Arrays.toString(info.getBarcodeArr()) + ", weight: " + info.getWeight());
            result.set(info);
        });
        if (!scanner.open(width, height))
        {
            System.out.println("ScanExample: the scanner did not open");
            return;
        }
        for (int symbology : SYMBOLOGIES)
        {
            scanner.setParams(symbology, 1);
        }
        // 10 is the top of the range 1..10 that setParams takes for DECODE_NUM.
        scanner.setParams(SymbologyID.DECODE_NUM, 10);

        // the host's part: the surface appears, the scale and the camera send
        ScannerHost.createSurface(surfaceView);
        for (int i = 0; i < 3; i++)
        {
            // Three equal readings in a row settle a weight. The 100 ms gaps let each reading
            // arrive on its own.
            host.sendWeight(weight);
            Thread.sleep(100);
        }
        byte[] frame = nv21(image);
        // Up to 50 tries, 100 ms apart. Each hands the frame to the preview callback, then idles
        // the main looper so anything posted there runs.
        for (int i = 0; i < 50 && result.get() == null; i++)
        {
            shadowOf(ShadowScannerCamera.getLastOpened()).invokePreviewCallback(frame);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        CommodityInfo info = result.get();
        if (info == null)
        {
            System.out.println("no barcode found");
        } else
        {
            // Lists what the scanner saved under HSIScanner on external storage; the image name is
            // built from the barcodes.
            for (File png : new File(Environment.getExternalStorageDirectory(), "HSIScanner").listFiles())
            {
                System.out.println("saved " + png + " (" + png.length() + " bytes)");
            }
            // Waits up to two seconds for 18 bytes, two nine-byte commands, to reach the
            // transporter file.
            for (int i = 0; i < 20 && host.transporter.length() < 18; i++)
            {
                Thread.sleep(100);
            }
        }
        System.out.println("the transporter got " + host.transporter.length() + " bytes");
        // close, then destroyInstance, so a later getInstance starts from a new scanner.
        scanner.close();
        HSIScanner.destroyInstance();
    }

    /** The image's luminance in the Y plane, 128 in the chroma. */
    private static byte[] nv21(BufferedImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        // Chroma is left at 128, so the frame carries no colour. A 640x480 image gives 460800
        // bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int rgb = image.getRGB(x, y);
                // Integer BT.601 luma: pure red 255 gives 299*255/1000 = 76.
                int lum = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                frame[y * width + x] = (byte) lum;
            }
        }
        return frame;
    }
}
