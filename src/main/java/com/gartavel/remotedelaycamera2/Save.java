/*
 * Records an H.264 stream into an MP4 file and then publishes that file to the device's media
 * storage. The constructor picks a folder, names the file after the current time and opens a
 * MediaMuxer on it. SaveExecute must then be called once. It builds the track format from the
 * settings held in GlobalVariable and pulls samples from the native Eject method until Eject
 * returns zero or less. It writes each sample to the muxer, closes the file and makes it visible
 * to the gallery. Eject writes back into the two sequence-counter arrays, and the getters read
 * them.
 */
package com.gartavel.remotedelaycamera2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Save {
    /**
     * One-element arrays let native Eject write the sequence counters back; getSeq_num_max and
     * getSeq_num_now return element 0.
     */
    long[] seq_num_max = new long[1];
    long[] seq_num_now = new long[1];

    /**
     * After each call the loop reads its results from element 0 of the int arrays and from the two
     * 8-byte arrays, which it decodes as longs. A return value of zero or less ends recording.
     */
    public native int Eject(byte[] data, byte[] udpSeq_num_byte, long[] seq_num_max, long[] seq_num_now, int[] out_flag, int[] out_offset, byte[] out_pts_byte, int[] out_size, int csd_total_len, int[] finish_flag);

    public native void Savetest2();

    private MediaMuxer mMuxer;
    private int mTrackIndex;
    private static final int FRAME_RATE = 30;               // 30fps
    private static final float BPP = 1.0f;

    private GlobalVariable globalVariable;

    Context mContext;
    String mFilePath;

    /**
     * On API 29 (Q) and above the file goes in app-private storage, and SaveExecute later copies
     * it into MediaStore. On older versions it is written directly under the public DCIM folder.
     * If MediaMuxer creation throws, the exception is only printed and mMuxer stays null.
     */
    public Save(Context context) {
        mContext = context;

        File extFileDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            extFileDir = mContext.getFilesDir();
        } else {
            extFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        File saveDir = new File(extFileDir.toString() + "/remotedelaycamera");
        // mkdir creates only this last folder level and returns false if it already exists; its
        // result is not used.
        saveDir.mkdir();
        File saveFile = new File(saveDir.toString() + "/" + getDateTimeString() + ".mp4");
        mFilePath = saveFile.toString();

        try {
            mMuxer = new MediaMuxer(saveFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // The application object is cast to GlobalVariable, which supplies the size, orientation,
        // codec config, bitrate index and timestamp offset.
        globalVariable=(GlobalVariable)context.getApplicationContext();

    }

    public void SaveExecute() {
        MediaFormat format = null;
        // Portrait swaps width and height, so the track is stored as height x width.
        if (globalVariable.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            format = MediaFormat.createVideoFormat(MIME_TYPE, globalVariable.getHeight(), globalVariable.getWidth());
            format.setInteger(MediaFormat.KEY_WIDTH, globalVariable.getHeight());
            format.setInteger(MediaFormat.KEY_HEIGHT, globalVariable.getWidth());
        } else {
            format = MediaFormat.createVideoFormat(MIME_TYPE, globalVariable.getWidth(), globalVariable.getHeight());
            format.setInteger(MediaFormat.KEY_WIDTH, globalVariable.getWidth());
            format.setInteger(MediaFormat.KEY_HEIGHT, globalVariable.getHeight());
        }

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, calcBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // With a value of 1, the format declares a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);//IFRAME_INTERVAL

        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);

        // Each array is wrapped whole and then limited to its stored length, so only the valid
        // bytes count. For example, lengths 20 and 8 give csd_total_len 28, which is passed to
        // every Eject call.
        ByteBuffer csd0 = ByteBuffer.wrap(globalVariable.getCsd0());
        csd0.limit(globalVariable.getCsd0_length());
        ByteBuffer csd1 = ByteBuffer.wrap(globalVariable.getCsd1());
        csd1.limit(globalVariable.getCsd1_length());
        csd0.position(0);
        csd1.position(0);
        int csd_total_len = csd0.limit() + csd1.limit();
        format.setByteBuffer("csd-0", csd0);
        format.setByteBuffer("csd-1", csd1);

        // MediaMuxer requires every track to be added before start(); the index returned here
        // identifies the track in writeSampleData.
        mTrackIndex = mMuxer.addTrack(format);

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

        mMuxer.start();

        // The loop blocks on Eject and ends only when Eject returns zero or less.
        while (true) {
            byte[] rcv = new byte[9625600];

            byte[] udpSeq_num_byte = new byte[8];
            int[] out_flag = new int[1];
            int[] out_offset = new int[1];
            byte[] out_pts_byte = new byte[8];
            int[] out_size = new int[1];
            int[] finish_flag = new int[1];

            // Fresh output arrays are made on each pass, so no value from an earlier sample
            // carries over.
            int len = Eject(rcv, udpSeq_num_byte, seq_num_max, seq_num_now, out_flag, out_offset, out_pts_byte, out_size, csd_total_len, finish_flag);
            if (len <= 0) {
                break;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(udpSeq_num_byte);
                // ByteBuffer reads big-endian by default, so byte 0 is the most significant byte
                // of the long.
                long udpSeq_num = buffer.getLong();

                buffer = ByteBuffer.wrap(out_pts_byte);
                long rcv_pts = buffer.getLong();

                byte[] sample = new byte[out_size[0]];
                // out_size, not len, sets how many bytes of rcv form the sample.
                System.arraycopy(rcv, 0, sample, 0, out_size[0]);

                mBufferInfo.size = out_size[0];
                mBufferInfo.offset = out_offset[0];
                mBufferInfo.flags = out_flag[0];

                // This only logs a key frame.
                if(mBufferInfo.flags==MediaCodec.BUFFER_FLAG_KEY_FRAME){
                    Log.d("SaveThread","flag = 1, iframe.");
                }

                // When the native side signals finish, this write is marked end-of-stream with
                // size 0 and carries no payload.
                if(finish_flag[0]==1){
                    mBufferInfo.flags=MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    mBufferInfo.size=0;
                }else {
                    mBufferInfo.flags = out_flag[0];
                }
                // The flag picks the sign of the shift. With rcv_pts 5,000,000 and offset 200,000
                // the result is 4,800,000 µs when the flag is true, otherwise 5,200,000 µs.
                if (globalVariable.getPts_camera_is_bigger_than_display()) {
                    mBufferInfo.presentationTimeUs = rcv_pts - globalVariable.getPts_offset();
                } else {
                    mBufferInfo.presentationTimeUs = rcv_pts + globalVariable.getPts_offset();
                }

                ByteBuffer mbBuffer = ByteBuffer.wrap(sample);

                byte[] dest = new byte[mbBuffer.capacity()];
                // get() advances the buffer's position to the limit, so the next line resets it to
                // 0. Without that reset, writeSampleData would read from the end and find no
                // bytes.
                mbBuffer.get(dest, 0, mbBuffer.limit());
                mbBuffer.position(0);

                mMuxer.writeSampleData(mTrackIndex, mbBuffer, mBufferInfo);

            }

        }

        // stop() completes the MP4 file. It must run before the file is copied or scanned, and
        // release() frees the muxer so it cannot be reused.
        mMuxer.stop();
        mMuxer.release();

        // On API 29 and above the file was written to app-private storage. It is copied into
        // MediaStore, then the private copy is deleted unless the copy failed. Older versions wrote
        // straight to DCIM and only ask the media scanner to index it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File f1 = new File(mFilePath);

            String[] filePathList = mFilePath.split("/");
            // The display name is the last path segment, which is the timestamped .mp4 name.
            String fileName = filePathList[filePathList.length - 1];

            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            Uri dbFileUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            ContentResolver resolver = mContext.getContentResolver();
            // insert creates the MediaStore video entry and returns the Uri that the copy writes
            // into.
            Uri fileUri = resolver.insert(dbFileUri, values);

            FileInputStream fileInputStream = null;
            OutputStream os = null;
            try {
                fileInputStream = new FileInputStream(mFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                os = resolver.openOutputStream(fileUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            byte[] buffer = new byte[5120];
            int len = 0;
            try {
                // The file is copied in 5120-byte chunks until read returns -1 at end of file.
                while ((len = fileInputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                /* 出力ストリームを閉じる */
                os.flush();
                os.close();
                /* 入力ストリームを閉じる */
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return; // a failed copy keeps the private file
            }
            /* 一時ファイルを削除する */
            if (f1.exists()) {
                f1.delete();
            }
        } else {
            // Before API 29 the file already sits in DCIM, so only a scan request is needed.
            galleryAddPic(mFilePath);
        }

    }

    public long getSeq_num_max() {
        return seq_num_max[0];
    }

    public long getSeq_num_now() {
        return seq_num_now[0];
    }

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private static final String TAG = "SaveThread";

    // -------------------------------------------------------------------------------------

    private static final String getDateTimeString() {
        GregorianCalendar now = new GregorianCalendar();
        // Locale.US keeps the digits ASCII whatever the device locale, giving names such as
        // yyyy-MM-dd-HH-mm-ss.mp4.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        String fileName = dateTimeFormat.format(now.getTime());
        return fileName;
    }

    private void galleryAddPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }


    private int calcBitRate() {
        // The Mbps value is scaled by 1024×1024. For example, index 3 gives 2.5 × 1,048,576 =
        // 2,621,440 bit/s, which is logged as 2.50 Mbps.
        final int bitrate = (int) (getBitrateOfIndex(globalVariable.getBitrate()) * 1024.0f * 1024.0f);
        Log.i(TAG, String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024f));
        return bitrate;
    }

    static float getBitrateOfIndex(int bitrate_src) {
        // Indices 0 to 8 map to 1.0–5.0 Mbps in steps of 0.5; any other index keeps the default
        // 2.0.
        float bitrate_dest = 2.0f;
        switch (bitrate_src) {
            case 0:
                bitrate_dest = 1.0f;
                break;
            case 1:
                bitrate_dest = 1.5f;
                break;
            case 2:
                bitrate_dest = 2.0f;
                break;
            case 3:
                bitrate_dest = 2.5f;
                break;
            case 4:
                bitrate_dest = 3.0f;
                break;
            case 5:
                bitrate_dest = 3.5f;
                break;
            case 6:
                bitrate_dest = 4.0f;
                break;
            case 7:
                bitrate_dest = 4.5f;
                break;
            case 8:
                bitrate_dest = 5.0f;
                break;
        }

        return bitrate_dest;
    }
}
