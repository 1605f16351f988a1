/*
 * Keeps app-wide state in the single Application instance that activities reach through
 * getApplication(). This state covers capture geometry and quality, the delay in seconds, purchase
 * flags, codec-specific data buffers, a media format and a PTS offset. Each member is a plain
 * field with a getter and setter and no synchronization. The fields are not saved anywhere here,
 * so their values last only as long as the process.
 */
package com.gartavel.remotedelaycamera2;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.media.MediaFormat;

import java.util.Arrays;

public class GlobalVariable extends Application {
    /**
     * Zero is the default; a zero delay hides the preview button in DisplayViewActivity, and a
     * delay of 0.1 s or less keeps its countdown from advancing.
     */
    private int delay_second = 0;
    private long start_time_micro_sec = 0;
    private int resolution = 1;
    private int camera_live_view_size = 0;
    /**
     * Defaults of 1280x720 at 25 frames per second until a setter replaces them.
     */
    private int width = 1280;
    private int height = 720;
    private int frame_rate = 25;
    private int camera = 1;
    /**
     * An ActivityInfo screen-orientation constant, passed straight to setRequestedOrientation.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private int bitrate = 3;
    private boolean zorder_camera_gl = true;
    private boolean zorder_delay_view = false;
    private boolean remove_ads_purchased = false;
    private boolean purchased_month_subscription = false;
    private String testString = "default";

    private boolean invert = false;
    private String ads_date_str = null;
    private String ip_address = null;
    /**
     * Both csd arrays stay null until csdInitialize or a setter assigns them.
     */
    private byte[] csd0 = null;
    private byte[] csd1 = null;
    /**
     * These counts are stored apart from the arrays; nothing here ties them to the array sizes.
     */
    private int csd0_length;
    private int csd1_length;
    private MediaFormat media_format;
    private boolean csd_set = false;
    private long pts_offset = 0;
    private boolean pts_camera_is_bigger_than_display = true;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public int getDelay_second() {
        return delay_second;
    }

    public void setDelay_second(int delay_second) {
        this.delay_second = delay_second;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getCameraLiveViewSize() {
        return camera_live_view_size;
    }

    public void setCameraLiveViewSize(int camera_live_view_size) {
        this.camera_live_view_size = camera_live_view_size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrame_rate() {
        return frame_rate;
    }
    /**
     * The getter is spelled "mirco" and the setter "micro"; callers must use each name as it
     * stands.
     */
    public long getStart_time_mirco_sec() {
        return start_time_micro_sec;
    }

    public void setStart_time_micro_sec(long start_time_micro_sec) {
        this.start_time_micro_sec = start_time_micro_sec;
    }

    public void setFrame_rate(int frame_rate) {
        this.frame_rate = frame_rate;
    }

    public String getTestString() {
        return testString;
    }

    public void setTestString(String test_string) { testString = test_string; }

    public int getOrientation() { return orientation; }

    public void setOrientation(int new_orientation) { orientation = new_orientation; }

    public int getCamera() {
        return camera;
    }

    public void setCamera(int camera_id) {
        camera = camera_id;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate_id) {
        bitrate = bitrate_id;
    }

    public boolean getZorderCameraGl() {
        return zorder_camera_gl;
    }

    public void setZorderCameraGl(boolean yes_no) {
        zorder_camera_gl = yes_no;
    }

    public boolean getZorderDelayView() {
        return zorder_delay_view;
    }

    public void setZorderDelayView(boolean yes_no) {
        zorder_delay_view = yes_no;
    }

    public boolean getRemoveAdsPurchased() {
        return remove_ads_purchased;
    }

    public void setRemove_ads_purchased(boolean purchased) {
        remove_ads_purchased = purchased;
    }

    public boolean getPurchasedMonthSubscription() {
        return purchased_month_subscription;
    }

    public void setPurchasedMonthSubscription(boolean purchased) {
        purchased_month_subscription = purchased;
    }

    public boolean getInvert() {
        return invert;
    }

    public void setInvert(boolean togle) {
            invert = togle;
    }

    /**
     * Accepts null, which DisplayViewActivity uses to clear the format on a key press.
     */
    public void setMedia_format(MediaFormat mediaformat) {
        media_format = mediaformat;
    }

    public MediaFormat getMedia_format() {
        return media_format;
    }

    public void setAds_date_str(String string) {
        ads_date_str = string;
    }

    public String getAds_date_str() {
        return ads_date_str;
    }

    public void setIpAddress(String ipAddress) {
        ip_address = ipAddress;
    }

    public String getIpAddress() {
        return ip_address;
    }

    /**
     * Replaces both arrays with fresh 100-byte arrays filled with 0xFF. It leaves the lengths and
     * csd_set unchanged, so those must be reset separately if needed.
     */
    public void csdInitialize() {
        csd0 = new byte[100];
        Arrays.fill(csd0, (byte)0xFF);
        csd1 = new byte[100];
        Arrays.fill(csd1, (byte)0xFF);
    }

    public int getCsd0_length() {
        return csd0_length;
    }

    public void setCsd0_length(int length) {
        csd0_length = length;
    }

    public byte[] getCsd0() {
        return csd0;
    }

    /**
     * Stores the caller's array itself, so later writes by the caller show through here.
     */
    public void setCsd0(byte[] data) {
        csd0 = data;
    }

    public int getCsd1_length() {
        return csd1_length;
    }

    public void setCsd1_length(int length) {
        csd1_length = length;
    }

    public byte[] getCsd1() {
        return csd1;
    }

    public void setCsd1(byte[] data) {
        csd1 = data;
    }

    /**
     * A flag kept separately from the csd arrays; no method here sets it on its own.
     */
    public void setCsd_set(boolean set) {
        csd_set = set;
    }

    public boolean getCsd_set() {
        return csd_set;
    }

    /**
     * The offset and the flag below are stored independently; nothing in this class combines them.
     */
    public long getPts_offset() {
        return pts_offset;
    }

    public void setPts_offset(long offset) { pts_offset = offset; }

    public void setPts_camera_is_bigger_than_display(boolean bigger) {
        pts_camera_is_bigger_than_display = bigger;
    }

    public boolean getPts_camera_is_bigger_than_display() {
        return pts_camera_is_bigger_than_display;
    }
}
