/*
 * Tests the serial device managers on the port files that ScannerHost makes. It checks which scale
 * reads reach the callback, the transporter's command frames for a revolve, and the lamps' result
 * when no GPIO file is there. The scale test writes into the FIFO itself, sleeping between writes
 * so each arrives as its own read. Each manager is a singleton, closed and destroyed at the end of
 * its test so the next getInstance starts over.
 */
package com.brivavio.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavio.ScannerHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The scale, the transporter and the lamps. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScannerHost host;

    @Before
    public void setUp() throws Exception
    {
        host = new ScannerHost(folder.getRoot());
    }

    @Test
    public void scaleDeliversReadsLongerThan8Bytes() throws Exception
    {
        WeightManager weightManager = WeightManager.getInstance();
        List<String> reads = new CopyOnWriteArrayList<>();
        // The callback gets a buffer and a byte count; only the first size bytes belong to the
        // read.
        weightManager.setWeightCallback((data, size) -> reads.add(new String(data, 0, size, StandardCharsets.US_ASCII)));
        assertTrue(weightManager.open());
        try (FileOutputStream scale = new FileOutputStream(host.scale))
        {
            // The 8-byte "=1234567" is dropped and the 9-byte "=12345678" is delivered: only reads
            // longer than 8 bytes reach the callback.
            for (String read : new String[] {"=1234567", "=12345678"})
            {
                scale.write(read.getBytes(StandardCharsets.US_ASCII));
                scale.flush();
                // 200 ms between writes, so the reader takes each one as a separate read.
                Thread.sleep(200);
            }
        }
        weightManager.close();
        assertEquals(Collections.singletonList("=12345678"), reads);

        // a reopen while the old loop waits in read leaves one loop reading
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        // Records every thread that delivers a read after the reopen.
        weightManager.setWeightCallback((data, size) -> readers.add(Thread.currentThread()));
        assertTrue(weightManager.open());
        try (FileOutputStream scale = new FileOutputStream(host.scale))
        {
            for (int i = 0; i < 2; i++)
            {
                scale.write("=12345678".getBytes(StandardCharsets.US_ASCII));
                scale.flush();
                // Only 10 ms apart, so the two writes may arrive as one read; the check needs only
                // the set of threads.
                Thread.sleep(10);
            }
        }
        Thread.sleep(300);
        // Exactly one thread that delivered a read is still alive, so no second loop keeps
        // reading.
        assertEquals(1, readers.stream().filter(Thread::isAlive).count());
        weightManager.close();
        WeightManager.destroyInstance();
    }

    @Test
    public void transporterRevolves() throws Exception
    {
        TransporterManager transporterManager = TransporterManager.getInstance();
        assertTrue(transporterManager.open());
        transporterManager.revolve(0);
        // Nine bytes each, ending in a newline; the test checks them byte for byte as the first 18
        // bytes of the file.
        byte[] setup = {(byte) 0x85, 0x01, 0x46, 0x00, 0x7F, 0x04, 0x00, 0x3C, '\n'};
        byte[] run = {(byte) 0x8A, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, '\n'};
        byte[] sent = Files.readAllBytes(host.transporter.toPath());
        assertArrayEquals(setup, Arrays.copyOfRange(sent, 0, 9));
        assertArrayEquals(run, Arrays.copyOfRange(sent, 9, 18));

        // a negative delay stops the revolve after the setup frame
        transporterManager.revolve(-1);
        sent = Files.readAllBytes(host.transporter.toPath());
        assertArrayEquals(setup, Arrays.copyOfRange(sent, 18, sent.length));
        transporterManager.close();
        TransporterManager.destroyInstance();
    }

    @Test
    public void lampsReportFalseWithoutTheirGpioFile()
    {
        // Without their GPIO files, both lamp calls return false instead of throwing.
        assertFalse(IndicatorLampManager.redOn(true));
        assertFalse(IndicatorLampManager.greenOn(true));
    }
}
