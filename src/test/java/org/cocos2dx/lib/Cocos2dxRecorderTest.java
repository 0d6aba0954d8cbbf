/*
 * Records a synthetic microphone through Cocos2dxRecorder and checks the mp3 it writes. A
 * Robolectric AudioRecord source feeds a 440 Hz sine at real-time pace, and the test polls until
 * enough samples have been delivered, then stops. It walks the file's frame headers and decodes
 * the file with jump3r to compare sample count and loudness with what was fed. The same recorder
 * and file name are used twice to show that the shorter second recording replaces the first.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxRecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The file must be MPEG-1 layer III frames only, 44100 Hz mono; returns the samples it decodes to.
    private static int decode(File file) throws Exception {
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // Bitrates in kbps for MPEG-1 layer III, indexed by the 4-bit bitrate field of each
        // header.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int pos = 0;
        while (pos < mp3.length) {
            // Each frame opens with a 32-bit big-endian header, built from four bytes masked to
            // stay unsigned.
            int h = (mp3[pos] & 0xff) << 24 | (mp3[pos + 1] & 0xff) << 16 | (mp3[pos + 2] & 0xff) << 8 | (mp3[pos + 3] & 0xff);
            // The top 16 bits, with the protection bit cleared, must be the 11-bit sync followed
            // by the MPEG-1 and layer III codes.
            assertEquals("sync, MPEG-1, layer III at " + pos, 0xffe0 | 3 << 3 | 1 << 1, h >>> 16 & 0xfffe);
            assertEquals("44100 Hz", 0, h >> 10 & 3);
            assertEquals("mono", 3, h >> 6 & 3);
            // Frame length in bytes is 144000 × kbps / 44100 plus the padding bit: at 128 kbps
            // that is 417, or 418 when padded.
            pos += 144000 * kbps[h >> 12 & 15] / 44100 + (h >> 9 & 1);
        }
        // Ending exactly on the last byte shows the file holds whole frames and nothing else.
        assertEquals(mp3.length, pos);

        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        mpg.setModules(intf, common);
        intf.setModules(new VBRTag(), common);
        MPGLib.mpstr_tag decoder = mpg.hip_decode_init();
        // A layer III frame holds 1152 samples, so one decoded frame fits these buffers.
        short[] left = new short[1152];
        short[] right = new short[1152];
        MP3Data info = new MP3Data();
        int samples = 0;
        int peak = 0;
        // The first call only takes the data in; each later one decodes a frame, until none is left.
        int n = mpg.hip_decode1_headers(decoder, mp3, mp3.length, left, right, info);
        do {
            samples += n;
            for (int i = 0; i < n; i++) {
                peak = Math.max(peak, Math.abs(left[i]));
            }
            n = mpg.hip_decode1_headers(decoder, mp3, 0, left, right, info);
        } while (n > 0);
        assertEquals(44100, info.samplerate);
        assertEquals(1, info.stereo);
        // The source amplitude is 8000, so a decoded peak between 6000 and 10000 shows the tone
        // came through the encoder.
        assertTrue("the tone is heard: " + peak, peak > 6000 && peak < 10000);
        return samples;
    }

    @Test
    public void microphoneIsRecordedToMp3AndANewRecordingReplacesTheOld() throws Exception {
        // The microphone: a 440 Hz tone, delivered at the pace of a real one.
        AtomicInteger delivered = new AtomicInteger();
        // Each read continues the sine from the running count, so the wave has no seams, then
        // sleeps as long as that many samples last at 44100 Hz: 4410 samples take 100 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int from = delivered.get();
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (from + i) / 44100));
                }
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Returns the size just written and advances the shared counter that the test
                // polls.
                return delivered.addAndGet(size) - from;
            }
        });
        String folder = tmp.getRoot().getPath() + "/voice/";
        Cocos2dxRecorder recorder = new Cocos2dxRecorder();
        // One second, then a quarter: the second file replaces the first.
        for (int samples : new int[] {44100, 11025}) {
            // Resetting the counter restarts both the wave and the test's tally of what was
            // recorded.
            delivered.set(0);
            recorder.startRecord(folder, "a.mp3");
            while (delivered.get() < samples) {
                Thread.sleep(10);
            }
            recorder.stopRecord();
            // Read after stopRecord, so it counts every sample delivered up to the stop.
            int recorded = delivered.get();
            int decoded = decode(new File(folder, "a.mp3"));
            // The encoder adds its delay and pads the last frame: a few frames more, never fewer.
            assertTrue(recorded + " recorded, " + decoded + " decoded", decoded >= recorded && decoded <= recorded + 3 * 1152);
        }
    }
}
