/*
 * Plays back a recorded clip in a GLSurfacePreviewView and lets the user scrub, pause, loop,
 * change speed, export the clip or save a still frame. onCreate passes the press time from the
 * launching intent to the view and wires every button to one click listener. It also starts a
 * polling thread that mirrors the playback position onto the seek bar. Play state, repeat state
 * and speed live in the view; this activity reads them back only to pick icons and tints. Both
 * exits, a key press and a finished save, reset the native stop flags and the shared media format
 * before finish(); the key path also deletes the native buffers.
 */
package com.gartavel.remotedelaycamera2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.gartavel.remotedelaycamera2.audiovideosample.GLSurfacePreviewView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PreviewActivity extends AppCompatActivity {

    private static final String TAG = "PreviewActivity";

    /**
     * Press time read from the launching intent's PRESS_TIME extra, 0 when the extra is absent; it
     * is only forwarded to the preview view.
     */
    public long press_time = 0;
    private GLSurfacePreviewView glSurfacePreviewView;

    private ImageButton save_button;
    private ImageButton save_photo_button;
    private ImageButton play_state_button;
    private ImageButton repeat_button;
    private Button button_speed1;
    private Button button_speed2;
    private Button button_speed3;
    private Button button_speed4;
    private Button button_speed5;
    /**
     * Both this handler and the one below are created with the activity on the main thread.
     * mHandler receives the seek-bar updates from the polling thread, and handler receives the
     * posted save work.
     */
    private Handler mHandler = new Handler();
    /**
     * Upper bound tested by the polling loop; the seek bar itself is given a maximum of 100 in
     * onCreate.
     */
    private long SEEKBAR_MAX=100;
    /**
     * True while the user drags the seek bar, so the poller does not move the thumb under the
     * finger.
     */
    boolean seekBarMoveFlag=false;
    private GlobalVariable globalVariable;

    private final Handler handler = new Handler();
    private Context context;

    private static final boolean DEBUG = false;

    private static final String DIR_NAME = "AVRecSample";
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    /**
     * Play states compared with and passed to GLSurfacePreviewView. The click handler only toggles
     * between STATE_PLAY and STATE_PAUSE, so in any other state the play button does nothing.
     */
    int STATE_PAUSE =0 , STATE_PLAY =1, STATE_KOMA_OKURI =2 , STATE_KOMA_MODOSHI =3;
    /**
     * Repeat states passed to setRepeatState and compared with getRepeatState.
     */
    int REPEAT_OFF=0, REPEAT_ON=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar. With IMMERSIVE_STICKY, an edge swipe shows it only briefly
        // instead of leaving it on screen.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = getApplicationContext();

        Intent intent = getIntent();
        press_time = intent.getLongExtra("PRESS_TIME", 0);
        globalVariable = (GlobalVariable) getApplication();
        // The orientation is read from the application object, so it matches whatever was stored
        // there before this screen opened.
        setRequestedOrientation(globalVariable.getOrientation());

        glSurfacePreviewView = findViewById(R.id.glSurfacePreviewView);
        glSurfacePreviewView.setPressTime(press_time);

        save_button = findViewById(R.id.save_button);
        save_button.setOnClickListener(mOnClickListener);

        save_photo_button = findViewById(R.id.save_photo_button);
        save_photo_button.setOnClickListener(mOnClickListener);

        // The still-frame button starts hidden. It is shown only while paused on API N or later,
        // because savePhoto captures the frame with PixelCopy.
        save_photo_button.setVisibility(View.INVISIBLE);

        play_state_button = findViewById(R.id.play_state_button);
        play_state_button.setColorFilter(Color.parseColor("#FFFFFF"));
        play_state_button.setOnClickListener(mOnClickListener);

        repeat_button = findViewById(R.id.repeat_button);
        // This starting tint is the one the click handler sets for REPEAT_ON, and the pause icon
        // with white tint below is the one it sets for STATE_PLAY. The view's own starting states
        // are not set here.
        repeat_button.setColorFilter(Color.parseColor("#F44336"));
        repeat_button.setOnClickListener(mOnClickListener);

        play_state_button.setImageResource(R.mipmap.ic_pause);

        button_speed1 = findViewById(R.id.button_speed1);
        button_speed1.setOnClickListener(mOnClickListener);
        button_speed2 = findViewById(R.id.button_speed2);
        button_speed2.setOnClickListener(mOnClickListener);
        button_speed3 = findViewById(R.id.button_speed3);
        button_speed3.setOnClickListener(mOnClickListener);
        button_speed4 = findViewById(R.id.button_speed4);
        button_speed4.setOnClickListener(mOnClickListener);
        button_speed5 = findViewById(R.id.button_speed5);
        button_speed5.setOnClickListener(mOnClickListener);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.button_speed_edge, null);
        // Speed button 3 maps to 1.0x in getSpeedValue, so it carries the highlight edge by
        // default.
        button_speed3.setBackground(drawable);

        final SeekBar seekBar = findViewById(R.id.seekbar);
        seekBar.setProgress(0);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
        
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarMoveFlag=true;
            }
        
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarMoveFlag=false;
                // Progress runs from 0 to 100 and is used as a percentage of the frame count: with
                // getSeqNumMax() = 250 and progress 40, nextCur = 250 * 0.4 = 100.
                float percent = seekBar.getProgress();
                float maxSeqnum = glSurfacePreviewView.getSeqNumMax();
                long nextCur = (long)(maxSeqnum * (percent /100));
                // A result of 0, from progress 0 or a very small max, is raised to 1, so the
                // cursor handed to the view is never 0.
                if(nextCur == 0) nextCur = 1;
                glSurfacePreviewView.SetSeekBarCursor(nextCur);
            }
        });

        // Every 100 ms, until the activity is destroyed, this thread posts a main-thread update
        // that moves the seek bar to the current playback position. Only the posted runnable
        // touches views.
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                while(!isDestroyed() && seekBar.getProgress() <= SEEKBAR_MAX){
                    mHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            if(!seekBarMoveFlag) {
                                float cursor = glSurfacePreviewView.getSeqNumNow();
                                float maxSeqnum = glSurfacePreviewView.getSeqNumMax();
                                // The position is scaled by max-1 so that the last frame reads as
                                // full. Cursor 99 of max 100 gives 99/99 = 1.0 and progress 100,
                                // and cursor 0 gives progress 0.
                                float value = cursor / (maxSeqnum - 1);
                                seekBar.setProgress((int) (value * 100));
                            }
                        }
                    });
                    try{
                        Thread.sleep(100);
                    }catch(InterruptedException e){

                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        Log.v(TAG, "onPause:");
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop:");
        // Runs each time the activity leaves the screen, not only when it exits.
        glSurfacePreviewView.stopEjectRunning();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks the media scanner to index one file by path so it appears in the gallery; only the
     * pre-Q branch of savePhoto calls it.
     */
    private void galleryAddPic(String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        intent.setData(contentUri);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Saves the frame the preview view currently shows as a PNG. The worker thread only posts to
     * the main-thread handler, so building the path and issuing the PixelCopy request both happen
     * on the main thread.
     */
    private void savePhoto(){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {

                handler.post(new Runnable(){
                    @Override
                    public void run() {

                        File dcfDir;
                        File pngPath;
                        String path;
                        String extarray[];

                        // From Q on, the PNG is written to app-private storage and then copied
                        // into MediaStore; before Q it is written directly under the public DCIM
                        // directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            dcfDir = getApplicationContext().getFilesDir();
                        } else {
                            dcfDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        }
                        File base = new File(dcfDir.toString() + "/delaycamera");
                        // The result of mkdir is ignored. An existing directory is fine, and a
                        // failure shows up later as an exception from the output stream, which the
                        // catch below turns into the failure toast.
                        base.mkdir();
                        pngPath = new File(base.toString() + "/" + getDateTimeString() + ".png");
                        path = pngPath.toString();
                        // Splitting on '/' leaves the file name as the last element, which becomes
                        // the MediaStore display name.
                        extarray = path.split("/");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The bitmap has the view's current pixel size. PixelCopy fills it
                            // asynchronously and runs the callback on the view's handler.
                            final Bitmap bitmap = Bitmap.createBitmap(glSurfacePreviewView.getWidth(), glSurfacePreviewView.getHeight(), Bitmap.Config.ARGB_8888);
                            PixelCopy.request(
                                    glSurfacePreviewView,
                                    bitmap,
                                    (copyResult) -> {
                                        if (copyResult == PixelCopy.SUCCESS) {
                                            try {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                    // Write to app storage first, then copy into MediaStore
                                                    FileOutputStream out = new FileOutputStream(pngPath);
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                    out.close();
                                                    final ContentValues values = new ContentValues();
                                                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, extarray[extarray.length - 1]);
                                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                                                    final Uri EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                                    ContentResolver resolver = getApplicationContext().getContentResolver();
                                                    // The new MediaStore entry holds no data until the
                                                    // copy loop below writes the PNG bytes into its
                                                    // output stream.
                                                    final Uri uri = resolver.insert(EXTERNAL_CONTENT_URI, values);
                                                    InputStream is = null;
                                                    OutputStream os = null;
                                                    try {
                                                        is = new FileInputStream(path);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        os = resolver.openOutputStream(uri);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Copies the file in 5120-byte chunks until read()
                                                    // returns -1.
                                                    int SIZE = 5120;
                                                    byte[] buf = new byte[SIZE];
                                                    int len;
                                                    try {
                                                        while ((len = is.read(buf)) != -1) {
                                                            os.write(buf, 0, len);
                                                        }
                                                        os.flush();
                                                        os.close();
                                                        is.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        // Rethrown so that the outer catch shows the failure
                                                        // toast.
                                                        throw e;
                                                    }
                                                    // The private temporary file is removed once its
                                                    // bytes have been copied; a failed copy keeps it.
                                                    if (pngPath.exists()) pngPath.delete();
                                                } else {
                                                    try (FileOutputStream out = new FileOutputStream(pngPath)) {
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                    }
                                                    // Before Q the file already sits in the public
                                                    // directory, so a media scan is enough to list it.
                                                    galleryAddPic(path);
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(PreviewActivity.this, "Failed to copy", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(PreviewActivity.this, "Failed to copy", Toast.LENGTH_SHORT).show();
                                        }
                                    },
                                    glSurfacePreviewView.getHandler()
                            );
                        }

                        // Shown right after the copy request is issued. The callback above runs
                        // later and reports any failure with its own toast.
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.save_finished, Toast.LENGTH_LONG);
                        // Enlarges the message by reaching into the toast's default view. Its
                        // first child is taken as the message TextView, set to text size 25 and
                        // centered on screen.
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        View child = linearLayout.getChildAt(0);
                        TextView messageTextView = (TextView) child;
                        messageTextView.setTextSize(25);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Builds <external files dir for type>/AVRecSample/<date-time><ext>, creating the directory
     * first, and returns null when the directory cannot be written. With ext ".mp4", the name is
     * the yyyy-MM-dd-HH-mm-ss stamp followed by ".mp4".
     */
    public final File getCaptureFile(final String type, final String ext) {
        final File dir = new File(getExternalFilesDir(type), DIR_NAME);
        Log.d(TAG, "path=" + dir.toString());
        dir.mkdirs();
        if (dir.canWrite()) {
            return new File(dir, getDateTimeString() + ext);
        }
        return null;
    }

    /**
     * Formats the current local time with the shared yyyy-MM-dd-HH-mm-ss pattern. Names built from
     * it sort by time but are distinct only down to the second.
     */
    private static final String getDateTimeString() {
        final String dateTime;
        final GregorianCalendar now = new GregorianCalendar();
        dateTime = mDateTimeFormat.format(now.getTime());

        return dateTime;
    }

    /**
     * Microseconds from the monotonic nanoTime clock. Only differences between two calls are
     * meaningful, not wall-clock time.
     */
    protected long getPTSUs() {
        return System.nanoTime() / 1000L;
    }

    /**
     * Exports the recording and closes the preview. The stop-decode flag is set first, on the
     * calling thread, before the rest is posted to the main thread.
     */
    public void SaveFile() {
        glSurfacePreviewView.setStopDecodeFlag(true);

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {

                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        Log.d(TAG, "SaveFile_Start!");
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.saving, Toast.LENGTH_LONG);
                        LinearLayout linearLayout = (LinearLayout)toast.getView();
                        View child = linearLayout.getChildAt(0);
                        TextView messageTextView = (TextView)child;
                        messageTextView.setTextSize(25);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Runs after the saving toast is queued. The stop flags, the finished
                        // toast, the media format reset and finish() all follow once SaveExecute
                        // returns.
                        new Save(getApplicationContext()).SaveExecute();
                        SetStopFlag(false);
                        SetStopFlagPreview(false);
                        Toast finishedToast = Toast.makeText(getApplicationContext(), R.string.save_finished, Toast.LENGTH_LONG);
                        LinearLayout finishedLinearLayout = (LinearLayout)finishedToast.getView();
                        View finishedChild = finishedLinearLayout.getChildAt(0);
                        TextView finishedMessageTextView = (TextView)finishedChild;
                        finishedMessageTextView.setTextSize(25);
                        finishedToast.setGravity(Gravity.CENTER, 0, 0);
                        finishedToast.show();
                        // The shared media format is cleared on both exit paths, here and in
                        // onKeyDown.
                        globalVariable.setMedia_format(null);
                        Log.d(TAG, "SaveFile_End!");
                        finish();

                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Builds a yyyy-MM-dd string by hand. Calendar.MONTH is 0-based, hence the +1, and a month or
     * day under 10 gets a leading zero: month 3 and day 12 give "-03-12" after the year.
     */
    public String getTodayDate(){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        String s_month;
        String s_day;
        if(month<10) {
            s_month = "0"+month;
        }else{
            s_month = ""+month;
        }

        if(day<10) {
            s_day = "0"+day;
        }else{
            s_day = ""+day;
        }

        return year + "-" + s_month + "-" + s_day;
    }

    /**
     * One listener serves every button and dispatches on the view id.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.save_button:
                    SaveFile();
                    break;
                case R.id.save_photo_button:
                    savePhoto();
                    break;
                case R.id.play_state_button:
                    // Pausing shows the play icon and the still-frame button, and resuming
                    // reverses both. The button's visibility changes only on API N and above,
                    // matching savePhoto's use of PixelCopy.
                    if(glSurfacePreviewView.getPlayState() == STATE_PLAY){
                        play_state_button.setImageResource(R.mipmap.ic_play);
                        play_state_button.setColorFilter(Color.parseColor("#F44336"));
                        glSurfacePreviewView.setPlayState(STATE_PAUSE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            save_photo_button.setVisibility(View.VISIBLE);
                        }
                    }else if(glSurfacePreviewView.getPlayState() == STATE_PAUSE){
                        play_state_button.setImageResource(R.mipmap.ic_pause);
                        play_state_button.setColorFilter(Color.parseColor("#FFFFFF"));
                        glSurfacePreviewView.setPlayState(STATE_PLAY);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            save_photo_button.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case R.id.repeat_button:
                    // Any state other than REPEAT_OFF counts as on and is switched off.
                    if(glSurfacePreviewView.getRepeatState() == REPEAT_OFF){
                        repeat_button.setColorFilter(Color.parseColor("#F44336"));
                        glSurfacePreviewView.setRepeatState(REPEAT_ON);
                    }else{
                        repeat_button.setColorFilter(Color.parseColor("#FFFFFF"));
                        glSurfacePreviewView.setRepeatState(REPEAT_OFF);
                    }
                    break;
                case R.id.button_speed1:
                case R.id.button_speed2:
                case R.id.button_speed3:
                case R.id.button_speed4:
                case R.id.button_speed5:
                    // All five edges are cleared before the pressed button gets one, so exactly
                    // one speed button is highlighted.
                    setButtonNoEdge();
                    Button now_speed_button = findViewById(view.getId());
                    setButtonEdge(now_speed_button);
                    glSurfacePreviewView.setPlaySpeed(getSpeedValue(view.getId()));
                    break;
            }
        }
    };

    /**
     * A single Drawable instance is set as the background of all five buttons.
     */
    void setButtonNoEdge(){
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.button_speed_no_edge, null);
        button_speed1.setBackground(drawable);
        button_speed2.setBackground(drawable);
        button_speed3.setBackground(drawable);
        button_speed4.setBackground(drawable);
        button_speed5.setBackground(drawable);
    }

    void setButtonEdge(Button button){
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.button_speed_edge, null);
        button.setBackground(drawable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs for any key, not only Back. Native buffers are deleted and stop flags cleared
        // before the activity finishes, and the event is still passed to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            DeleteNormalBuffer();
            DeleteNormalBufferPreview();
            SetStopFlag(false);
            SetStopFlagPreview(false);
            globalVariable.setMedia_format(null);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    static {
        // Loaded when the class is initialized, before any of the native methods below can be
        // called.
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in native-lib. onKeyDown deletes both buffers, and both exit paths reset both
     * stop flags to false.
     */
    public native void DeleteNormalBuffer();
    public native void DeleteNormalBufferPreview();
    public native void SetStopFlag(boolean flag);
    public native void SetStopFlagPreview(boolean flag);

    /**
     * Maps a speed button id to a playback rate of 0.1, 0.5, 1.0, 1.5 or 2.0; any other id gives
     * 1.0.
     */
    float getSpeedValue(int id) {
        float value = 1.0f;
        switch (id) {
            case R.id.button_speed1:
                value = 0.1f;
                break;
            case R.id.button_speed2:
                value = 0.5f;
                break;
            case R.id.button_speed3:
                value = 1.0f;
                break;
            case R.id.button_speed4:
                value = 1.5f;
                break;
            case R.id.button_speed5:
                value = 2.0f;
                break;
        }
        return value;
    }

    /**
     * 動画表示用のオプションダイアログ
     */
    public static class ShowAdsDialogFragment extends DialogFragment {
        /**
         * Both buttons have empty handlers, so either one only dismisses the dialog, which
         * AlertDialog does by default.
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.save_dialog)
                    .setPositiveButton(getString(R.string.save_dialog_view), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    })
                    .setNegativeButton(getString(R.string.save_dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    });
            return builder.create();
        }
    }

}
