/*
 * Drives PreviewActivity, the replay screen, end to end. setUp streams camera frames into a
 * DisplayViewActivity until frame 26 is the view top, presses its preview button, and builds the
 * preview from the intent that press starts. Tests then watch CameraPhone.decoded while pressing
 * the play, seek, speed, repeat and save controls, and read back what the save paths put into
 * MediaStore. Two shadows extend Robolectric's muxer and toast so that the saved format, sample
 * timestamps and toast text can be checked. Checks wait with waitFor or sleeps instead of only
 * idling the looper.
 */
package com.gartavel.remotedelaycamera2;

import static com.gartavel.remotedelaycamera2.CameraPhone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.content.Intent;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavel.remotedelaycamera2.audiovideosample.GLSurfacePreviewView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PreviewActivityTest.RecordingMuxer.class, PreviewActivityTest.ToastWithView.class})
public class PreviewActivityTest {

    /** Robolectric's muxer, recording the csd it is given and each sample's pts. */
    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        static String[] formatKeys;
        static Object[] formatValues;
        static final List<Long> sample_pts = new ArrayList<>();

        @Implementation
        protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
            // Keeps the keys and values of the last track added, which is the format whose csd and
            // size the save test checks.
            formatKeys = keys;
            formatValues = values;
            return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
                                                    int offset, int size, long presentationTimeUs, int flags) {
            // Samples are recorded in write order, so index 0 is the first frame saved.
            sample_pts.add(presentationTimeUs);
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
        }
    }

    /** Robolectric's toast, with the text view that a device gives an app targeting SDK 29. */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected View getView() {
            // Builds a layout holding one TextView on the first call and stores it with setView,
            // so later calls return that same view.
            if (super.getView() == null) {
                LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
                layout.addView(new TextView(RuntimeEnvironment.getApplication()));
                setView(layout);
            }
            return super.getView();
        }
    }

    // SD frames 1..37 with a 1 s delay: 1..26 were shown, the preview holds 16..26 (key frames 16, 21, 26).
    private static final int FIRST = 16, LAST = 26;

    private GlobalVariable globalVariable;
    private CameraPhone camera;
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity activity;
    private GLSurfacePreviewView view;

    @Before
    public void setUp() throws Exception {
        globalVariable = (GlobalVariable) RuntimeEnvironment.getApplication();
        globalVariable.setPurchasedMonthSubscription(true);
        camera = new CameraPhone();
        ActivityController<DisplayViewActivity> display = Robolectric.buildActivity(DisplayViewActivity.class).setup();
        camera.stream(display.get(), 1, 0, 37);
        // Frame 26 as the view top means frames 1..26 have been shown.
        waitFor(() -> display.get().GetSeqNumViewTop() == LAST);
        // Clearing here makes index 0 of decoded the preview's first frame.
        CameraPhone.decoded.clear();
        display.get().findViewById(R.id.preview_button).performClick();
        // Runs 50 ms of the display's main looper so the click's work, including starting the
        // preview, completes.
        shadowOf(display.get().getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent = shadowOf(display.get()).getNextStartedActivity();
        // The display is torn down and the camera socket closed before the preview is built.
        display.pause().stop().destroy();
        camera.socket.close();

        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.glSurfacePreviewView);
    }

    @After
    public void tearDown() {
        // A test may already have destroyed the activity; the native buffers are emptied either
        // way.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        activity.DeleteNormalBuffer();
        activity.DeleteNormalBufferPreview();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private byte[] decoded(int i) {
        return CameraPhone.decoded.get(i);
    }

    private static byte[] frame(int seq) {
        return CameraPhone.frame(seq, CameraPhone.key(seq));
    }

    /** The bytes of the one file of that type in a MediaStore table; none while there is none. */
    private byte[] stored(Uri table, String mimeType) {
        ContentResolver resolver = globalVariable.getContentResolver();
        try (Cursor cursor = resolver.query(table, null, MediaStore.MediaColumns.MIME_TYPE + "=?", new String[] {mimeType}, null)) {
            // With no row yet this returns an empty array, so waitFor can poll on its length.
            if (cursor == null || !cursor.moveToFirst()) {
                return new byte[0];
            }
            Uri uri = ContentUris.withAppendedId(table, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = resolver.openInputStream(uri)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            // A read failure fails the test.
            throw new AssertionError(e);
        }
    }

    private boolean hasEdge(int id) {
        // The selected speed button has the edge drawable as its background.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.button_speed_edge;
    }

    @Test
    public void playsPausesSeeksAndChangesSpeed() throws Exception {
        int n = LAST - FIRST + 1;
        // The first pass decodes frames 16..26 in order, eleven frames.
        waitFor(() -> CameraPhone.decoded.size() >= n);
        for (int i = 0; i < n; i++) {
            assertArrayEquals(frame(FIRST + i), decoded(i));
        }
        assertEquals(n, view.getSeqNumMax());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        waitFor(() -> seekBar.getProgress() > 0);

        // Pausing sets play state 0 and shows the photo button, and decoding then holds still for
        // 0.4 s.
        click(R.id.play_state_button);
        assertEquals(0, view.getPlayState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_photo_button).getVisibility());
        Thread.sleep(400);
        int paused = CameraPhone.decoded.size();
        Thread.sleep(400);
        assertEquals(paused, CameraPhone.decoded.size());

        // releasing the seek bar at 60% (frame 6) resumes at key frame 6, which is frame 21
        seekBar.setProgress(60);
        // The seek is driven by the listener's release callback, called here by hand after setting
        // the progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        click(R.id.play_state_button);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.save_photo_button).getVisibility());
        waitFor(() -> CameraPhone.decoded.size() > paused);
        // The first frame decoded after the seek is frame 21.
        assertArrayEquals(frame(21), decoded(paused));

        // 0.1x: 1 s a frame; 2x: 0.05 s a frame
        click(R.id.button_speed1);
        assertTrue(hasEdge(R.id.button_speed1));
        assertFalse(hasEdge(R.id.button_speed3));
        // Counting starts 1.6 s after each speed change. At 0.1x at most one frame may come in 0.8
        // s; at 2x at least 6 must come in 1 s.
        Thread.sleep(1600);
        int slow = CameraPhone.decoded.size();
        Thread.sleep(800);
        assertTrue(CameraPhone.decoded.size() - slow <= 1);
        click(R.id.button_speed5);
        assertTrue(hasEdge(R.id.button_speed5));
        assertFalse(hasEdge(R.id.button_speed1));
        Thread.sleep(1600);
        int fast = CameraPhone.decoded.size();
        Thread.sleep(1000);
        assertTrue(CameraPhone.decoded.size() - fast >= 6);
    }

    @Test
    public void repeatRewindsAtTheEndAndOffStopsThere() throws Exception {
        int n = LAST - FIRST + 1;
        // after the last frame it waits one frame gap (0.1 s), then rewinds
        waitFor(() -> CameraPhone.decoded.size() == n);
        long end = System.nanoTime();
        waitFor(() -> CameraPhone.decoded.size() > n);
        // At least 50 ms must pass between the last frame and the rewind, which allows for the 0.1
        // s gap; the next frame decoded is frame 16.
        assertTrue(System.nanoTime() - end >= 50000000L);
        assertArrayEquals(frame(FIRST), decoded(n));

        // With repeat off (state 0), playback ends at frame 26 with play state 0, and nothing more
        // is decoded.
        click(R.id.repeat_button);
        assertEquals(0, view.getRepeatState());
        waitFor(() -> view.getPlayState() == 0);
        int stopped = CameraPhone.decoded.size();
        assertArrayEquals(frame(LAST), decoded(stopped - 1));
        Thread.sleep(500);
        assertEquals(stopped, CameraPhone.decoded.size());
    }

    @Test
    public void saveWritesTheClipIntoMediaStoreAndFinishes() throws Exception {
        RecordingMuxer.sample_pts.clear();

        click(R.id.save_button);
        // Saving finishes the activity once the clip is written.
        waitFor(activity::isFinishing);

        assertEquals(activity.getString(R.string.save_finished), ShadowToast.getTextOfLatestToast());
        // Two toasts in all, the last one with the save-finished text.
        assertEquals(2, ShadowToast.shownToastCount());
        // every frame but the last, key frames without the SPS/PPS that the format carries
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int seq = FIRST; seq < LAST; seq++) {
            byte[] frame = frame(seq);
            // Key frames 16 and 21 begin with CameraPhone.CSD, which is cut here. The stored file
            // must hold the remaining samples back to back.
            expected.write(frame, CameraPhone.key(seq) ? CameraPhone.CSD.length : 0, frame.length - (CameraPhone.key(seq) ? CameraPhone.CSD.length : 0));
        }
        assertArrayEquals(expected.toByteArray(), stored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4"));
        // One of the format's values is the first 8 bytes of CSD.
        assertTrue(Arrays.asList(RecordingMuxer.formatValues).contains(ByteBuffer.wrap(CameraPhone.CSD, 0, 8)));
        // an SD camera's size, turned for orientation 1
        List<String> keys = Arrays.asList(RecordingMuxer.formatKeys);
        // SD's 640x360 becomes 360 wide and 640 high.
        assertEquals(360, RecordingMuxer.formatValues[keys.indexOf("width")]);
        assertEquals(640, RecordingMuxer.formatValues[keys.indexOf("height")]);
        // Sample pts are camera pts moved onto the display's clock: the stored offset is
        // subtracted when the camera's clock is ahead and added otherwise.
        long offset = globalVariable.getPts_offset() * (globalVariable.getPts_camera_is_bigger_than_display() ? -1 : 1);
        assertEquals(camera.pts(FIRST) + offset, (long) RecordingMuxer.sample_pts.get(0));
        // Index LAST - FIRST - 1 = 9 is frame 25, the last frame saved.
        assertEquals(camera.pts(LAST - 1) + offset, (long) RecordingMuxer.sample_pts.get(LAST - FIRST - 1));
    }

    @Test
    public void photoButtonWritesAPngWhilePaused() throws Exception {
        // The photo button shows while paused and hides while playing, so playback is paused
        // first.
        click(R.id.play_state_button);
        click(R.id.save_photo_button);
        waitFor(() -> stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png").length > 0);

        byte[] png = stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png");
        // These four bytes begin the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(activity.getString(R.string.save_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKeyPressFreesTheBuffersAndFinishes() throws Exception {
        // Raising the preview stop flag first shows that the key press clears it.
        activity.SetStopFlag(true);
        activity.SetStopFlagPreview(true);

        // Back empties both buffers, clears the stored media format and finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        assertNull(globalVariable.getMedia_format());
        assertFalse(view.getStopFlagPreview());
        long[] max = new long[1];
        // The emptied preview buffer yields nothing and has a frame count of 0.
        assertEquals(0, view.EjectPreview(new byte[1000], max, new long[1], new int[1], new long[1]));
        assertEquals(0, max[0]);

        // the seek bar's polling thread ends with the screen
        controller.pause().stop().destroy();
        // After 0.3 s, no live thread may still be running code in an inner class of
        // PreviewActivity.
        Thread.sleep(300);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            assertFalse(Arrays.toString(stack).contains("PreviewActivity$"));
        }
    }
}
