package com.gartavel.remotedelaycamera2;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera phone's live view. It shows the chosen camera's preview, encodes its frames to H.264
 * and sends them to the display phone as movie packets on UDP port 12345.
 */
public class LiveViewActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "LiveViewActivity";
    private static final String MIME_TYPE = "video/avc";
    private static final int UDP_MOVIE_PORT = 12345;
    private static final int HEADER_SIZE = 28;
    private static final int MAX_CHUNK_SIZE = 60000;
    private static final long TIMEOUT_US = 10000;

    private GlobalVariable globalVariable;
    private SurfaceView surfaceView;
    private Camera camera;
    private MediaCodec encoder;
    private DatagramSocket udpSocket;
    private InetAddress address;
    // Encoding and sending run on this thread, off the main thread.
    private ExecutorService sendExecutor;
    private byte[] csd = new byte[0];
    private long seq_num = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        globalVariable = (GlobalVariable) getApplication();

        //region preview size and mirror
        surfaceView = findViewById(R.id.camera_surface_view);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 0 big = whole screen, 1 normal = half, 2 small = quarter
        int size = globalVariable.getCameraLiveViewSize();
        int divisor = size == 1 ? 2 : size == 2 ? 4 : 1;
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = metrics.widthPixels / divisor;
        params.height = metrics.heightPixels / divisor;
        surfaceView.setLayoutParams(params);
        surfaceView.setScaleX(globalVariable.getInvert() ? -1 : 1);
        surfaceView.getHolder().addCallback(this);
        //endregion

        try {
            startStreaming();
        } catch (IOException e) {
            Log.e(TAG, "startStreaming", e);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopStreaming();
        finish();
    }

    private void startStreaming() throws IOException {
        int width = globalVariable.getWidth();
        int height = globalVariable.getHeight();

        address = InetAddress.getByName(globalVariable.getIpAddress());
        udpSocket = new DatagramSocket();
        sendExecutor = Executors.newSingleThreadExecutor();

        //region encoder
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (Save.getBitrateOfIndex(globalVariable.getBitrate()) * 1024.0f * 1024.0f));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, globalVariable.getFrame_rate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        //endregion

        //region camera: 0 back, 1 front
        int facing = globalVariable.getCamera() == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        int camera_id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera_id = i;
                break;
            }
        }
        camera = Camera.open(camera_id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setPreviewCallback(this);
        camera.startPreview();
        //endregion
    }

    private void stopStreaming() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (sendExecutor != null) {
            sendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (encoder != null) {
                        encoder.stop();
                        encoder.release();
                        encoder = null;
                    }
                    udpSocket.close();
                }
            });
            sendExecutor.shutdown();
            sendExecutor = null;
        }
    }

    //region SurfaceHolder.Callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    //endregion

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // setPreviewCallback hands over a new array for every frame, so it needs no copy.
        final long pts = System.nanoTime() / 1000L;
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                encodeAndSend(data, pts);
            }
        });
    }

    private void encodeAndSend(byte[] nv21, long pts) {
        //region NV21 (VU) to NV12 (UV)
        int ySize = globalVariable.getWidth() * globalVariable.getHeight();
        for (int i = ySize; i + 1 < nv21.length; i += 2) {
            byte v = nv21[i];
            nv21[i] = nv21[i + 1];
            nv21[i + 1] = v;
        }
        //endregion

        int inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (inputIndex >= 0) {
            ByteBuffer input = encoder.getInputBuffer(inputIndex);
            input.clear();
            input.put(nv21);
            encoder.queueInputBuffer(inputIndex, 0, nv21.length, pts, 0);
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputIndex;
        while ((outputIndex = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputIndex < 0) {
                continue;
            }
            ByteBuffer output = encoder.getOutputBuffer(outputIndex);
            output.position(info.offset);
            output.limit(info.offset + info.size);
            byte[] encoded;
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // SPS and PPS: kept for the key frames, not sent alone
                csd = new byte[info.size];
                output.get(csd);
                encoded = null;
            } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                encoded = new byte[csd.length + info.size];
                System.arraycopy(csd, 0, encoded, 0, csd.length);
                output.get(encoded, csd.length, info.size);
            } else {
                encoded = new byte[info.size];
                output.get(encoded);
            }
            encoder.releaseOutputBuffer(outputIndex, false);
            if (encoded != null && encoded.length > 0) {
                sendFrame(encoded, info.presentationTimeUs, info.flags);
            }
        }
    }

    // One movie packet per chunk of at most 60,000 bytes, behind the 28-byte header.
    private void sendFrame(byte[] frame, long pts, int flags) {
        seq_num++;
        for (int offset = 0; offset < frame.length; offset += MAX_CHUNK_SIZE) {
            int length = Math.min(MAX_CHUNK_SIZE, frame.length - offset);
            ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + length);
            packet.putLong(seq_num).putLong(pts).putInt(flags).putInt(frame.length).putInt(offset);
            packet.put(frame, offset, length);
            try {
                udpSocket.send(new DatagramPacket(packet.array(), packet.capacity(), address, UDP_MOVIE_PORT));
            } catch (IOException e) {
                Log.e(TAG, "send", e);
            }
        }
    }
}
