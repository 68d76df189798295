/*
 * Tests HSIScanner through its public calls, with the host side played by ScannerHost: port files
 * in a temporary folder, camera frames and SurfaceView callbacks. Each test starts with a fresh
 * scanner whose surface already exists. Each ends with close and destroyInstance, so the singleton
 * carries nothing into the next test. The scanning tests are paced by sleeps: weight readings
 * first so the scale settles, then frames until the completion callback fires, then polling the
 * transporter file for its two nine-byte commands.
 */
package com.brivavio.hsiscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.briderex.decoder.SymbologyID;
import com.brivavio.ScannerHost;
import com.brivavio.bean.CommodityInfo;
import com.brivavio.stubs.ShadowScannerCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HSIScannerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScannerHost host;
    private SurfaceView surfaceView;
    private HSIScanner scanner;

    @Before
    public void setUp() throws Exception
    {
        // Built first, since it makes the ports and sets serialport.root before the scanner is
        // opened.
        host = new ScannerHost(folder.getRoot());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        surfaceView = new SurfaceView(activity);
        scanner = HSIScanner.getInstance(activity, surfaceView);
        // The surface exists before any open; scansCommodityAfterCommodity removes it again to
        // open without a worker.
        ScannerHost.createSurface(surfaceView);
    }

    @After
    public void tearDown()
    {
        scanner.close();
        // Drops the singleton so the next test's getInstance binds a new activity and view.
        HSIScanner.destroyInstance();
    }

    @Test
    public void scansACommodity() throws Exception
    {
        AtomicReference<CommodityInfo> result = new AtomicReference<>();
        scanner.setCompleteCallback(result::set);
        assertTrue(scanner.open(ScannerHost.WIDTH, ScannerHost.HEIGHT));
        assertEquals(1, scanner.setParams(SymbologyID.QR, 1));
        assertEquals(1, scanner.setParams(SymbologyID.CODE128, 1));
        // DECODE_NUM 2 lets one frame give both codes, and they come back together in
        // getBarcodeArr.
        assertEquals(1, scanner.setParams(SymbologyID.DECODE_NUM, 2));

        // the weight settles once it has been read the same three times in a row
        for (String weight : new String[] {"13.40", "13.40", "13.45", "13.45", "13.50", "13.50", "13.50"})
        {
            // 13.40 and 13.45 are read only twice each, so only 13.50, read three times, can
            // settle. 150 ms apart keeps the readings separate.
            host.sendWeight(weight);
            Thread.sleep(150);
        }
        byte[] frame = ScannerHost.barcodeFrame();
        // Up to 100 frames, 60 ms apart, idling the main looper after each so anything posted
        // there runs.
        for (int i = 0; i < 100 && result.get() == null; i++)
        {
            shadowOf(ShadowScannerCamera.getLastOpened()).invokePreviewCallback(frame);
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idle();
        }

        CommodityInfo info = result.get();
        assertEquals("13.50", info.getWeight());
        File image = new File(Environment.getExternalStorageDirectory(),
                "HSIScanner/" + String.join("_", info.getBarcodeArr()) + ".png");
        // Bytes 1..3 of any PNG file read "PNG" after the first signature byte.
        assertEquals("PNG", new String(Files.readAllBytes(image.toPath()), 1, 3, "US-ASCII"));
        String[] barcodes = info.getBarcodeArr().clone();
        Arrays.sort(barcodes);
        assertArrayEquals(new String[] {ScannerHost.CODE128_TEXT, ScannerHost.QR_TEXT}, barcodes);

        // Polls for up to two seconds until both commands, 18 bytes, are in the file.
        for (int i = 0; i < 40 && host.transporter.length() < 18; i++)
        {
            Thread.sleep(50);
        }
        byte[] sent = Files.readAllBytes(host.transporter.toPath());
        // Each command is nine bytes ending in a newline: the first starts with 0x85, the second
        // with 0x8A.
        assertEquals((byte) 0x85, sent[0]);
        assertEquals('\n', sent[8]);
        assertEquals((byte) 0x8A, sent[9]);
        assertEquals('\n', sent[17]);

        // close runs on its own thread with a five-second join, so a close that never returns
        // fails the assertion instead of hanging the test.
        Thread closing = new Thread(scanner::close);
        closing.start();
        closing.join(5000);
        assertFalse("close must stop the worker", closing.isAlive());
    }

    @Test
    public void scansCommodityAfterCommodity() throws Exception
    {
        // no surface at the first open, so no worker runs before this close
        ScannerHost.destroySurface(surfaceView);
        assertTrue(scanner.open(ScannerHost.WIDTH, ScannerHost.HEIGHT));
        // Closed with no worker started, then opened again with the surface present, so the second
        // open has to start scanning cleanly.
        scanner.close();
        ScannerHost.createSurface(surfaceView);
        List<CommodityInfo> results = new CopyOnWriteArrayList<>();
        scanner.setCompleteCallback(results::add);
        assertTrue(scanner.open(ScannerHost.WIDTH, ScannerHost.HEIGHT));
        scanner.setParams(SymbologyID.QR, 1);
        scanner.setParams(SymbologyID.CODE128, 1);
        scanner.setParams(SymbologyID.DECODE_NUM, 2);
        byte[] frame = ScannerHost.barcodeFrame();

        CommodityInfo first = scan(results, "13.45", frame);
        assertEquals("13.45", first.getWeight());
        // the frame saved is the one decoded, white where the frames after it are not
        File image = new File(Environment.getExternalStorageDirectory(),
                "HSIScanner/" + String.join("_", first.getBarcodeArr()) + ".png");
        // 0xFFFFFFFF is opaque white: Y 255 with neutral chroma converts to 255,255,255, while the
        // all-zero frames would give black.
        assertEquals(0xFFFFFFFF, ImageIO.read(image).getRGB(0, 0));

        // the scale goes on reading the first commodity until the transporter runs
        for (int i = 0; i < 3; i++)
        {
            // The same weight three more times, 80 ms apart. Then the test waits for the
            // transporter's 18 bytes and another 200 ms before the next commodity.
            host.sendWeight("13.45");
            Thread.sleep(80);
        }
        for (int i = 0; i < 40 && host.transporter.length() < 18; i++)
        {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // A different weight has to settle again before the same frame gives a second result with
        // both codes.
        CommodityInfo second = scan(results, "02.50", frame);
        assertEquals("02.50", second.getWeight());
        assertEquals(2, second.getBarcodeArr().length);
    }

    /** A commodity's weight read three times, then its frame, while the camera goes on sending frames. */
    private CommodityInfo scan(List<CommodityInfo> results, String weight, byte[] frame) throws Exception
    {
        // Three readings 150 ms apart settle the weight, and the extra 300 ms passes before the
        // barcode frame is sent.
        for (int i = 0; i < 3; i++)
        {
            host.sendWeight(weight);
            Thread.sleep(150);
        }
        Thread.sleep(300);
        ShadowCamera camera = shadowOf(ShadowScannerCamera.getLastOpened());
        camera.invokePreviewCallback(frame);
        // The count before the frames; the loop ends once one more result arrives, or after 100
        // blank frames.
        int count = results.size();
        for (int i = 0; i < 100 && results.size() == count; i++)
        {
            // An all-zero array has Y 0 everywhere, a black frame with no code in it, so only the
            // single barcode frame can give the result.
            camera.invokePreviewCallback(new byte[frame.length]);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("a result for the commodity of " + weight, count + 1, results.size());
        return results.get(count);
    }

    @Test
    public void configuresTheScanner()
    {
        // Before open, both calls give General.ERROR.
        assertEquals(General.ERROR, scanner.setParams(SymbologyID.QR, 1));
        assertEquals(General.ERROR, scanner.getParams(SymbologyID.QR));
        assertTrue(scanner.open(ScannerHost.WIDTH, ScannerHost.HEIGHT));

        // After open QR reads 0: no symbology is on until it is set.
        assertEquals(0, scanner.getParams(SymbologyID.QR));
        assertEquals(1, scanner.setParams(SymbologyID.QR, 1));
        assertEquals(1, scanner.getParams(SymbologyID.QR));
        // SAVE_IMAGE 0 turns image saving off, and it reads back as 0.
        assertEquals(1, scanner.setParams(SymbologyID.SAVE_IMAGE, 0));
        assertEquals(0, scanner.getParams(SymbologyID.SAVE_IMAGE));
        assertEquals(1, scanner.setParams(SymbologyID.DECODE_NUM, 10));
        assertEquals(10, scanner.getParams(SymbologyID.DECODE_NUM));
        // DECODE_NUM takes 1..10: 0 and 11 return -1 and leave the 10 in place.
        assertEquals(-1, scanner.setParams(SymbologyID.DECODE_NUM, 0));
        assertEquals(-1, scanner.setParams(SymbologyID.DECODE_NUM, 11));
        assertEquals(10, scanner.getParams(SymbologyID.DECODE_NUM));
        // The exposure is stored as given: 0x1234 reads back as 4660.
        assertEquals(1, scanner.setParams(SymbologyID.EXPOSURE, 0x1234));
        assertEquals(4660, scanner.getParams(SymbologyID.EXPOSURE));
    }
}
