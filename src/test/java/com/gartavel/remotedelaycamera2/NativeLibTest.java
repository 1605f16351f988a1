/*
 * Exercises the native frame buffers through the Java classes that declare the native calls.
 * DisplayViewActivity inserts packets and queries or empties the delay and preview buffers.
 * GLSurfaceDelayView ejects frames once they are old enough, GLSurfacePreviewView replays the
 * preview buffer, and Save walks it for writing. These objects share buffers and stop flags: the
 * tests insert through one object and read through another. tearDown empties both buffers and
 * clears both flags, so each test starts from nothing.
 */
package com.gartavel.remotedelaycamera2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gartavel.remotedelaycamera2.audiovideosample.GLSurfaceDelayView;
import com.gartavel.remotedelaycamera2.audiovideosample.GLSurfacePreviewView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** native-lib's buffers, through the Java classes that declare its calls. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {

    /**
     * pts are in microseconds, so this is one second.
     */
    static final long SECOND = 1000000L;

    private DisplayViewActivity display;
    private GLSurfaceDelayView delayView;
    private GLSurfacePreviewView previewView;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        display = Robolectric.buildActivity(DisplayViewActivity.class).get();
        delayView = new GLSurfaceDelayView(app, null);
        previewView = new GLSurfacePreviewView(app, null);
    }

    @After
    public void tearDown() {
        display.DeleteNormalBuffer();
        display.DeleteNormalBufferPreview();
        display.SetStopFlag(false);
        display.SetStopFlagPreview(false);
    }

    /** A movie packet as the camera sends it. */
    static byte[] packet(long seq, long pts, int flags, byte[] frame, int offset, int length) {
        // Writes seq, pts, flags, whole frame length and chunk offset, then length bytes of the
        // frame starting at offset, all big-endian as ByteBuffer writes by default.
        return ByteBuffer.allocate(28 + length).putLong(seq).putLong(pts).putInt(flags)
                .putInt(frame.length).putInt(offset).put(frame, offset, length).array();
    }

    static byte[] frame(int size, int fill) {
        byte[] frame = new byte[size];
        Arrays.fill(frame, (byte) fill);
        return frame;
    }

    private void insert(long seq, long pts, int flags, byte[] frame) {
        byte[] p = packet(seq, pts, flags, frame, 0, frame.length);
        // Sends the whole frame as one chunk at offset 0.
        display.Insert(p, p.length);
    }

    private long pts(boolean head) {
        byte[] bytes = new byte[8];
        // The native side writes the head (oldest) or tail (newest) pts as 8 bytes, read here as a
        // big-endian long.
        if (head) display.GetHeadPtsByte(bytes); else display.GetTailPtsByte(bytes);
        return ByteBuffer.wrap(bytes).getLong();
    }

    private int ejectDelay(long delay, long[] seq, long[] pts) {
        // A 1000-byte output buffer fits every frame these tests insert; the flag array is thrown
        // away.
        return delayView.EjectDelay(new byte[1000], delay, seq, new int[1], pts);
    }

    /** Frames 1..count, one every 0.1 s, key frames where i % 10 == key; all shown with a 10 s delay. */
    private void fillPreview(int count, int key) {
        for (int i = 1; i <= count; i++) {
            // Key frames get flag 1. Frame i is 50 + i bytes all set to i, so both its size and
            // its first byte identify it.
            insert(i, i * SECOND / 10, i % 10 == key ? 1 : 0, frame(50 + i, i));
        }
        // This frame comes 11 s after the last real one, so every real frame is older than the 10
        // s delay. For count 25 the last real frame is at 2.5 s and this one at 13.5 s. It stays
        // behind as the newest frame, which waits for a later one.
        insert(count + 1, count * SECOND / 10 + 11 * SECOND, 0, frame(10, 0));
        // Ejects until nothing is old enough, so frames 1..count have all been shown.
        while (ejectDelay(10 * SECOND, new long[1], new long[1]) > 0) { }
    }

    @Test
    public void chunksMakeOneFrameAndANewerFrameDropsAnUnfinishedOne() {
        byte[] big = frame(150, 7);
        // Offsets 0, 60 and 120 send 60, 60 and 30 bytes. The tail pts stays 0 until the last
        // chunk completes the frame.
        for (int offset = 0; offset < 150; offset += 60) {
            assertEquals(0, pts(false));
            byte[] p = packet(1, 500, 1, big, offset, Math.min(60, 150 - offset));
            display.Insert(p, p.length);
        }
        assertEquals(500, pts(true));
        assertEquals(500, pts(false));

        // Frame 2 gets only 60 of its 100 bytes before the complete frame 3 arrives. Its late
        // remainder is then ignored, and the tail stays at frame 3.
        byte[] unfinished = packet(2, 600, 0, frame(100, 1), 0, 60);
        display.Insert(unfinished, unfinished.length);
        insert(3, 700, 0, frame(10, 3));
        byte[] late = packet(2, 600, 0, frame(100, 1), 60, 40);
        display.Insert(late, late.length);
        assertEquals(500, pts(true));
        assertEquals(700, pts(false));

        long[] seq = new long[1];
        byte[] data = new byte[1000];
        // Even with delay 0, the oldest frame comes out with all 150 reassembled bytes.
        assertEquals(150, delayView.EjectDelay(data, 0, seq, new int[1], new long[1]));
        assertArrayEquals(big, Arrays.copyOf(data, 150));
        // the newest frame waits for a later one, even with no delay
        assertEquals(0, delayView.EjectDelay(data, 0, seq, new int[1], new long[1]));
        insert(4, 800, 0, frame(20, 4));
        // Once frame 4 arrives, frame 3 comes out: 10 bytes with sequence 3, so frame 2 was
        // dropped.
        assertEquals(10, delayView.EjectDelay(data, 0, seq, new int[1], new long[1]));
        assertEquals(3, seq[0]);

        // Emptying the delay buffer resets the pts at both ends to 0.
        display.DeleteNormalBuffer();
        assertEquals(0, pts(true));
        assertEquals(0, pts(false));
    }

    @Test
    public void aFrameIsShownOnceTheNewestIsDelayLaterAndThePreviewKeepsTheLastDelay() {
        long delay = 2 * SECOND;
        long[] seq = new long[1];
        long[] pts = new long[1];
        // Frames 1..21 span 0.1 s..2.1 s, exactly the 2 s delay apart, which is not yet enough to
        // eject frame 1.
        for (int i = 1; i <= 21; i++) {
            insert(i, i * SECOND / 10, i == 1 ? 1 : 0, frame(10, i));
        }
        assertEquals(0, ejectDelay(delay, seq, pts));
        assertEquals(0, display.GetSeqNumViewTop());

        // Each insert makes one more frame old enough: frame 22 at 2.2 s releases frame 1, and a
        // second call right after finds nothing.
        for (int i = 22; i <= 41; i++) {
            insert(i, i * SECOND / 10, i % 10 == 1 ? 1 : 0, frame(10, i));
            int size = ejectDelay(delay, seq, pts);
            assertEquals(10, size);
            assertEquals(i - 21, seq[0]);
            assertEquals(i - 21, display.GetSeqNumViewTop());
            assertEquals(0, ejectDelay(delay, seq, pts));
        }
        // the view top is the oldest frame left; the ones before it have gone, and the buffer spans
        // more than the delay
        assertEquals(2 * SECOND, pts(true));
        // Head 2.0 s to tail 4.1 s is 2.1 s, which passes a 2000 ms check but not a 2100 ms one.
        assertTrue(display.JudgeEnoughDelayTime(2000));
        assertFalse(display.JudgeEnoughDelayTime(2100));

        // the preview buffer holds the shown frames 1..20, of which the last 2 s are 0.1 s..2 s
        display.AddSequenceNumberPreview();
        long[] max = new long[1];
        long[] now = new long[1];
        previewView.EjectPreview(new byte[1000], max, now, new int[1], pts);
        assertEquals(20, max[0]);
        assertEquals(SECOND / 10, pts[0]);
    }

    @Test
    public void thePreviewStartsAtAKeyFrameIsNumberedAndSeeksToKeyFrames() {
        // The key frames are 5, 15 and 25. Removing frames up to the first key frame leaves frames
        // 5..25, numbered 1..21.
        fillPreview(25, 5);
        display.RemoveToStartIframePreview();
        display.AddSequenceNumberPreview();

        byte[] data = new byte[1000];
        long[] max = new long[1];
        long[] now = new long[1];
        int[] flag = new int[1];
        long[] pts = new long[1];
        for (int n = 1; n <= 21; n++) {
            // The n-th frame out is frame n + 4, so its size is 50 + n + 4 and its first byte is n
            // + 4.
            assertEquals(54 + n, previewView.EjectPreview(data, max, now, flag, pts));
            assertEquals(n, now[0]);
            assertEquals(21, max[0]);
            assertEquals(n + 4, data[0]);
        }
        // Past the last numbered frame, nothing comes out.
        assertEquals(0, previewView.EjectPreview(data, max, now, flag, pts));

        // Cursor 20 is frame 24, and playback resumes at the key frame before it: frame 15,
        // numbered 11, with flag 1. Cursor 10 is frame 14, which falls back to frame 5, numbered
        // 1.
        previewView.SetSeekBarCursor(20);
        previewView.EjectPreview(data, max, now, flag, pts);
        assertEquals(11, now[0]);
        assertEquals(1, flag[0]);
        previewView.SetSeekBarCursor(10);
        previewView.EjectPreview(data, max, now, flag, pts);
        assertEquals(1, now[0]);

        // Numbering again restarts playback at the first frame.
        display.AddSequenceNumberPreview();
        previewView.EjectPreview(data, max, now, flag, pts);
        assertEquals(1, now[0]);
    }

    @Test
    public void saveWalksFramesOnceWithoutTheCsdOfKeyFrames() {
        // Frames 1..12, with key frames 1 and 11.
        fillPreview(12, 1);
        display.AddSequenceNumberPreview();
        Save save = new Save(RuntimeEnvironment.getApplication());

        byte[] data = new byte[1000];
        byte[] seq = new byte[8];
        byte[] pts = new byte[8];
        int[] flag = new int[1];
        int[] size = new int[1];
        int[] finish = new int[1];
        for (int n = 1; n <= 12; n++) {
            // The 5 is the csd length cut from key frames, so frame 1 is 51 - 5 = 46 bytes and
            // frame 11 is 61 - 5 = 56. seq and pts come back as 8 big-endian bytes.
            int len = save.Eject(data, seq, save.seq_num_max, save.seq_num_now, flag, new int[1], pts, size, 5, finish);
            int expected = 50 + n - (n % 10 == 1 ? 5 : 0);
            assertEquals(expected, len);
            assertEquals(expected, size[0]);
            assertEquals(n, ByteBuffer.wrap(seq).getLong());
            assertEquals(n * SECOND / 10, ByteBuffer.wrap(pts).getLong());
            assertEquals(n % 10 == 1 ? 1 : 0, flag[0]);
            assertEquals(n, save.getSeq_num_now());
            assertEquals(12, save.getSeq_num_max());
            // finish is 1 only on the last frame, and the call after it returns 0.
            assertEquals(n == 12 ? 1 : 0, finish[0]);
        }
        assertEquals(0, save.Eject(data, seq, save.seq_num_max, save.seq_num_now, flag, new int[1], pts, size, 5, finish));
    }

    @Test
    public void stopFlagsAndDeletesDoWhatTheySay() {
        // A flag set through the display is seen through both views.
        display.SetStopFlag(true);
        assertTrue(display.getStopFlag());
        assertTrue(delayView.getStopFlag());
        display.SetStopFlag(false);
        assertFalse(display.getStopFlag());
        display.SetStopFlagPreview(true);
        assertTrue(previewView.getStopFlagPreview());
        display.SetStopFlagPreview(false);
        assertFalse(previewView.getStopFlagPreview());

        fillPreview(12, 1);
        display.AddSequenceNumberPreview();
        // Emptying the preview buffer also resets its frame count to 0.
        display.DeleteNormalBufferPreview();
        long[] max = new long[1];
        assertEquals(0, previewView.EjectPreview(new byte[1000], max, new long[1], new int[1], new long[1]));
        assertEquals(0, max[0]);
        display.DeleteNormalBuffer();
        // An empty delay buffer fails even a zero-length check.
        assertFalse(display.JudgeEnoughDelayTime(0));
        // a camera that starts again from sequence 1 is heard
        insert(1, 100, 1, frame(10, 1));
        assertEquals(100, pts(true));
    }
}
