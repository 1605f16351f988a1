package com.gartavel.remotedelaycamera2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The test's camera phone: it sends settings and movie packets to the display over 127.0.0.1. */
class CameraPhone {

    static final byte[] CSD = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    static final long SECOND = 1000000L;

    /** What the video/avc decoders were given, in order. */
    static final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());

    final DatagramSocket socket;
    final long start_pts = System.nanoTime() / 1000L;

    CameraPhone() throws IOException {
        socket = new DatagramSocket();
        decoded.clear();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            decoded.add(bytes);
            out.put(bytes);
        }));
    }

    static void setWifiAddress(String address) throws Exception {
        WifiInfo info = WifiInfo.class.getConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName(address)));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    void send(byte[] data, int port) throws IOException {
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }

    void settings(int delay, int resolution, int camera, int orientation, int bitrate) throws IOException {
        send(ByteBuffer.allocate(20).putInt(delay).putInt(resolution).putInt(camera).putInt(orientation)
                .putInt(bitrate).array(), 9999);
    }

    static boolean key(long seq) {
        return seq % 5 == 1;
    }

    /** Frame seq, shot at start + seq * 0.1 s: a key frame carries the SPS/PPS in front. */
    static byte[] frame(long seq, boolean key) {
        byte[] body = new byte[100 + (int) seq];
        Arrays.fill(body, (byte) seq);
        body[0] = 0;
        body[1] = 0;
        body[2] = 0;
        body[3] = 1;
        body[4] = (byte) (key ? 0x65 : 0x41);
        if (!key) {
            return body;
        }
        return ByteBuffer.allocate(CSD.length + body.length).put(CSD).put(body).array();
    }

    long pts(long seq) {
        return start_pts + seq * SECOND / 10;
    }

    void sendFrame(long seq, boolean key) throws IOException {
        byte[] frame = frame(seq, key);
        send(ByteBuffer.allocate(28 + frame.length).putLong(seq).putLong(pts(seq)).putInt(key ? 1 : 0)
                .putInt(frame.length).putInt(0).put(frame).array(), 12345);
    }

    void sendFrames(int from, int to) throws IOException {
        for (int seq = from; seq <= to; seq++) {
            sendFrame(seq, key(seq));
        }
    }

    static long headPts(DisplayViewActivity display) {
        byte[] bytes = new byte[8];
        display.GetHeadPtsByte(bytes);
        return ByteBuffer.wrap(bytes).getLong();
    }

    /** Settings with the given delay and resolution, then frames 1..count once the display's movie socket listens. */
    void stream(DisplayViewActivity display, int delay, int resolution, int count) throws Exception {
        settings(delay, resolution, 1, 1, 3);
        waitFor(() -> display.findViewById(R.id.ipAddressTextView).getVisibility() == View.INVISIBLE);
        for (int i = 0; i < 100 && headPts(display) == 0; i++) {
            sendFrame(1, true);
            Thread.sleep(20);
        }
        sendFrames(2, count);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }
}
