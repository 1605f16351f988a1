/*
 * Turns the device into the display end of a delayed-video link. It shows its own IPv4 address,
 * then waits on UDP port 9999 for one settings datagram and stores those settings in the shared
 * GlobalVariable. After that it passes every datagram arriving on port 12345 to the native buffer
 * through Insert. A timer meanwhile counts the on-screen figure up toward the received delay in
 * 0.1 s steps. The native library holds the frame buffers and stop flags, and the key handler and
 * preview button call into it to stop, flush or renumber buffers before leaving. The movie
 * receiver is started only from the settings thread, so no video is read until a settings datagram
 * has arrived.
 */
package com.gartavel.remotedelaycamera2;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gartavel.remotedelaycamera2.audiovideosample.GLSurfaceDelayView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;


public class DisplayViewActivity extends AppCompatActivity {

    // Used to load the 'native-lib' library on application startup.
    static {
        // Loaded in the static initializer so every native method below resolves before any
        // instance can call it.
        System.loadLibrary("native-lib");
    }
    /**
     * The Application object cast to GlobalVariable; settings written here by the receiver thread
     * are read later by other activities.
     */
    private GlobalVariable globalVariable;
    TextView timerTextView;
    TextView ipAddressTextView;
    private GLSurfaceDelayView glSurfaceView_Displayiew;
    DatagramSocket receiveSettingUdpSocket;
    DatagramSocket recevUdpMovieSocket;
    int receive_num = 0;
    long time_offset_camear_and_display = 0;
    boolean camera_is_bigger_than_display = true;
    long now = 0;
    int seq_no_num_before = 0;
    boolean waiting;
    /**
     * Both ports are fixed: settings arrive on udpPort and video datagrams on udpMoviePort.
     */
    int udpPort = 9999;
    int udpMoviePort = 12345;
    private ImageButton mRefreshButton;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * on the UI thread.
     */
    final Handler handler = new Handler();
    MyTimerTask timerTask = null;
    Timer mTimer = null;
    /**
     * Seconds shown by the countdown text; reset to 0 when the timer starts and advanced by
     * MyTimerTask.
     */
    private float mLaptime = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_view_main);

        // Hides the navigation bar, with sticky immersive mode bringing it back only briefly on a
        // swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


        globalVariable = (GlobalVariable) this.getApplication();
        int orientation = globalVariable.getOrientation();
        setRequestedOrientation(orientation);

        timerTextView = findViewById(R.id.timer_text);
        ipAddressTextView = findViewById(R.id.ipAddressTextView);
        glSurfaceView_Displayiew = findViewById(R.id.glSurfaceDelayView_DisplayView);

        mRefreshButton = findViewById(R.id.preview_button);
        mRefreshButton.setOnClickListener(mOnClickListener);

        // The address stays on screen until the settings datagram arrives, when the receiver
        // thread hides it.
        try {
            ipAddressTextView.setText(getIpAddress());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns at once; the blocking receive runs on its own thread.
        createReceiveSettingUdpSocket();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AdView adView = findViewById(R.id.adView_display_view);
        AdRequest adRequestdisplay = new AdRequest.Builder()
                .addTestDevice("5AC1BD4BB772BE62AF9A4F20A74C9C3C")
                .addTestDevice("3D114B46DFDB9E75FF95320A7F4B92A6")
                .addTestDevice("5E92F1BD78A653452E3CC14FC851B650")
                .addTestDevice("ED45DC5984A1070A750B526523EFD44B")
                .addTestDevice("C3871FA42720481B06121F90DD7D9EE9")
                .addTestDevice("9C0EF6E7E87512B3F830C36D31EC125B")
                .build();
        adView.loadAd(adRequestdisplay);
        // INVISIBLE rather than GONE, so the ad keeps its layout space.
        if (globalVariable.getPurchasedMonthSubscription() == true) {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closing the socket makes a blocked receive in startReceive throw; the loop catches that,
        // then sees the null field and ends.
        if (recevUdpMovieSocket != null) {
            recevUdpMovieSocket.close();
            recevUdpMovieSocket = null;
        }
        glSurfaceView_Displayiew.stopEjectRunning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both native stop flags are raised at once so readers halt. The buffers are deleted and
        // the flags cleared only 50 ms later on the main thread, giving those readers time to
        // stop. The receive loop in startReceive also exits once getStopFlag is true, and it is
        // not restarted when the flag drops.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            SetStopFlag(true);
            SetStopFlagPreview(true);

            Handler handler_tmp = new Handler();
            handler_tmp.postDelayed(new Runnable() {
                public void run() {
                    DeleteNormalBuffer();
                    DeleteNormalBufferPreview();
                    SetStopFlag(false);
                    SetStopFlagPreview(false);
                }
            }, 50);

            globalVariable.setMedia_format(null);

            glSurfaceView_Displayiew.stopEjectRunning();
        }

        // The event still goes to the superclass, so default handling such as the back key closing
        // the activity is kept.
        return super.onKeyDown(keyCode, event);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The preview opens only with an active subscription. It also needs the buffered span
            // to be longer than the delay, which is converted here from seconds to milliseconds.
            if (v.getId() == R.id.preview_button) {
                if (globalVariable.getPurchasedMonthSubscription() == false) {
                    Context context = getApplicationContext();
                    Toast.makeText(context, R.string.prompt_month_subscription_purchase_preview, Toast.LENGTH_SHORT).show();
                } else {
                    if (JudgeEnoughDelayTime(globalVariable.getDelay_second() * 1000) == false) {
                        Context context = getApplicationContext();
                        Toast.makeText(context, R.string.preview_button_lack_of_delay_time, Toast.LENGTH_SHORT).show();
                    } else {
                        // Prepares the preview buffer before leaving: it is trimmed from its start
                        // to an I-frame and renumbered. The seq-num call's result is ignored, and
                        // the normal buffer is then cleared.
                        RemoveToStartIframePreview();
                        AddSequenceNumberPreview();

                        GetSeqNumViewTop();
                        DeleteNormalBuffer();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(getApplication(), PreviewActivity.class);
                                // PRESS_TIME is getPTSUs in microseconds divided by 1000, which
                                // gives milliseconds on the same monotonic clock.
                                intent.putExtra("PRESS_TIME", getPTSUs() / 1000);
                                startActivity(intent);
                            }
                        }, 50);
                        // Runs before the delayed Runnable, so onStop closes the movie socket, but
                        // the posted start of PreviewActivity still happens 50 ms later.
                        finish(); // this activity destroy
                    }
                }
            }
        }
    };

    /**
     * Prefers the getprop value. When it is the empty string, the Wi-Fi address is used instead,
     * and null is returned when Wi-Fi reports 0.
     */
    String getIpAddress() throws IOException {
        String result = getChromeOsIpAddress();
        String ipv6 = null;
        if (result.equals("")) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // WifiManagerを使ってWiFiの接続状態を取得する
            WifiInfo wifiInfo = wm.getConnectionInfo();
            // IPアドレスを取得する
            int ipAddress = wifiInfo.getIpAddress();
            if (ipAddress == 0) {
                ipv6 = null;
            } else {
                ipv6 = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "."
                        + ((ipAddress >> 24) & 0xFF);
            }
            return ipv6;
        } else {
            return result;
        }
    }

    /**
     * Runs getprop for one property and returns the first line of its output, read through
     * readInput.
     */
    public String getChromeOsIpAddress() {
        Process process = null;
        try {
            process = new ProcessBuilder().command("/system/bin/getprop", "arc.net.ipv4.host_address").start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = readInput(process.getInputStream());
        process.destroy();
        return result;
    }

    /**
     * Same as getChromeOsIpAddress but for the gateway property.
     */
    public String getChromeOsIpGateway() {
        Process process = null;
        try {
            process = new ProcessBuilder().command("/system/bin/getprop", "arc.net.ipv4.host_gateway").start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = readInput(process.getInputStream());
        return result;
    }

    // Returns the first line of the stream, retrying the read on failure
    public String readInput(InputStream inputStream) {
        // Returns null if the stream ends before any line is read.
        String result = null;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            try {
                result = bufferedReader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                stringBuilder.append(result);
                stringBuilder.append('\n');
                continue;
            }
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    void createReceiveSettingUdpSocket(){
        // Checked once by the thread; the thread does not loop, so only one settings datagram is
        // handled.
        waiting = true;
        Thread t1 = new Thread(){
            // This field is initialized while the Thread subclass is constructed on the calling
            // thread, which is the main thread when called from onCreate. Its posts therefore
            // reach the UI.
            Handler handler_tmp = new Handler();
            public void run(){
                try {
                    if(waiting) {
                        // Created unbound so SO_REUSEADDR can be set before bind, letting the port
                        // be bound again soon after an earlier close.
                        receiveSettingUdpSocket = new DatagramSocket(null);
                        receiveSettingUdpSocket.setReuseAddress(true);
                        receiveSettingUdpSocket.bind(new InetSocketAddress(udpPort));
                        // The payload is five big-endian ints at offsets 0, 4, 8, 12 and 16: delay
                        // seconds, resolution, camera id, orientation and bitrate. For example,
                        // bytes 00 00 00 05 at offset 0 give a delay of 5.
                        byte[] buf = new byte[256];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        receiveSettingUdpSocket.receive(packet);

                        byte[] byte_tmp = new byte[4];
                        System.arraycopy(buf, 0, byte_tmp, 0, 4);
                        int delay_sec_tmp = ByteBuffer.wrap(byte_tmp).getInt();
                        globalVariable.setDelay_second(delay_sec_tmp);
                        // With no delay the preview button is hidden from the UI thread.
                        if (globalVariable.getDelay_second() == 0) {
                            handler_tmp.post(() -> mRefreshButton.setVisibility(View.INVISIBLE));
                        }

                        byte_tmp = new byte[4];
                        System.arraycopy(buf, 4, byte_tmp, 0, 4);
                        int resolution_tmp = ByteBuffer.wrap(byte_tmp).getInt();
                        globalVariable.setResolution(resolution_tmp);

                        byte_tmp = new byte[4];
                        System.arraycopy(buf, 8, byte_tmp, 0, 4);
                        int camera_id_tmp = ByteBuffer.wrap(byte_tmp).getInt();
                        globalVariable.setCamera(camera_id_tmp);

                        byte_tmp = new byte[4];
                        System.arraycopy(buf, 12, byte_tmp, 0, 4);
                        int orientation_tmp = ByteBuffer.wrap(byte_tmp).getInt();

                        byte_tmp = new byte[4];
                        System.arraycopy(buf, 16, byte_tmp, 0, 4);
                        int bitrate_tmp = ByteBuffer.wrap(byte_tmp).getInt();
                        globalVariable.setBitrate(bitrate_tmp);

                        receiveSettingUdpSocket.close();

                        // The timer starts only once per activity: a daemon Timer first fires
                        // after 100 ms and then every 100 ms.
                        if (mTimer == null) {
                            timerTask = new MyTimerTask();
                            mLaptime = 0.0f;   // 0.0秒から開始
                            mTimer = new Timer(true);
                            mTimer.schedule(timerTask, 100, 100);   // 100ミリ秒毎に実行
                        }

                        handler_tmp.post(new Runnable(){
                            @Override
                            public void run(){
                                ipAddressTextView.setVisibility(View.INVISIBLE);
                            }
                        });

                        // The movie receiver starts only after the settings are stored, and from
                        // this background thread.
                        startReceive();
                    }
                }
                catch (SocketException e) {
                    e.printStackTrace();
                    handler_tmp.post(new Runnable(){
                        @Override
                        public void run(){
                            Context context = getApplicationContext();
                            Toast toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        t1.start();
    }

    void startReceive(){
        Thread t2 = new Thread(new Runnable(){
            public void run(){
                recevUdpMovieSocket = null;
                try {
                    // If binding fails the field stays null, so the loop below never runs.
                    recevUdpMovieSocket = new DatagramSocket(udpMoviePort);
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
                // Datagrams longer than 75200 bytes are cut to this size by receive.
                byte[] buffer = new byte[75200];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while ((recevUdpMovieSocket != null) && (getStopFlag() == false)) {
                    try {
                        // Resets the length each time, because receive shrinks it to the previous
                        // datagram's size.
                        packet.setLength(buffer.length);
                        recevUdpMovieSocket.receive(packet);
                        // Passes the bytes actually received, not the whole buffer.
                        Insert(buffer, packet.getLength());

                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        });
        t2.start();
    }

    /**
     * Monotonic microseconds from System.nanoTime, not wall-clock time.
     */
    protected long getPTSUs() {
        return System.nanoTime() / 1000L;
    }

    //native method
    public native int GetSeqNumViewTop();
    public native boolean getStopFlag();
    public native void SetStopFlag(boolean stop_flag);
    public native void DeleteNormalBuffer();
    public native void DeleteNormalBufferPreview();
    public native void Insert(byte[] tmpData,int encodedSize);
    public native void GetTailPtsByte(byte[] buffer);
    public native void GetHeadPtsByte(byte[] buffer);
    public native void DeleteFromTailToViewtop();
    public native void AddSequenceNumber();
    public native void AddSequenceNumberPreview();
    public native void RemoveToStartIframe();
    public native void RemoveToStartIframePreview();
    public native void SetStopFlagPreview(boolean stop_flag);

    /**
     * Compares the time span held by the native buffer with need_delay_time in milliseconds. The
     * head and tail PTS values arrive as 8-byte big-endian longs in microseconds. For example,
     * head 1,000,000 and tail 6,500,000 give 5,500 ms, which beats a need of 5,000; an exactly
     * equal span returns false.
     */
    public boolean JudgeEnoughDelayTime(long need_delay_time) {
        byte[] byte_tmp = new byte[8];
        GetHeadPtsByte(byte_tmp);
        long last_time = ByteBuffer.wrap(byte_tmp).getLong();

        byte_tmp = new byte[8];
        GetTailPtsByte(byte_tmp);
        long now_time = ByteBuffer.wrap(byte_tmp).getLong();

        now_time = (now_time - last_time) / 1000;   // us -> ms

        if (now_time > need_delay_time) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the Timer thread but posts its work to the main handler, so mLaptime and the text
     * view are touched on the UI thread. It adds 0.1 while more than 0.1 s of the delay remains
     * and stops updating after that. The float sum drifts, for example to 0.3000001, so BigDecimal
     * rounds it half-up to one decimal before display, which shows "0.3".
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((globalVariable.getDelay_second() - mLaptime) > 0.1) {
                        mLaptime += 0.1; // 0.1秒を加算
                    } else {
                        return;
                    }
                    BigDecimal tmpDecimal = new BigDecimal(mLaptime);
                    float f = tmpDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    timerTextView.setText(Float.toString(f));
                }
            });
        }
    }

}
