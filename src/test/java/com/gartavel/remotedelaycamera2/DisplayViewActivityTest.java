package com.gartavel.remotedelaycamera2;

import static com.gartavel.remotedelaycamera2.CameraPhone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gartavel.remotedelaycamera2.audiovideosample.GLSurfacePreviewView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DisplayViewActivityTest {

    private GlobalVariable globalVariable;
    private CameraPhone camera;
    private ActivityController<DisplayViewActivity> controller;
    private DisplayViewActivity activity;

    @Before
    public void setUp() throws Exception {
        globalVariable = (GlobalVariable) RuntimeEnvironment.getApplication();
        CameraPhone.setWifiAddress("192.0.2.9");
        camera = new CameraPhone();
        controller = Robolectric.buildActivity(DisplayViewActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        camera.socket.close();
        activity.DeleteNormalBuffer();
        activity.DeleteNormalBufferPreview();
        activity.SetStopFlag(false);
        activity.SetStopFlagPreview(false);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private long headPts() {
        return CameraPhone.headPts(activity);
    }

    private void stream(int delay, int count) throws Exception {
        camera.stream(activity, delay, 1, count);
    }

    @Test
    public void settingsPacketSetsTheValuesAndHidesTheAddress() throws Exception {
        assertEquals("192.0.2.9", ((TextView) view(R.id.ipAddressTextView)).getText().toString());

        camera.settings(0, 2, 0, 1, 7);
        waitFor(() -> view(R.id.ipAddressTextView).getVisibility() == View.INVISIBLE);

        assertEquals(0, globalVariable.getDelay_second());
        assertEquals(2, globalVariable.getResolution());
        assertEquals(0, globalVariable.getCamera());
        assertEquals(7, globalVariable.getBitrate());
        assertEquals(View.INVISIBLE, view(R.id.preview_button).getVisibility());
    }

    @Test
    public void framesAreHeldForTheDelayThenDecodedInOrder() throws Exception {
        stream(1, 7);
        Thread.sleep(300);
        assertTrue(CameraPhone.decoded.isEmpty());

        // the newest frame is 1.7 s, so frames before 0.7 s are due
        camera.sendFrames(8, 17);
        waitFor(() -> CameraPhone.decoded.size() == 6);
        for (int i = 1; i <= 6; i++) {
            assertArrayEquals(CameraPhone.frame(i, CameraPhone.key(i)), CameraPhone.decoded.get(i - 1));
        }
        assertTrue(globalVariable.getCsd_set());
        assertArrayEquals(Arrays.copyOf(CameraPhone.CSD, 8), Arrays.copyOf(globalVariable.getCsd0(), globalVariable.getCsd0_length()));
        assertArrayEquals(Arrays.copyOfRange(CameraPhone.CSD, 8, 16), Arrays.copyOf(globalVariable.getCsd1(), globalVariable.getCsd1_length()));
        assertNotNull(globalVariable.getMedia_format().getByteBuffer("csd-0"));

        // the count-up timer stops at the delay
        waitFor(() -> ((TextView) view(R.id.timer_text)).getText().toString().equals("0.9"));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("0.9", ((TextView) view(R.id.timer_text)).getText().toString());
    }

    @Test
    public void previewButtonNeedsTheSubscriptionAndEnoughVideo() throws Exception {
        stream(1, 5);
        view(R.id.preview_button).performClick();
        assertEquals(activity.getString(R.string.prompt_month_subscription_purchase_preview), ShadowToast.getTextOfLatestToast());

        globalVariable.setPurchasedMonthSubscription(true);
        view(R.id.preview_button).performClick();
        assertEquals(activity.getString(R.string.preview_button_lack_of_delay_time), ShadowToast.getTextOfLatestToast());

        // frames every 0.1 s: the view top stays at 1.4 s, more than the delay behind the newest
        camera.sendFrames(6, 25);
        waitFor(() -> activity.GetSeqNumViewTop() == 14);
        Thread.sleep(100);
        long before = System.nanoTime() / 1000000L;
        view(R.id.preview_button).performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getLongExtra("PRESS_TIME", 0) >= before);
        assertEquals(0, headPts());
        GLSurfacePreviewView preview = new GLSurfacePreviewView(activity, null);
        long[] max = new long[1];
        long[] now = new long[1];
        int[] flag = new int[1];
        preview.EjectPreview(new byte[1000], max, now, flag, new long[1]);
        assertTrue(max[0] > 0);
        assertEquals(1, now[0]);
        assertEquals(1, flag[0]);
    }

    @Test
    public void aKeyPressStopsReceivingAndFreesBothBuffers() throws Exception {
        stream(0, 10);
        waitFor(() -> CameraPhone.decoded.size() > 0);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(globalVariable.getMedia_format());
        camera.sendFrame(11, false);
        Thread.sleep(200);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(activity.getStopFlag());
        assertEquals(0, headPts());
        activity.AddSequenceNumberPreview();
        long[] max = new long[1];
        new GLSurfacePreviewView(activity, null).EjectPreview(new byte[1000], max, new long[1], new int[1], new long[1]);
        assertEquals(0, max[0]);

        camera.sendFrames(12, 20);
        Thread.sleep(200);
        assertEquals(0, headPts());
    }
}
