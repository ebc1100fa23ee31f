/*
 * Samples the microphone on a pooled background thread. Each read buffer becomes a sound-pressure
 * value clamped to 0-100, and the positive values are collected. startRecording opens the recorder
 * lazily, sets isRecording and clears the list, and the worker loops until stopRecording clears
 * the flag. stopRecording then releases the recorder and, one second later on a Timer thread,
 * averages the collected values into curDB and sends that integer to the first known host over
 * MQTT and UDP. getCurDB returns the last average, or 0 if none was computed.
 */
package com.pellera.lmt.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.ThreadUtils;
import com.pellera.common.Common;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.UdpUtil;
import com.pellera.lmt.LmtApplication;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioMeter {

    private String TAG = "AudioMeter";
    private Context context;
    private static final int SAMPLE_RATE = 44100; // 采样频率
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC; // 音频输入设备
    private static final int BUFFER_SIZE = 2048; // 缓冲区大小
    private AudioRecord audioRecord;
    /**
     * Volatile because the Timer thread writes it and other callers read it through getCurDB.
     */
    private volatile int curDB = 0;

    private short[] buffer = new short[BUFFER_SIZE];

    public AudioMeter(Context context) {
        this.context = context;
    }

    /**
     * Volatile so that the worker loop sees the false written by stopRecording and exits.
     */
    volatile boolean isRecording = false;

    /**
     * Copy-on-write list, because the worker thread adds to it while the Timer thread may be
     * iterating it.
     */
    CopyOnWriteArrayList<Double> dbList = new CopyOnWriteArrayList<>();

    public void startRecording() {
        try {
            Log.d(TAG, "startRecording: ");
            // A second start while running would spawn another reader on the same recorder, so it
            // is ignored.
            if (isRecording) {
                Log.w(TAG, "isRecording, ignore");
                return;
            }

            // Without permission the method returns with isRecording still false, and
            // stopRecording later finds no recorder.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                MyLog.e(TAG, "startRecording error: no permission RECORD_AUDIO ");
                return;
            }

            // stopRecording nulls the recorder after releasing it, so each start after a stop
            // builds a new one.
            if (audioRecord == null) {
                audioRecord = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT));
            }
            audioRecord.startRecording();
            isRecording = true;
            // Cleared so that the later average covers only this recording session.
            dbList.clear();

            ThreadUtils.getCachedPool().submit(new Runnable() {
                @Override
                public void run() {
                    while (isRecording) {

                        int bufferReadSize = audioRecord.read(buffer, 0, BUFFER_SIZE);

                        if (bufferReadSize > 0) {
                            // 声压级，以dB为单位
                            double spl;
                            // 声压级偏移量
                            double spl_min = 96.0;
                            // 最大量化值用于声压级的规范化
                            double quantumMax = 32767.0;

                            double rms = calculateRMS(buffer); // 计算RMS

                            // 96 is added to the dB relative to full scale, then the result is
                            // clamped. For example, rms 32767 gives 96, and rms 1000 gives
                            // 20*log10(0.0305)+96 ≈ 65.7. Silence gives rms 0 and log10(0) =
                            // -Infinity, which clamps to 0.
                            spl = Math.min(Math.max(20.0 * Math.log10(rms / quantumMax) + spl_min, 0), 100);

                            // Drops clamped-to-zero readings, such as silent buffers, so they do
                            // not pull the average down.
                            if (spl > 0) {
                                dbList.add(spl);
                            }
                        }
                    }

                }
            });

        } catch (Exception e) {
            MyLog.e(TAG, "startRecording error:%s", Log.getStackTraceString(e));
        }

    }

    public void stopRecording() {
        Log.d(TAG, "stopRecording: ");
        // The flag is cleared first so the worker stops looping before the recorder is released.
        isRecording = false;
        // Nothing was started, or it was already stopped.
        if (audioRecord == null) {
            return;
        }

        // 停止记录
        if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            audioRecord.stop();
        }
        audioRecord.release();
        audioRecord = null;

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                if(dbList.isEmpty()) {
                    return;
                }

                Iterator<Double> iterator = dbList.iterator();

                // Each value is truncated to int before summing, and the division is integer: 65.7
                // and 70.9 give (65+70)/2 = 67.
                int sum = 0;
                while (iterator.hasNext()) {
                    sum += (int)iterator.next().doubleValue();
                }

                if(dbList.size() > 0) {
                    curDB = sum / dbList.size();
                    Log.d(TAG, "stopRecording curDb: " + curDB);


                    // send db to host
                    sendDB2Host(curDB);
                }
            }
        }, 1000);
    }

    /**
     * Builds a 24-byte frame: HEAD, CMD_SEND_DB, 20 phone-id bytes at offsets 2-21, the dB at 22,
     * and TAIL at 23. The frame goes only to the first host in the list, and nothing is sent if
     * the list is empty.
     */
    private void sendDB2Host(int db) {

        if (LmtApplication.hostList != null && !LmtApplication.hostList.isEmpty()) {
            LmtHost aHost = LmtApplication.hostList.get(0);

            byte[] dbBytes = new byte[24];
            dbBytes[0] = Common.HEAD;
            dbBytes[1] = Common.CMD_SEND_DB;
            CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, dbBytes, 2, 20);
            // The value is at most about 96 after clamping, so it fits a signed byte without
            // wrapping.
            dbBytes[22] = (byte)db;
            dbBytes[23] = Common.TAIL;

            String topic = "/lmt/host/" + aHost.getHostId();
            MqttUtil.getInstance().publish(topic, 2, dbBytes, false, false);

            UdpUtil.getInstance().sendMessage(dbBytes, aHost.getWifiIp(), Common.PHONE_HOST_UDP_SERVER_PORT);
            MyLog.d(TAG, "sendDB2Host:" + db);
        }
    }

    public int getCurDB() {
        return curDB;
    }

    private double calculateRMS(short[] buffer) {
        double sum = 0;

        for (short value : buffer) {
            // The square is computed in int. The largest, 32768² = 1,073,741,824, still fits.
            sum += value * value;
        }

        return Math.sqrt(sum /buffer.length);
    }


    public static void main(String[] args) {

    }
}
