/*
 * Settings screen shown before the live view. It loads saved settings from SharedPreferences into
 * the shared GlobalVariable and into the button labels, and lets the user change each setting
 * through a dialog. On Start it checks the IP address and the delay, copies orientation,
 * resolution, camera and address into GlobalVariable, saves everything, sends the settings by UDP
 * and opens LiveViewActivity. The dialogs write choices straight into GlobalVariable, so
 * GlobalVariable holds the live values and prefs hold the last saved ones; savePrefs copies the
 * first into the second. It also shows the phone's own IP address, read from a Chrome OS system
 * property or from Wi-Fi, and empties a video folder each time the screen starts.
 */
package com.gartavel.remotedelaycamera2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Button labels follow GlobalVariable only when loadPrefs runs or a dialog's OK handler sets them;
 * between those moments a label can differ from the value stored in GlobalVariable.
 */
public class PreMainActivity extends AppCompatActivity {

    private String TAG = "PreMainActivity";

    /**
     * Bound to native-lib, which the static initializer loads when the class is first initialized.
     */
    public native void SetStopFlag(boolean flag);

    /**
     * Each button opens its setting's dialog and shows the current value as its text; the Start
     * handler reads resolution and camera back from these texts.
     */
    Button buttonStart;
    Button buttonDelayTime;
    Button buttonBitrate;
    Button buttonResolution;
    Button buttonCamera;
    Button buttonInvert;
    Button buttonRemoveAds;
    Button buttonRemoveAdsADay;

    EditText editTextCamera;
    EditText editTextDelayTime;
    EditText editTextResolution;

    /**
     * Address of the remote device as typed by the user; it is checked on Start and saved under
     * the IpAddress key.
     */
    EditText ipAddressEditText;
    /**
     * Shows this phone's own address as found by getYourIpAddress.
     */
    TextView yourPhoneIpAddress;
    /**
     * The Application object. Every dialog writes into it, and savePrefs and sendSettingUDPData
     * read from it.
     */
    private GlobalVariable globalVariable;
    /**
     * One SharedPreferences file named preMainAcivity with a single editor reused for every write;
     * each batch of writes ends with a synchronous commit.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Folder under the app's external Movies directory that deleteAllFiles empties.
     */
    private static final String DIR_NAME = "DelayCamera";

    byte[] sendbyte = new byte[20 * 1024];

    Button buttonCameraLiveViewSize;

    /**
     * Banner ad, loaded only when no month subscription is recorded in GlobalVariable.
     */
    AdView mAdView;

    static {
        // Loads the native library once when the class is initialized, so the native methods
        // declared here can be bound before any instance calls them.
        System.loadLibrary("native-lib");
    }

    /**
     * Another method bound to native-lib.
     */
    public native void DeleteNormalBuffer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pre);

        ipAddressEditText = findViewById(R.id.ipAddressEditText);
        yourPhoneIpAddress = findViewById(R.id.textViewYourIpAddress);
        // The cast throws ClassCastException unless the application object is a GlobalVariable.
        globalVariable = (GlobalVariable) getApplication();

        buttonStart = findViewById(R.id.button_start);
        buttonDelayTime = findViewById(R.id.button_delay_time);
        buttonBitrate = findViewById(R.id.button_bitrate);
        buttonResolution = findViewById(R.id.button_resolution);
        buttonCamera = findViewById(R.id.button_camera);
        buttonInvert = findViewById(R.id.button_invert);
        buttonCameraLiveViewSize = findViewById(R.id.button_camera_live_view_size);
        buttonRemoveAds = findViewById(R.id.button_remove_ads);

        // These listeners only open dialogs or start the live view; the values they change are
        // kept in GlobalVariable.
        buttonStart.setOnClickListener(new StartClickListener());
        buttonDelayTime.setOnClickListener(new DelayTimeClickListener());
        buttonBitrate.setOnClickListener(new BitrateClickListener());
        buttonResolution.setOnClickListener(new ResolutionClickListener());
        buttonCamera.setOnClickListener(new CameraClickListener());
        buttonInvert.setOnClickListener(new InvertClickListener());
        buttonCameraLiveViewSize.setOnClickListener(new LiveViewSizeClickListener());
        // The remove-ads button opens PurchaseActivity directly, with no dialog in between.
        buttonRemoveAds.setOnClickListener(v -> startActivity(new Intent(getApplication(), PurchaseActivity.class)));

        //region AdMob
        mAdView = findViewById(R.id.adView_main_pre);

        //region if purchased month subscription
        if(!globalVariable.getPurchasedMonthSubscription()) {
            // The banner is requested only for users without a month subscription; devices added
            // with addTestDevice receive test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder().
                    addTestDevice("5AC1BD4BB772BE62AF9A4F20A74C9C3C").
                    addTestDevice("3D114B46DFDB9E75FF95320A7F4B92A6"). // Docomo F-03H
                    addTestDevice("5E92F1BD78A653452E3CC14FC851B650"). //P9 Plus
                    addTestDevice("ED45DC5984A1070A750B526523EFD44B"). // Xperia XZ2
                    addTestDevice("C3871FA42720481B06121F90DD7D9EE9"). //Chromebook
                    addTestDevice("9C0EF6E7E87512B3F830C36D31EC125B"). //Sharp SH-M11
                    build();

            mAdView.loadAd(adRequest);
        }
        else{
            // INVISIBLE hides the banner but keeps its space in the layout, unlike GONE.
            mAdView.setVisibility(View.INVISIBLE);
        }
        //endregion

        //endregion

        //region load preference
        prefs = getSharedPreferences("preMainAcivity", Context.MODE_PRIVATE);
        editor = prefs.edit();

        //Save DefaultValue to sharedpreference
        if(!prefs.getBoolean("Launched", false)){
            // Runs on the first launch only, because the Launched flag below stops these defaults
            // from overwriting later choices. Bitrate 3 is the index of 2.5, resolution 1 is HD
            // and camera 1 is the front camera.
            editor.putInt("DelaySecond", 5);
            editor.putInt("Bitrate", 3);
            editor.putInt("Orientation", 1);
            editor.putInt("Resolution", 1);
            editor.putInt("FrameRate", 30);
            editor.putInt("Camera", 1);
            editor.putBoolean("Invert", false);
            editor.putInt("CameraLiveViewSize", 0);
            editor.putString("IpAddress", "");
            editor.putBoolean("Launched", true);
            // commit writes synchronously, so loadPrefs right after it already sees the defaults.
            editor.commit();

            // Load Preference
            loadPrefs();
        }
        else{
            // Load Preference
            loadPrefs();
        }
        //endregion

        //region show own IP address
        Resources res = getResources();

        try {
            // When no address is found getYourIpAddress returns null, and string concatenation
            // then shows the word null after the label.
            yourPhoneIpAddress.setText(res.getString(R.string.your_ip_address) + getYourIpAddress());
        } catch (IOException e) {
            e.printStackTrace();
        }
        //endregion

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, including on return from the live view, so
        // files in the DelayCamera folder last only until then.
        deleteAllFiles();
        Log.d(TAG, "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");

        // The delay and bitrate OK handlers change GlobalVariable without calling savePrefs. Those
        // values therefore reach prefs here, on Start, or when another dialog's OK saves every
        // setting.
        savePrefs();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart()");
    }

    /**
     * The checks run in order: empty address, malformed address, then delay limit. Only when all
     * three pass does it fill GlobalVariable, save, send the settings and open the live view.
     */
    private class StartClickListener implements View.OnClickListener {
        public void onClick(View view) {

            //region start live view if no error.
            if(ipAddressEditText.getText().toString().equals("")){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.ipaddress_error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0,0);
                toast.show();

            }
            else if(!CheckIpAddress(ipAddressEditText.getText().toString())){
                // A non-empty but malformed address shows the same error as an empty one.
                Toast toast = Toast.makeText(getApplicationContext(), R.string.ipaddress_error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0,0);
                toast.show();
            }
            else if(globalVariable.getDelay_second() >= 6 && !globalVariable.getPurchasedMonthSubscription()){
                // A delay of 6 seconds or more needs the month subscription. With a delay of 5 the
                // start goes ahead; with 6 this message shows and nothing starts.
                Toast.makeText(getApplicationContext(), R.string.prompt_month_subscription_purchase_10seconds, Toast.LENGTH_SHORT).show();
            }
            else{
                //region save ORIENTATION to globalVariable
                globalVariable.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Every orientation other than portrait, including an undefined one, is stored as
                // landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Log.d("PMActivity:Orientaion", "degree = 0");
                    globalVariable.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else {
                    Log.d("PMActivity:Orientaion", "degree = 90");
                    globalVariable.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                //endregion

                //region save WIDTH HEIGHT to globalVariable
                String resolutionStr = (String) buttonResolution.getText();

                // The label text maps to a size: SD to 640x360, HD to 1280x720, FHD to 1920x1080.
                // Any other text maps to index 1, so it gets 1280x720.
                if(convertResolutionStrToInt(resolutionStr) == 0){
                    globalVariable.setWidth(640);
                    globalVariable.setHeight(360);
                }
                else if(convertResolutionStrToInt(resolutionStr) == 1){
                    globalVariable.setWidth(1280);
                    globalVariable.setHeight(720);
                }
                else if(convertResolutionStrToInt(resolutionStr) == 2){
                    globalVariable.setWidth(1920);
                    globalVariable.setHeight(1080);
                }

                // The stored index matches the size chosen above, because
                // convertResolutionStrToInt returns the same index for the same label text.
                globalVariable.setResolution(convertResolutionStrToInt(resolutionStr));
                //endregion

                //region save CAMERA to globalVariable
                String cameraStr = (String) buttonCamera.getText();
                // Text that matches neither localized camera label also ends up as camera 1.
                if(convertCameraStrToInt(cameraStr) == 0){
                    globalVariable.setCamera(0);
                }
                else{
                    globalVariable.setCamera(1);
                }
                //endregion

                //region save IpAddress to globalVariable
                globalVariable.setIpAddress(ipAddressEditText.getText().toString());
                //endregion

                // Save globalvariable to preference
                savePrefs();

                //SEND UDP
                sendSettingUDPData();

                // sendSettingUDPData returns at once, so the live view opens while the five
                // packets are still going out over the next ten seconds or so.
                Intent intent = new Intent(getApplication(), LiveViewActivity.class);
                startActivity(intent);
            }
            //endregion

        }
    }

    //region Delay time clicklistener
    private class DelayTimeClickListener implements View.OnClickListener {
        public void onClick(View view) {

            showDelayTimeDialog();
        }
    }

    /**
     * The picker covers 0 to 120 seconds and starts at the number shown on the delay button, so
     * that text must always be a plain integer.
     */
    private void showDelayTimeDialog(){
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.delay_time_dialog, null);
        final NumberPicker numberpicker = layout.findViewById(R.id.numberPicker);
        numberpicker.setMinValue(0);
        numberpicker.setMaxValue(120);
        numberpicker.setValue(Integer.valueOf(String.valueOf(buttonDelayTime.getText())));

        // The null positive listener is replaced after show below. Cancel keeps its null listener,
        // so it just closes the dialog with no change; setCancelable(false) blocks Back and
        // outside taps.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delay_time_dialog_title)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .setView(layout)
                .setCancelable(false)
                .create();

        // Show dialog.
        alertDialog.show();
        // getButton returns null until the dialog is shown, hence this runs after show. A listener
        // set this way replaces the built-in one, so the dialog closes only through the dismiss
        // call below.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OK button pushed.
                numberpicker.clearFocus(); // commit a value typed with the keyboard
                // Writes only to GlobalVariable; the new delay reaches prefs later through
                // savePrefs.
                globalVariable.setDelay_second(numberpicker.getValue());
                buttonDelayTime.setText(String.valueOf(numberpicker.getValue()));
                alertDialog.dismiss();
            }
        });
    }
    //endregion

    //region Bitrate clicklistener
    private class BitrateClickListener implements View.OnClickListener {
        public void onClick(View view) {
            showBitrateDialog();

        }
    }


    /**
     * Uses the same OK-after-show pattern as the delay dialog, but the picker works on indexes 0
     * to 8 and displays labels in their place.
     */
    private void showBitrateDialog(){
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bitrate_dialog, null);
        final NumberPicker numberpicker = layout.findViewById(R.id.numberPickerBitrate);

        // Index i stands for label pref_bitrate[i]. GlobalVariable, prefs and the UDP packet carry
        // the index; for example, index 3 is shown as 2.5.
        final String[] pref_bitrate = {"1", "1.5", "2", "2.5", "3", "3.5", "4", "4.5", "5"};
        numberpicker.setMinValue(0);
        numberpicker.setMaxValue(8);
        numberpicker.setDisplayedValues(pref_bitrate);
        // The picker starts at the stored index, which must lie within 0 to 8.
        numberpicker.setValue(globalVariable.getBitrate());

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.bitrate_dialog_title)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .setView(layout)
                .setCancelable(false)
                .create();

        // Show dialog.
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OK button pushed.
                numberpicker.clearFocus(); // commit a value typed with the keyboard
                int id = numberpicker.getValue();
                globalVariable.setBitrate(id);
                // The button shows the label text, not the index.
                buttonBitrate.setText(pref_bitrate[id]);
                alertDialog.dismiss();
            }
        });


    }


    //endregion

    //region Resolution clicklistener
    private class ResolutionClickListener implements View.OnClickListener {
        public void onClick(View view) {

            showResolutionDialog(PreMainActivity.this);
        }
    }

    /**
     * The checked item is the stored index: 0 SD, 1 HD, 2 FHD.
     */
    public void showResolutionDialog(Context ctx){
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setTitle(R.string.resolution);
        // The list items come from string resources, while the button label comes from the fixed
        // texts in convertResolutionIntToStr.
        dlg.setSingleChoiceItems(new String[] {getString(R.string.resolution_sd_list), getString(R.string.resolution_hd_list), getString(R.string.resolution_fhd_list)},globalVariable.getResolution(), mItemListenerResolution);
        dlg.setPositiveButton("OK", mButtonListenerResolution);
        dlg.setNeutralButton("Cancel", mButtonListenerResolution);
        dlg.create().show();
    }

    DialogInterface.OnClickListener mItemListenerResolution =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // The choice reaches globalVariable as soon as an item is tapped, before OK or
                    // Cancel. OK updates the button text and saves prefs; Cancel puts back the saved
                    // value.
                    globalVariable.setResolution(which);
                }
            };

    /**
     * Item taps never touch prefs, so prefs still hold the value from the last savePrefs. The
     * default 0 applies only when the key is absent.
     */
    DialogInterface.OnClickListener mButtonListenerResolution =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // The label is rebuilt from the index, then savePrefs stores every
                            // setting, not just the resolution.
                            buttonResolution.setText(convertResolutionIntToStr(globalVariable.getResolution()));
                            savePrefs();
                            break;
                        case Dialog.BUTTON_NEUTRAL:
                            globalVariable.setResolution(prefs.getInt("Resolution", 0));
                            break;
                    }
                }
            };
    //endregion

    //region Invert boolean clicklistener
    private class InvertClickListener implements View.OnClickListener {
        public void onClick(View view) {

            showInvertDialog(PreMainActivity.this);
        }
    }

    /**
     * Invert is a boolean shown as a two-item list, with item 0 for false and item 1 for true.
     */
    public void showInvertDialog(Context ctx){
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setTitle(R.string.invert);
        dlg.setSingleChoiceItems(new String[] {getString(R.string.invert_normal), getString(R.string.invert_inverted)},globalVariable.getInvert() ? 1 : 0, mItemListenerInvert);
        dlg.setPositiveButton("OK", mButtonListenerInvert);
        dlg.setNeutralButton("Cancel", mButtonListenerInvert);
        dlg.create().show();
    }

    /**
     * A tap takes effect in GlobalVariable at once, as in the resolution dialog.
     */
    DialogInterface.OnClickListener mItemListenerInvert =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    if(which == 0){
                        globalVariable.setInvert(false);
                    }
                    else{
                        globalVariable.setInvert(true);
                    }
                }
            };

    /**
     * OK relabels the button and saves; Cancel restores the last saved flag, or false if none was
     * saved.
     */
    DialogInterface.OnClickListener mButtonListenerInvert =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            buttonInvert.setText(convertInvertBooleanToStr(globalVariable.getInvert()));
                            savePrefs();
                            break;
                        case Dialog.BUTTON_NEUTRAL:
                            globalVariable.setInvert(prefs.getBoolean("Invert", false));
                            break;
                    }
                }
            };
    //endregion

    //region Camera Live View Size clicklistener
    private class LiveViewSizeClickListener implements View.OnClickListener {
        public void onClick(View view) {

            showLiveViewSizeDialog(PreMainActivity.this);
        }
    }

    /**
     * Items are indexed 0 big, 1 normal, 2 small, the same values that are stored in
     * GlobalVariable and prefs.
     */
    public void showLiveViewSizeDialog(Context ctx){
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setTitle(R.string.camera_live_view_size);
        dlg.setSingleChoiceItems(new String[] {getString(R.string.camera_view_size_big), getString(R.string.camera_view_size_normal), getString(R.string.camera_view_size_small)},globalVariable.getCameraLiveViewSize(), mItemListenerCameraLiveViewSize);
        dlg.setPositiveButton("OK", mButtonListenerCameraLiveViewSize);
        dlg.setNeutralButton("Cancel", mButtonListenerCameraLiveViewSize);
        dlg.create().show();
    }

    DialogInterface.OnClickListener mItemListenerCameraLiveViewSize =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // Stores the tapped index directly.
                    globalVariable.setCameraLiveViewSize(which);
                }
            };

    DialogInterface.OnClickListener mButtonListenerCameraLiveViewSize =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            buttonCameraLiveViewSize.setText(convertCameraLiveViewSizeIntToStr(globalVariable.getCameraLiveViewSize()));
                            savePrefs();
                            break;
                        case Dialog.BUTTON_NEUTRAL:
                            // Cancel restores the saved size index, or 0 (big) if none was saved.
                            globalVariable.setCameraLiveViewSize(prefs.getInt("CameraLiveViewSize", 0));
                            break;
                    }
                }
            };
    //endregion

    //region CAMERA clicklistener
    private class CameraClickListener implements View.OnClickListener {
        public void onClick(View view) {

            showCameraDialog(PreMainActivity.this);
        }
    }

    /**
     * Items are 0 back and 1 front, so the stored camera value also serves as the checked index.
     */
    public void showCameraDialog(Context ctx){
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setTitle(R.string.camera);
        dlg.setSingleChoiceItems(new String[] {getString(R.string.camera_back), getString(R.string.camera_front)},globalVariable.getCamera(), mItemListenerCamera);
        dlg.setPositiveButton("OK", mButtonListenerCamera);
        dlg.setNeutralButton("Cancel", mButtonListenerCamera);
        dlg.create().show();
    }

    DialogInterface.OnClickListener mItemListenerCamera =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    globalVariable.setCamera(which);
                }
            };

    DialogInterface.OnClickListener mButtonListenerCamera =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            buttonCamera.setText(convertCameraIntToStr(globalVariable.getCamera()));
                            savePrefs();
                            break;
                        case Dialog.BUTTON_NEUTRAL:
                            // Cancel restores the saved camera, defaulting to 1, the front camera.
                            globalVariable.setCamera(prefs.getInt("Camera", 1));
                            break;
                    }
                }
            };
    //endregion

    // Sends the current settings to the remote device five times, two seconds apart
    public void sendSettingUDPData(){

        // The send runs on its own thread, since Android rejects network calls on the main thread;
        // the thread ends after its five passes.
        new Thread() {
            @Override
            public void run() {

                int i = 0;
                // i grows only after a full two-second sleep, so an interrupted sleep repeats that
                // pass and more than five packets can go out.
                while (i < 5) {
                    // Binds local port 9999 on every pass and closes it at the end of the pass,
                    // also when the lookup or the send fails, so the next pass can bind it again.
                    // The packet also goes to port 9999 on the remote address.
                    try (DatagramSocket udp = new DatagramSocket(9999)) {

                        byte[] send_data = new byte[20]; // 5 x 4 byte

                        //region bytecopy (int to byte)
                        byte[] delay_byte_array = ByteBuffer.allocate(4).putInt(globalVariable.getDelay_second()).array();
                        byte[] resolution_byte_array = ByteBuffer.allocate(4).putInt(globalVariable.getResolution()).array();
                        // Camera is 0 for back and 1 for front.
                        byte[] camera_byte_array = ByteBuffer.allocate(4).putInt(globalVariable.getCamera()).array();
                        // Orientation is the ActivityInfo screen-orientation constant set by the
                        // Start handler.
                        byte[] orientation_byte_array = ByteBuffer.allocate(4).putInt(globalVariable.getOrientation()).array();
                        // Bitrate is the picker index 0 to 8, not a rate.
                        byte[] bitrate_byte_array = ByteBuffer.allocate(4).putInt(globalVariable.getBitrate()).array();


                        // Each value is a big-endian 4-byte int from ByteBuffer: bytes 0-3 delay,
                        // 4-7 resolution, 8-11 camera, 12-15 orientation, 16-19 bitrate index. A
                        // delay of 5 becomes 00 00 00 05 at offset 0.
                        System.arraycopy(delay_byte_array, 0, send_data, 0, 4);
                        System.arraycopy(resolution_byte_array, 0, send_data, 4, 4);
                        System.arraycopy(camera_byte_array, 0, send_data, 8, 4);
                        System.arraycopy(orientation_byte_array, 0, send_data, 12, 4);
                        System.arraycopy(bitrate_byte_array, 0, send_data, 16, 4);
                        //endregion

                        InetAddress addr = InetAddress.getByName(globalVariable.getIpAddress()); //ANDROID IP
                        DatagramPacket packet = new DatagramPacket(send_data, send_data.length, addr, 9999);
                        udp.send(packet);

                    } catch (SocketException e) {
                        // A failed bind, lookup or send is logged and the loop moves on to the
                        // sleep, so one failure does not stop the later passes.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(2000);
                        i++;
                    } catch ( InterruptedException e ) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    //region save
    private void savePrefs(){
        // Writes all nine keys from GlobalVariable, including Orientation and FrameRate, which
        // loadPrefs does not read back into GlobalVariable.
        editor.putInt("DelaySecond", globalVariable.getDelay_second());
        editor.putInt("Bitrate", globalVariable.getBitrate());
        editor.putInt("Orientation", globalVariable.getOrientation());
        editor.putInt("Resolution", globalVariable.getResolution());
        editor.putInt("FrameRate", globalVariable.getFrame_rate());
        editor.putInt("Camera", globalVariable.getCamera());
        editor.putBoolean("Invert", globalVariable.getInvert());
        editor.putInt("CameraLiveViewSize", globalVariable.getCameraLiveViewSize());
        // The saved address is whatever GlobalVariable holds, which the Start handler sets from
        // the text field.
        editor.putString("IpAddress", globalVariable.getIpAddress());
        editor.commit();
    }
    //endregion

    //region load
    private void loadPrefs(){
        //prefs

        String firstShownBitrateText = getBitrateString(String.valueOf(getBitrateOfIndex(prefs.getInt("Bitrate", 3))));
        // Button texts are built from prefs here, and GlobalVariable is filled below. The bitrate
        // label goes index to float to text: 3 gives 2.5f and then "2.5", while 0 gives 1.0f, then
        // "1.0", then "1".
        buttonDelayTime.setText(String.valueOf(prefs.getInt("DelaySecond", 5)));
        buttonBitrate.setText(firstShownBitrateText);
        buttonResolution.setText(convertResolutionIntToStr(prefs.getInt("Resolution", 0)));
        buttonCamera.setText(convertCameraIntToStr(prefs.getInt("Camera", 1)));
        buttonInvert.setText(convertInvertBooleanToStr(prefs.getBoolean("Invert", false)));
        buttonCameraLiveViewSize.setText(convertCameraLiveViewSizeIntToStr(prefs.getInt("CameraLiveViewSize", 0)));
        // The field's default is null while GlobalVariable's default below is an empty string; the
        // difference matters only when the key is absent.
        ipAddressEditText.setText(prefs.getString("IpAddress", null));

        //globalVariables
        globalVariable.setDelay_second(prefs.getInt("DelaySecond", 5));
        // GlobalVariable receives the same values as the labels above, with the same defaults for
        // each key.
        globalVariable.setBitrate(prefs.getInt("Bitrate", 3));
        globalVariable.setResolution(prefs.getInt("Resolution", 0));
        globalVariable.setCamera(prefs.getInt("Camera", 1));
        globalVariable.setInvert(prefs.getBoolean("Invert", false));
        globalVariable.setCameraLiveViewSize(prefs.getInt("CameraLiveViewSize", 0));
        // The remove-ads date string is read from key RemoveAdsADay, null if absent; this class
        // never writes that key.
        globalVariable.setAds_date_str(prefs.getString("RemoveAdsADay", null));
        globalVariable.setIpAddress(prefs.getString("IpAddress", ""));

    }
    //endregion

    private void deleteAllFiles(){

        // Create file Read File Directory Object
        File dir = new File(getExternalFilesDir( Environment.DIRECTORY_MOVIES), DIR_NAME);

        // A missing folder means there is nothing to delete.
        if(!dir.exists()) { //Directory does not exist.
            return;
        }

        File[] files = dir.listFiles();

        // listFiles returns null when the path is not a directory or cannot be read.
        if(files == null) return;

        for(int i = 0; i < files.length; i++) {
            // Delete results are ignored. A subfolder that still holds files stays, since
            // File.delete removes only empty directories.
            files[i].delete();
        }
    }

    private void endApp(){

        // finish ends this activity and moveTaskToBack sends its task behind the others.
        finish();
        moveTaskToBack(true);

    }

    //region GETTING Resolution string to integer
    private int convertResolutionStrToInt(String str){
        // Maps the button label to the resolution index; unrecognized text falls back to 1, HD.
        if(str.equals("FHD")){
            return 2;
        }
        else if(str.equals("HD")){
            return 1;
        }
        else if(str.equals("SD")){
            return 0;
        }
        else{
            return 1;
        }
    }
    //endregion

    //region GETTING Resolution integer to string
    private String convertResolutionIntToStr(int val){
        // Inverse of convertResolutionStrToInt for 0 to 2; any other index is shown as HD. These
        // labels are fixed English strings, while the dialog list uses string resources.
        if(val == 0){
            return "SD";
        }
        else if(val==1){
            return "HD";
        }
        else if(val==2){
            return "FHD";
        }
        else{
            return "HD";
        }
    }
    //endregion

    //region GETTING camera_live_view_size integer to string
    private String convertCameraLiveViewSizeIntToStr(int val){
        // Unknown indexes get the fixed text Big rather than a localized string.
        if(val == 0){
            return getString(R.string.camera_view_size_big);
        }
        else if(val == 1){
            return getString(R.string.camera_view_size_normal);
        }
        else if(val == 2){
            return getString(R.string.camera_view_size_small);
        }
        return "Big";
    }
    //endregion

    //region GETTING invert boolean to string
    private String convertInvertBooleanToStr(boolean val){
        if(val == true){
            return getString(R.string.invert_inverted);
        }
        else{
            return getString(R.string.invert_normal);
        }
    }
    //endregion

    //region GETTING Camera String to Integer
    private int convertCameraStrToInt(String str){
        // Compares against localized labels, so it matches text set by convertCameraIntToStr in
        // the same locale; any other text gives 1.
        if(str.equals(getString(R.string.camera_back))){
            return 0;
        }
        else if(str.equals(getString(R.string.camera_front))){
            return 1;
        }
        return 1;
    }
    //endregion

    //region GETTING Camera integer to String
    private String convertCameraIntToStr(int val){
        // Any value other than 0 shows the front-camera label.
        if(val == 0){
            return getString(R.string.camera_back);
        }
        else if(val==1){
            return getString(R.string.camera_front);
        }
        else{
            return getString(R.string.camera_front);
        }
    }
    //endregion

    //region Get today date
    public String getTodayDate(){
        // Calendar.MONTH counts from 0, hence the +1. Month and day get a leading zero below 10,
        // so month 3 and day 7 become 03 and 07 in a year-month-day string.
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);

        String todayDateStr = y + "-";
        if(m < 10) {
            todayDateStr += "0"+m;
        }
        else {
            todayDateStr += ""+m;
        }
        todayDateStr += "-";
        if(d < 10) {
            todayDateStr += "0"+d;
        }
        else {
            todayDateStr += ""+d;
        }

        return todayDateStr;
    }
    //endregion

    //region CHECK IP Address Validity
    boolean CheckIpAddress( final String orgInput ) {
        // Splits on dots and requires exactly four decimal parts, each from 0 to 255; any parse
        // error or missing part makes the result false.
        boolean isOK = true;
        try {
            // Limit 0 drops trailing empty strings from the split.
            String[] array = orgInput.split( "\\.", 0 );
            // Parsing the first four parts up front throws ArrayIndexOutOfBoundsException for
            // three or fewer parts, which the catch turns into false.
            Integer.parseInt( array[0] );
            Integer.parseInt( array[1] );
            Integer.parseInt( array[2] );
            Integer.parseInt( array[3] );
            // Exactly four parts, each 0 to 255.
            if ( array.length != 4 ) isOK = false;
            for ( String part : array ) {
                // A part of 256 gives false here, and a fifth part gives false through the length
                // check above.
                if ( Integer.parseInt( part ) < 0 || Integer.parseInt( part ) > 255 ) isOK = false;
            }
        } catch ( Exception e ) {
            isOK = false;
        }

        if ( !isOK ) {
            return false;
        }
        else{
            return true;
        }

    }
    //endregion

    //region own IP address
    String getYourIpAddress() throws IOException {
        // Returns the Chrome OS host address when the property holds one, otherwise the Wi-Fi
        // address, or null when Wi-Fi reports 0.
        String address = null;

        // On Chrome OS the host address is read with getChromeOsIpAddress.
        // Otherwise the Wi-Fi address of the smartphone is used.

        address = getChromeOsIpAddress();
        // An empty first line from getprop means the property is unset, so the Wi-Fi address is
        // used instead.
        if(address.equals("")) { // If cannnot aquire IP,
            // This is for smartphone connected with WiFi
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            // Wi-Fi reports the address as an int with the first number in the lowest byte; 0
            // means no address.
            int wip = wm.getConnectionInfo().getIpAddress();
            if(wip == 0){
                address = null;
            }
            else{
                // Bytes are taken lowest first, so an int whose lowest byte is 10 and highest byte
                // is 5 reads as 10.x.x.5.
                address = (wip & 0xFF) + "." + ((wip >> 8) & 0xFF) + "." + ((wip >> 16) & 0xFF) + "." +  ((wip >> 24) & 0xFF);
            }

        }

        return address;
    }
    //endregion

    //region Chrome OS host IP address
    public String getChromeOsIpAddress() {
        Process process = null;
        try {
            // Runs the getprop tool for the property that holds the Chrome OS host address; an
            // unset property prints an empty line.
            process = new ProcessBuilder().command("/system/bin/getprop", "arc.net.ipv4.host_address").start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the first output line is kept.
        String line = readInput(process.getInputStream());
        // destroy ends the child process once its output has been read.
        process.destroy();
        return line;
    }
    //endregion

    //region Chrome OS host IP gateway (not used in this program)
    public String getChromeOsIpGateway() {
        Process process = null;
        try {
            process = new ProcessBuilder().command("/system/bin/getprop", "arc.net.ipv4.host_gateway").start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Works like getChromeOsIpAddress but for the gateway property, returning the first output
        // line.
        String line = readInput(process.getInputStream());
        return line;
    }
    //endregion

    //region read the first line of an InputStream
    public String readInput(InputStream is) {

        // Returns after the first readLine that does not throw: the line itself, or null if the
        // stream ended first. A throwing readLine makes the loop try again, and the reader is
        // closed before returning.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String s = null;
        StringBuilder sb = new StringBuilder();
        while (true) {
            try {
                s = in.readLine();
                if (s != null) {
                    // Echoes the line read to standard output.
                    System.out.println(s);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sb.append(s);
                sb.append('\n');
                continue;
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return s;
        }
    }
    //endregion

    private String getBitrateString(String dirtybitrate){
        // Turns a float's text into a label by removing ".0", so "2.0" becomes "2" while "2.5"
        // stays as it is.
        return dirtybitrate.replace(".0", "");
    }

    /**
     * Index 0 to 8 maps to 1.0 to 5.0 in steps of 0.5, the same scale as pref_bitrate; any other
     * index gives 2.
     */
    private float getBitrateOfIndex(int index){
        float temp = 2;
        switch(index){
            case 0:
                temp = 1.0f;
                break;
            case 1:
                temp = 1.5f;
                break;
            case 2:
                temp = 2.0f;
                break;
            case 3:
                temp = 2.5f;
                break;
            case 4:
                temp = 3.0f;
                break;
            case 5:
                temp = 3.5f;
                break;
            case 6:
                temp = 4.0f;
                break;
            case 7:
                temp = 4.5f;
                break;
            case 8:
                temp = 5.0f;
                break;
            default:
                break;
        }
        return temp;
    }


}
