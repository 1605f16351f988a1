/*
 * Drives PreMainActivity, the settings screen that opens the live view. Tests tap its buttons and
 * answer the dialogs they open through Robolectric's shadows. They then check button labels, the
 * values in the application object, toasts and the next started activity. Settings chosen in one
 * launch are checked again after a fresh launch in which the application values were overwritten,
 * so the screen must restore them itself when it starts.
 */
package com.gartavel.remotedelaycamera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class PreMainActivityTest {

    private GlobalVariable globalVariable() {
        return (GlobalVariable) RuntimeEnvironment.getApplication();
    }

    private Button button(PreMainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void chooseItem(PreMainActivity activity, int buttonId, int item) {
        // Opens the button's list dialog, taps one item and confirms with OK. It then runs the
        // queued main-looper work before any label is read.
        button(activity, buttonId).performClick();
        AlertDialog dialog = latestDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the dialog's number wheel directly and confirms with OK; no looper run follows.
     */
    private void pick(PreMainActivity activity, int buttonId, int pickerId, int value) {
        button(activity, buttonId).performClick();
        AlertDialog dialog = latestDialog();
        ((NumberPicker) dialog.findViewById(pickerId)).setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsDialogsChangeTheButtonsAndComeBackOnTheNextLaunch() {
        ActivityController<PreMainActivity> controller = Robolectric.buildActivity(PreMainActivity.class).setup();
        PreMainActivity activity = controller.get();
        // The delay starts at 5 s.
        assertEquals("5", button(activity, R.id.button_delay_time).getText().toString());

        pick(activity, R.id.button_delay_time, R.id.numberPicker, 3);
        // Bitrate wheel value 4 is stored as 4 but shown on the button as 3.
        pick(activity, R.id.button_bitrate, R.id.numberPickerBitrate, 4);
        // the wheel opens at the current bitrate, so OK alone keeps it
        button(activity, R.id.button_bitrate).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Resolution item 2 is FHD, camera item 0 is back, invert item 1 is inverted and live view
        // size item 2 is small.
        chooseItem(activity, R.id.button_resolution, 2);
        chooseItem(activity, R.id.button_camera, 0);
        chooseItem(activity, R.id.button_invert, 1);
        chooseItem(activity, R.id.button_camera_live_view_size, 2);
        // Cancel drops a tapped item
        button(activity, R.id.button_invert).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        // The neutral button acts as Cancel, so the earlier inverted choice survives.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("3", button(activity, R.id.button_delay_time).getText().toString());
        assertEquals("3", button(activity, R.id.button_bitrate).getText().toString());
        assertEquals("FHD", button(activity, R.id.button_resolution).getText().toString());
        assertEquals(activity.getString(R.string.camera_back), button(activity, R.id.button_camera).getText().toString());
        assertEquals(activity.getString(R.string.invert_inverted), button(activity, R.id.button_invert).getText().toString());
        assertEquals(activity.getString(R.string.camera_view_size_small), button(activity, R.id.button_camera_live_view_size).getText().toString());
        GlobalVariable globalVariable = globalVariable();
        assertEquals(3, globalVariable.getDelay_second());
        assertEquals(4, globalVariable.getBitrate());
        assertEquals(2, globalVariable.getResolution());
        assertEquals(0, globalVariable.getCamera());
        assertTrue(globalVariable.getInvert());
        assertEquals(2, globalVariable.getCameraLiveViewSize());
        controller.pause().stop().destroy();

        // Overwriting these values shows that the next launch reads the saved settings, not the
        // application object.
        globalVariable.setDelay_second(0);
        globalVariable.setBitrate(0);
        PreMainActivity next = Robolectric.buildActivity(PreMainActivity.class).setup().get();
        assertEquals("3", button(next, R.id.button_delay_time).getText().toString());
        assertEquals("3", button(next, R.id.button_bitrate).getText().toString());
        assertEquals("FHD", button(next, R.id.button_resolution).getText().toString());
        assertEquals(next.getString(R.string.camera_back), button(next, R.id.button_camera).getText().toString());
        assertEquals(next.getString(R.string.invert_inverted), button(next, R.id.button_invert).getText().toString());
        assertEquals(next.getString(R.string.camera_view_size_small), button(next, R.id.button_camera_live_view_size).getText().toString());
        assertEquals(3, globalVariable.getDelay_second());
        assertEquals(4, globalVariable.getBitrate());
    }

    @Test
    public void showsThePhonesOwnWifiAddress() throws Exception {
        // The own-address text view shows this address after a fixed prefix.
        CameraPhone.setWifiAddress("192.0.2.7");

        PreMainActivity activity = Robolectric.buildActivity(PreMainActivity.class).setup().get();

        TextView own = activity.findViewById(R.id.textViewYourIpAddress);
        assertEquals("Your IP address: 192.0.2.7", own.getText().toString());
    }

    @Test
    public void startRefusesBadAddressesAndALongDelayWithoutSubscription() {
        PreMainActivity activity = Robolectric.buildActivity(PreMainActivity.class).setup().get();
        EditText address = activity.findViewById(R.id.ipAddressEditText);

        // Both empty text and a non-numeric part produce the address error toast.
        address.setText("");
        button(activity, R.id.button_start).performClick();
        assertEquals(activity.getString(R.string.ipaddress_error), ShadowToast.getTextOfLatestToast());

        address.setText("127.0.x");
        button(activity, R.id.button_start).performClick();
        assertEquals(activity.getString(R.string.ipaddress_error), ShadowToast.getTextOfLatestToast());

        address.setText("127.0.0.1");
        // With a valid address, a 6 s delay produces the subscription prompt and starts nothing.
        globalVariable().setDelay_second(6);
        button(activity, R.id.button_start).performClick();
        assertEquals(activity.getString(R.string.prompt_month_subscription_purchase_10seconds), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startStoresTheSettingsAndOpensTheLiveView() {
        PreMainActivity activity = Robolectric.buildActivity(PreMainActivity.class).setup().get();
        // Resolution item 0 stores 640x360, and camera item 0 stores camera 0.
        chooseItem(activity, R.id.button_resolution, 0);
        chooseItem(activity, R.id.button_camera, 0);
        ((EditText) activity.findViewById(R.id.ipAddressEditText)).setText("127.0.0.1");

        button(activity, R.id.button_start).performClick();

        GlobalVariable globalVariable = globalVariable();
        assertEquals(640, globalVariable.getWidth());
        assertEquals(360, globalVariable.getHeight());
        assertEquals(0, globalVariable.getCamera());
        assertEquals("127.0.0.1", globalVariable.getIpAddress());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Start writes the size, camera and address into the application object and opens
        // LiveViewActivity.
        assertEquals(LiveViewActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aFailedLookupFreesThePortForTheNextPass() throws Exception {
        PreMainActivity activity = Robolectric.buildActivity(PreMainActivity.class).setup().get();
        // An address with a port appended cannot be looked up, so the send fails.
        globalVariable().setIpAddress("127.0.0.1:9999");

        activity.sendSettingUDPData();

        Thread.sleep(500);
        // new DatagramSocket(9999) throws if that port is still bound, so the test passes only if
        // the port is free 0.5 s after the failed send.
        new DatagramSocket(9999).close();
    }

    @Test
    public void onStartEmptiesTheMoviesFolder() throws Exception {
        // The DelayCamera folder under the app's external movies directory.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "DelayCamera");
        dir.mkdirs();
        File old = new File(dir, "old.mp4");
        assertTrue(old.createNewFile());

        // Launching alone removes the file already in it.
        Robolectric.buildActivity(PreMainActivity.class).setup();

        assertFalse(old.exists());
    }

    @Test
    public void adLoadsWhileNotSubscribedAndRemoveAdsOpensPurchase() {
        PreMainActivity activity = Robolectric.buildActivity(PreMainActivity.class).setup().get();

        // Without a subscription the ad view has a request loaded; Remove ads opens
        // PurchaseActivity.
        assertNotNull(((AdView) activity.findViewById(R.id.adView_main_pre)).getAdRequest());

        button(activity, R.id.button_remove_ads).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
