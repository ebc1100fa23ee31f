package com.pellera.lmt.sevice;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.blankj.utilcode.util.ThreadUtils;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MobileStatus;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.ShockUtil;
import com.pellera.common.utils.SoundPoolUtil;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.utils.MyUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.tensorflow.lite.Interpreter;

public class LmtService extends Service implements SensorEventListener{
  private String TAG = "LmtService";

  private static volatile float ALERT_DISTANCE = 3;

  private volatile boolean isAutoStopCall;
  volatile LmtHost myHost = null;    //当前使用的host
  private Interpreter tflite;
  private Interpreter tfliteWifiFinger;
  public volatile static int outCnt = 2;
  /** 上一次报警类型 */
  volatile int lastAlarmType;
  volatile boolean isFirstConnected;
  volatile boolean isNearMyHost;//是否靠近当前使用的host
  volatile boolean isPauseAlarm;
  boolean isFlashLightOn;
  private volatile boolean isCalling; //是否在通话中
  private volatile int callBackLeftTime;

  volatile Timer backTipsTimer;
  volatile Timer maxVolumeTimer;
  volatile double maxScanARssi; //当前扫描到的最大A信号
  volatile double myHostRssiDiff; //(myhost-other)
  volatile double maxScanBRssi; //当前扫描到的最大B信号

  private LimitedQueue<MobileStatus> modelQueue5s;   //手机行动状态队列
  private LimitedQueue<Float> ax,ay,az,lax,lay,laz,gx,gy,gz; //行为样本数据
  private LimitedQueue<Double> distanceHistoryQueue; //估算距离队列

  private LimitedQueue<Boolean> isNearMyhostQueue; //最近是否靠近myhost历史
  private LimitedQueue<Double> myHostrssiDifferQueue; //myhost与信号最大的host的差值

  private volatile boolean isNear = false;  //是否被遮挡

  volatile int alertIdA = 0;
  volatile int alertIdB = 0;
  private volatile long lastLowLightTime;// 上次光线过低的时间
  private Context context;
  private Handler mHandler;
  volatile LimitedQueue<float[]> inputData2;



  private boolean isWarn(float danger) {
    int dc = 0;
    for(double d : distanceHistoryQueue) {
      if (d >= danger) {
        ++dc;
      }
    }
    // Needs at least three history entries at or beyond the threshold, not necessarily
    // consecutive.
    return dc >= 3;
  }


  private boolean isAlert(float distance) {

		int dc = 0;
    for(double d : distanceHistoryQueue) {
      if (d >= distance) {
        ++dc;
      }
    }
    return dc >= 3;
  }


  /**
   * 获取扫描到的A类host信号的最大值(每个host取其各设备平均信号的最大值)，同时更新是否靠近myHost
   * @return host mac信号
   */
  private double getMaxScanARssi() {
    double rslt;
    maxScanARssi = -99;
    double myhostrssi = -99d;
    for(LmtHost host : LmtApplication.hostList){
      if (host != null) {
        double tmp = -99;
        double hostTmpMax = -99;//多设备取最大值
        if ("A".equals(host.getHostType())) {
          LimitedQueue<Integer> queue = LmtApplication.groupMacRssiQueueMap.get(host.getBle1Mac());
          if (queue != null && !queue.isEmpty()) {
            tmp = avgQueueI(queue);
            if(tmp > hostTmpMax) {
              hostTmpMax = tmp;
            }
          }
          queue = LmtApplication.groupMacRssiQueueMap.get(host.getBle2Mac());
          if (queue != null && !queue.isEmpty()) {
            tmp = avgQueueI(queue);
            if(tmp > hostTmpMax) {
              hostTmpMax = tmp;
            }
          }
          queue = LmtApplication.groupMacRssiQueueMap.get(host.getBle3Mac());
          if (queue != null && !queue.isEmpty()) {
            tmp = avgQueueI(queue);
            if(tmp > hostTmpMax) {
              hostTmpMax = tmp;
            }
          }
        }
        tmp = hostTmpMax;
        if (tmp > maxScanARssi)
          maxScanARssi = tmp;
        // myHost must be set before this runs, since its id is read for every non-null host. Non-A
        // hosts reach here with -99.
        if(host.getHostId().equalsIgnoreCase(myHost.getHostId())){
          myhostrssi = tmp;
        }
      }
    }
    //求差值,越靠近myhost,其值逐渐变大
    myHostRssiDiff = myhostrssi - maxScanARssi;
    myHostrssiDifferQueue.add(myHostRssiDiff);
    //同时判断是否靠近myhost
    isNearMyHost = myhostrssi != -99d  && myhostrssi >= maxScanARssi;
    isNearMyhostQueue.add(isNearMyHost);

    /**
     * 通话取消
     */
    boolean allnear = true;
    for (boolean b :isNearMyhostQueue) {
      if (!b) {
         allnear = false;  //只有全靠近才取消
        break;
      }
    }

    if (allnear) {
      if (isCalling && isAutoStopCall) { 
        callBackLeftTime = 0;
        MyLog.w(TAG, "back to myhost, stop call in 0s");
      }
    }
    /**
     * 远离提示: myhost与最大信号的差值始终不高于-3时
     */
    boolean isNeedBackTip = maxQueueD(myHostrssiDifferQueue) <= -3;


    // The tip needs three things at once: myHost is not the strongest now, it trailed in every
    // queued reading, and a back time is set. Otherwise any pending timer is cancelled.
    if (!isNearMyHost && isNeedBackTip && LmtApplication.store.getBackTime() > 0) {  
      if (backTipsTimer == null) {
          backTipsTimer = new Timer();
          // Scheduled only while no timer exists, so repeated scans don't restart the countdown.
          // The back time is in minutes, e.g. 2 becomes 120000 ms before message 6 is sent.
          backTipsTimer.schedule(new TimerTask() {
            public void run() {
                mHandler.sendEmptyMessage(6);
              }
          }, LmtApplication.store.getBackTime() * 60 * 1000);

          MyLog.d(TAG, "isNeedBackTip:%s myhostRssiDiff:%s",isNeedBackTip,myHostrssiDifferQueue.toString());
          MyLog.w(TAG, "start callBack timer："+ LmtApplication.store.getBackTime() * 60 );
      }
  } else {
      cancelbackTipsTimer();
      MyLog.d(TAG, "isNeedBackTip:%s myhostRssiDiff:%s",isNeedBackTip,myHostrssiDifferQueue.toString());
  }

    // Readings are consumed once, so each call sees only RSSI gathered since the previous call.
    for (String mac : LmtApplication.groupMacRssiQueueMap.keySet()) {
      LmtApplication.groupMacRssiQueueMap.get(mac).clear();
    }

    rslt = maxScanARssi;

    return rslt;
  }
  
  /** 当前正处于B报警的host */
  volatile LmtHost curAlertBHost;
  /**
   *  判断是否B报警
   * @param dist 距离
   */
  private boolean isBAlert(double maxScanARssi, double dist) {
    boolean alert = false;
    LmtHost needAlertBHost = null;
    LmtHost matchedHost = null; //最近一次按mac匹配到的host
    maxScanBRssi = -99;
    boolean nearA = (dist > 0 && dist <=  ALERT_DISTANCE*4/5);  //取报警距离的4/5
    for(String mac : LmtApplication.bMacRssiQueueMap.keySet()) {
      for(LmtHost host : LmtApplication.hostList) {
        if (host != null && (mac.equals(host.getBle1Mac()) || mac.equals(host.getBle2Mac()) || mac.equals(host.getBle3Mac()))) {
          matchedHost = host;
          break;
        }
      }
      if (matchedHost == null)
        continue;
      LimitedQueue<Integer> queue = LmtApplication.bMacRssiQueueMap.get(mac);
      if (queue == null || queue.isEmpty()) {
        continue;
      }

      double maxrssi = maxQueueI(queue); //b队列信号最大值
      if (maxrssi > maxScanBRssi)
        maxScanBRssi = maxrssi;

      // Absolute value turns RSSI into a positive figure, e.g. -60 gives 60, which qualifies when
      // A1 is 60 or more. The first qualifying mac wins and the scan stops.
      if (Math.abs(maxScanBRssi) <= matchedHost.getA1()) {
        MyLog.d(TAG, "needAlertBHost: %s %s>%s ", matchedHost.getHostName(), maxScanBRssi,matchedHost.getA1());
        needAlertBHost = matchedHost;
        break;
      }

    }
    //队列使用一次后清空
    for (String mac : LmtApplication.bMacRssiQueueMap.keySet()) {
      LimitedQueue<Integer> queue = LmtApplication.bMacRssiQueueMap.get(mac);
      queue.clear();
    }

    // Near A means a positive distance within 4/5 of ALERT_DISTANCE, e.g. 2.4 when it is 3. In
    // that case B is suppressed while A is stronger.
    if (needAlertBHost == null || (nearA && maxScanARssi > maxScanBRssi)) { //靠近A时不报B
      if (curAlertBHost != null)
        MyLog.w(TAG,"isBAlerting:%s, b alert -> %s",curAlertBHost.getHostName(),"false");
      return  false;
    }

    // B alerts only when the strongest A signal is strictly weaker than the strongest B.
    // curAlertBHost changes only on a different host, so the log fires once per switch.
    if (needAlertBHost != null && maxScanARssi < maxScanBRssi ) {
      if (curAlertBHost != needAlertBHost) {
        curAlertBHost = needAlertBHost;
        MyLog.w(TAG,"isBAlert:%s, b alert -> %s",curAlertBHost.getHostName(),"true");

      }
      alert = true;
    }

    return alert;
  }



  private boolean isWalk() {
    int c = 0;
    for (MobileStatus ms : modelQueue5s) {
      if (ms == MobileStatus.WALK) {
        ++c;
      }
    }
    // Every entry must be WALK. An empty queue gives true, since 0 equals size 0.
    return c == modelQueue5s.size(); //移动状态要保持整个queue
  }



  /**
   * 根据报警类型发送报警或解除报警，并通知界面
   */
  private void notifyAlarmType(int alarmType) {
    // A repeated type does nothing, so the steps below run only on a change.
    if (lastAlarmType == alarmType)
      return;

    MyLog.d(TAG,"alarmType:%s lastAlarmType:%s", alarmType, lastAlarmType);

    if(!MyUtil.isAllWork()) {
      Message message1 = new Message();
      message1.what = 2;
      message1.obj = "2";
      mHandler.sendMessage(message1);

      // Reset to 0 rather than alarmType, so the next real alarm after work resumes is not
      // swallowed by the repeat check.
      lastAlarmType = 0;

      MyLog.w(TAG, "未开启值守,SHOW_NORMAL");
      return;
    }


    //自动解除上一次报警
    if (lastAlarmType == 1) {
      if (isAutoCancel())
      sendAutoCancelAlarmLog2Server(lastAlarmType,2);
    }else  if (lastAlarmType == -2) {
      if (isAutoCancel()) {
        sendAutoCancelAlarmLog2Server(lastAlarmType,2);
        sendCancelAlarm2BHost();
        curAlertBHost = null;
        MyLog.d(TAG,"curAlertBHost = null");
      }
    }else if (lastAlarmType == 4) {
      sendAutoCancelAlarmLog2Server(lastAlarmType,2);
    }else if (lastAlarmType == 2) {
      sendAutoCancelAlarmLog2Server(lastAlarmType,2);
    }
     
    if (alarmType == 0) {
      sendAutoCancelAlarmLog2Server(1,2);
  }

    //暂停报警时提示充电
    if(BleCenterUtil.getInstance(context).isBleConnected() && isPauseAlarm) {
      MyLog.w(TAG,"未开启下一轮布防,SHOW_WARN");
      Message message1 = new Message();
      message1.what = 1;
      message1.obj = getResources().getString(R.string.pls_charge);
      mHandler.sendMessage(message1);
      return;
    }
    
	
    Message message = new Message();
    switch (alarmType) {
			case 1:
        if (MyUtil.isAWork() && MyUtil.isWorkTime()) {
          ++alertIdA;
          sendAlarm2AHost(1);
          message.what = 0;
          message.obj = getResources().getString(R.string.pls_back_desk);
          mHandler.sendMessage(message);
        }
				break;
            case 4:
                if (MyUtil.isAWork() && MyUtil.isWorkTime()) {
                    if (isFirstConnected)
                        sendAlarm2AHost(4);
                    message.what = 1;
                    message.obj = getResources().getString(R.string.ble_connecting);
                    mHandler.sendMessage(message);
                }
                break;
			case -2:
                if (MyUtil.isBWork() && MyUtil.isWorkTime()) {
                    ++alertIdB;
                    sendAlarm2BHost(1);
                    message.what = 0;
                    message.obj = getResources().getString(R.string.pls_back_store);
                    mHandler.sendMessage(message);
                }
                break;

            case 2:
                sendAlarm2AHost(2);
                message.what = 0;
                message.obj = getResources().getString(R.string.pls_return);
                mHandler.sendMessage(message);
                break;
            case -3:

                sendAlarm2AHost(-3);
                message.what = 0;
                message.obj = getResources().getString(R.string.pls_donot_cover_top);
                mHandler.sendMessage(message);
                break;
            case 0:
                sendCancelAlarm2AHost();
                mHandler.sendEmptyMessage(2);
                break;
            case 5:
                if(MyUtil.isAWork() && MyUtil.isWorkTime()) {
                    sendCancelAlarm2AHost();
                    message.what = 1;
                    message.obj = getResources().getString(R.string.pls_donot_away);
                    mHandler.sendMessage(message);
                }

                break;
            case 13:
                message.what = 5;
                message.obj = getResources().getString(R.string.ping_timeout);
                mHandler.sendMessage(message);
                break;
        }

    lastAlarmType = alarmType;
  }



  private void  playSound(final boolean isPlay) {
    MyLog.w(TAG,"playSound:%s",isPlay);

      ThreadUtils.getCachedPool().submit(new Runnable() {
        @Override
        public void run() {
          if (isPlay) {
            //防止重复调用时覆盖之前的timer
            cancelMaxVolumeTimer();

            //maxvolume定时器，定时设置最大音量
            maxVolumeTimer = new Timer();
            // Every 300 ms after a 300 ms delay, maximum volume is reapplied and the flashlight
            // flag flips.
            maxVolumeTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                setMaxVolume(getApplicationContext());
                isFlashLightOn = !isFlashLightOn;

              }
            }, 300, 300);
            setMaxVolume(context);
            SoundPoolUtil.getInstance().playSound();
            ShockUtil.getInstance(context).setShock();
          }else {
            cancelMaxVolumeTimer();
            SoundPoolUtil.getInstance().stopSound();
            ShockUtil.getInstance(context).setCancel();

            new Timer().schedule(new TimerTask() {
              @Override
              public void run() {
              }
            }, 500);
          }
        }
      });
  }

  private void cancelMaxVolumeTimer() {
    if (maxVolumeTimer != null) {
      maxVolumeTimer.cancel();
      maxVolumeTimer = null;
      Log.w(TAG, "cancelMaxVolumeTimer: ");
    }
  }


  private boolean isLightAlert() {
    boolean isLightAlert = false;
      // Alerts only when covered and a low-light time was recorded more than 2000 ms ago. A zero
      // time means none was recorded.
      if(isNear) {
        if (lastLowLightTime != 0L) {
          long interval = (new Date()).getTime() - lastLowLightTime;
          if (interval > 2000L) {
            isLightAlert = true;
          }
        }
      } 
    return  isLightAlert;
  }

  /**
   *
   * @return [ax..., ay..., az..., gx..., gy..., gz..., lax..., lay..., laz...]
   */
  private List<Float> splitData() {
    // This order, accelerometer, then gyro, then linear acceleration, is the model input order and
    // differs from the field declaration order.
    List<Float> list = new ArrayList();
    list.addAll(ax);
    list.addAll(ay);
    list.addAll(az);
    list.addAll(gx);
    list.addAll(gy);
    list.addAll(gz);
    list.addAll(lax);
    list.addAll(lay);
    list.addAll(laz);
    return list;
  }


  /**
   * 根据传感器样本数据用模型判断手机行动状态
   */
  private MobileStatus getMobileStatus() {
    MobileStatus mobileStatus = MobileStatus.WALK;
    List<Float> inputData = splitData();
    // Only the total of 675 is checked; bad input keeps the WALK default.
    if (inputData == null || inputData.size() == 0 || inputData.size() != 675) { // 9个队列共675个数据
        MyLog.w(TAG,"rssi input data error: "+ inputData.size());
        return mobileStatus;
    }

    float[] data = toFloatArray(inputData);

    float[][][] input = new float[1][data.length][1];
    float[][] input1 = new float[data.length][1];
    try {

      for (int i = 0; i < data.length; i++) {
        input1[i] = new float[] { data[i] };
      }
      input[0] = input1;

      float[][] output = new float[1][4];

      // Without an interpreter the output stays zero, so index 0 is parsed. An unparsable index
      // also keeps WALK.
      if (tflite != null) {
        tflite.run(input, output);
      }

      float[] result = output[0];

      float maxResult = -1;
      int maxIndex = -1;

      for (int i=0; i<result.length; i++) {
        if (result[i] > maxResult) {
          maxResult = result[i];
          maxIndex = i;
        }
      }

      MobileStatus ss= MobileStatus.parseType(maxIndex);
      if (ss != null) {
        mobileStatus = ss;
      }

    }catch (Exception exception) {
      MyLog.e(TAG, "getMobileStatus error: ", exception);
    }

    return mobileStatus;
  }

  private int getModelRes() {
    // Fewer than 500 samples returns -1 without running the model.
    if (inputData2.size()  < 500) {
      return -1;
    }
    float[][] output = null;
    try {

      int i = 0;
      int dataIndex;
      float[] data = new float[500 * 6];
      for(dataIndex = 0; dataIndex < inputData2.size(); ++dataIndex) {
        float[] oneData = inputData2.get(dataIndex);

        for(i = 0; i < 6; ++i) {
          // Channel-major layout: sample k, channel c lands at c*500 + k, e.g. sample 3 of channel
          // 2 goes to 1003. Each entry needs at least six values.
          data[i * 500 + dataIndex] = oneData[i];
        }
      }
      Log.d("TF-ORIGINAL", Arrays.toString(data));
      output = new float[1][outCnt];

      float[][][] input = new float[1][data.length][1];
      float[][] input1 = new float[data.length][1];

      for (int i2 = 0; i2 < data.length; i2++) {
        input1[i2] = new float[] { data[i2] };
      }
      input[0] = input1;

      // With no interpreter the output stays all zero, and the argmax below yields 0.
      if (tflite != null) {
        tflite.run(input, output);
      }

      float[] result = output[0];

      float maxResult = -1;
      int maxIndex = -1;

      for (int i3=0; i3<result.length; i3++) {
        if (result[i3] > maxResult) {
          maxResult = result[i3];
          maxIndex = i3;
        }
      }
      Arrays.toString(result);

      return maxIndex;
    } catch(Exception e) {
      Log.e(TAG, "getModelRes error: ", e);
      return -1;
    }
  }

  private int getWifiFingerRes() {
    if (tfliteWifiFinger == null) {
      return -1;
    }
    float[][] output = null;
    try {
      float[] data = new float[5];
      for(int i = 0; i < data.length; i++) {
        // Fixed input from -60 to -56; the output width equals the input length of 5.
        data[i] = i - 60f;
      }
      Log.d("getWifiFingerRes in:", Arrays.toString(data));
      output = new float[1][data.length];

      float[][][] input = new float[1][data.length][1];
      float[][] input1 = new float[data.length][1];

      for (int i2 = 0; i2 < data.length; i2++) {
        input1[i2] = new float[] { data[i2] };
      }
      input[0] = input1;

      tfliteWifiFinger.run(input, output);

      float[] result = output[0];

      float maxResult = -1;
      int maxIndex = -1;

      for (int i3=0; i3<result.length; i3++) {
        if (result[i3] > maxResult) {
          maxResult = result[i3];
          maxIndex = i3;
        }
      }
      Arrays.toString(result);

      return maxIndex;
    } catch(Exception e) {
      Log.e(TAG, "getWifiFingerRes error: ", e);
      return -1;
    }
  }



  private float[] toFloatArray(List<Float> it) {
    float[] ret = new float[it.size()];
    int i = 0;
    for(Float f:it){
      // Null becomes NaN so positions and length still match the list.
      ret[i++] = f == null ? Float.NaN:f;
    }
    return  ret;
  }



  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    MyLog.d(TAG, "onAccuracyChanged: ");
  }
}
