/*
 * Plays the host side for the tests. It builds a dev folder under a given root, with the scale as
 * a named pipe and the transporter as a plain file, and points the serialport.root system property
 * at that root. Tests then write scale readings into the pipe and fire the SurfaceView callbacks
 * of Robolectric's fake holder. They also get 640x480 NV21 frames with a QR code and a Code 128
 * code drawn by ZXing.
 */
package com.brivavio;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The host's part in the tests and the example: the serial ports in a folder that the SerialPort
 * stand-in opens, the scale's output, the surface and camera frames that hold barcodes.
 */
public class ScannerHost
{
    /**
     * The size of every frame made here; its Y plane is WIDTH*HEIGHT bytes.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    public static final String QR_TEXT = "HSI-QR-0042";
    public static final String CODE128_TEXT = "CODE128-7731";

    public final File scale;
    /**
     * The transporter file grows by each command the library writes; tests poll its length until
     * it reaches 18 bytes, two nine-byte commands.
     */
    public final File transporter;

    /** Makes /dev/ttyS3 (the scale) a FIFO and /dev/ttyS1 (the transporter) a file under root. */
    public ScannerHost(File root) throws IOException, InterruptedException
    {
        File dev = new File(root, "dev");
        dev.mkdirs();
        scale = new File(dev, "ttyS3");
        transporter = new File(dev, "ttyS1");
        // mkfifo must exist on the host. A nonzero exit, or a transporter file that already
        // exists, ends the constructor with an IOException, so each root serves only one host.
        if (new ProcessBuilder("mkfifo", scale.getPath()).start().waitFor() != 0 || !transporter.createNewFile())
        {
            throw new IOException("can't make the ports in " + dev);
        }
        // A JVM-wide property, so the last host built decides where the ports are looked up.
        System.setProperty("serialport.root", root.getPath());
    }

    /** One read of the scale: '=', the weight's five characters reversed and padding. */
    public void sendWeight(String weight) throws IOException
    {
        // Opening a FIFO for writing blocks until a reader has it open, so this waits for the
        // scale's reader. Closing after each reading ends that write.
        try (FileOutputStream out = new FileOutputStream(scale))
        {
            // For "13.45" this writes "=54.31000\r\n", 11 ASCII bytes.
            out.write(("=" + new StringBuilder(weight).reverse() + "000\r\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** The surface of the view appears, as the window system would tell. */
    public static void createSurface(SurfaceView surfaceView)
    {
        // Each registered callback is called directly, so the library's surfaceCreated runs on the
        // test's own thread.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
        }
    }

    /** The surface of the view is gone, as when the app goes to the background. */
    public static void destroySurface(SurfaceView surfaceView)
    {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceDestroyed(holder);
        }
    }

    /** An NV21 frame, white with a QR code and a Code 128 code in black. */
    public static byte[] barcodeFrame() throws Exception
    {
        // 640*480 Y bytes plus half that again for interleaved chroma, 460800 in all. 128 is
        // neutral chroma, and 255 makes the Y plane white.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
        // The codes don't overlap: the QR code covers x 20..219, y 20..219, and Code 128 covers x
        // 260..619, y 340..439, all inside 640x480.
        draw(frame, new QRCodeWriter().encode(QR_TEXT, BarcodeFormat.QR_CODE, 200, 200), 20, 20);
        draw(frame, new Code128Writer().encode(CODE128_TEXT, BarcodeFormat.CODE_128, 360, 100), 260, 340);
        return frame;
    }

    private static void draw(byte[] frame, BitMatrix matrix, int left, int top)
    {
        for (int y = 0; y < matrix.getHeight(); y++)
        {
            for (int x = 0; x < matrix.getWidth(); x++)
            {
                if (matrix.get(x, y))
                {
                    // Only the Y byte is set and chroma stays 128, so set modules are black. The
                    // index is computed against WIDTH alone, so the caller must keep the matrix
                    // inside the frame.
                    frame[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
    }
}
