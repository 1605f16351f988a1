/*
 * Drives LiveViewActivity under Robolectric, using a shadow camera, a pass-through video/avc
 * encoder and a loopback UDP socket that receives the activity's packets. setUp writes the frame
 * size and target address into the application object before any activity is built. Each test
 * builds the activity, fires preview frames through the shadow camera's callback and reads back
 * packets. receiveFrame rebuilds one frame from its chunks and checks every 28-byte header on the
 * way.
 */
package com.gartavel.remotedelaycamera2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {

    /**
     * One 320x180 NV21 frame: 57600 luma bytes plus half as many chroma bytes, 86400 in all.
     */
    private static final int FRAME_SIZE = 320 * 180 * 3 / 2;

    private DatagramSocket display;
    private GlobalVariable globalVariable;

    @Before
    public void setUp() throws Exception {
        // The activity sends its packets to this port at the address set below. The 3 s timeout
        // makes a missing packet fail the test instead of hanging it.
        display = new DatagramSocket(12345);
        display.setSoTimeout(3000);
        // camera 0 faces front, camera 1 back
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        // a pass-through encoder
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE, (in, out) -> out.put(in)));
        globalVariable = (GlobalVariable) RuntimeEnvironment.getApplication();
        globalVariable.setWidth(320);
        globalVariable.setHeight(180);
        globalVariable.setIpAddress("127.0.0.1");
    }

    @After
    public void tearDown() {
        display.close();
    }

    private Camera camera(ActivityController<LiveViewActivity> controller) {
        // Reads the activity's private camera field so the test can reach its shadow and fire
        // preview callbacks.
        return ReflectionHelpers.getField(controller.get(), "camera");
    }

    /** NV21 preview bytes: Y = 1, then V = 2, U = 3 pairs. */
    private static byte[] nv21() {
        byte[] frame = new byte[FRAME_SIZE];
        Arrays.fill(frame, 0, 320 * 180, (byte) 1);
        for (int i = 320 * 180; i < FRAME_SIZE; i += 2) {
            frame[i] = 2;
            frame[i + 1] = 3;
        }
        return frame;
    }

    /** Receives the chunks of one frame and checks its header; returns the frame. */
    private byte[] receiveFrame(long seq, long after) throws Exception {
        // Each chunk is copied to the offset its header names. The loop ends once the payload
        // bytes add up to a frame, e.g. 60000 then 26400 for 86400 bytes.
        byte[] frame = new byte[FRAME_SIZE];
        int received = 0;
        while (received < FRAME_SIZE) {
            DatagramPacket packet = new DatagramPacket(new byte[75200], 75200);
            display.receive(packet);
            // A packet is 28 header bytes plus at most 60000 payload bytes. The larger 75200-byte
            // buffer means an oversized packet is seen, not truncated.
            assertTrue(packet.getLength() <= 60028);
            ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            // The header holds, in order: sequence number, pts in microseconds, flags, whole frame
            // length and chunk offset. All are big-endian, as ByteBuffer reads by default.
            assertEquals(seq, buffer.getLong());
            long pts = buffer.getLong();
            // The pts must lie between the moment before the callback and now, both on the
            // nanoTime clock in microseconds.
            assertTrue(pts >= after && pts <= System.nanoTime() / 1000L);
            assertEquals(0, buffer.getInt());
            assertEquals(FRAME_SIZE, buffer.getInt());
            int offset = buffer.getInt();
            assertEquals(received, offset);
            buffer.get(frame, offset, buffer.remaining());
            received += packet.getLength() - 28;
        }
        return frame;
    }

    @Test
    public void previewFramesArriveAsMoviePackets() throws Exception {
        // The expected frame is the input with every chroma pair swapped from V,U to U,V, which is
        // what comes through the pass-through encoder.
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        byte[] expected = nv21();
        for (int i = 320 * 180; i < FRAME_SIZE; i += 2) {
            expected[i] = 3;
            expected[i + 1] = 2;
        }

        // Sequence numbers start at 1 and rise by one per frame.
        for (long seq = 1; seq <= 2; seq++) {
            long before = System.nanoTime() / 1000L;
            shadowOf(camera(controller)).invokePreviewCallback(nv21());
            assertArrayEquals(expected, receiveFrame(seq, before));
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void opensTheChosenCamera() {
        // Setting 0 opens camera id 1, the back camera in setUp; setting 1 opens id 0, the front
        // one.
        globalVariable.setCamera(0);
        Robolectric.buildActivity(LiveViewActivity.class).setup().pause().stop();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        globalVariable.setCamera(1);
        Robolectric.buildActivity(LiveViewActivity.class).setup().pause().stop();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void leavingStopsTheCameraAndTheStream() throws Exception {
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        Camera camera = camera(controller);

        // Pausing and stopping alone must finish the activity and release the camera.
        controller.pause().stop();

        assertTrue(controller.get().isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        // A late preview callback on the released camera must send nothing within 0.5 s.
        shadowOf(camera).invokePreviewCallback(nv21());
        display.setSoTimeout(500);
        try {
            display.receive(new DatagramPacket(new byte[75200], 75200));
            fail("a packet after leaving");
        } catch (SocketTimeoutException expected) {
        }
    }
}
