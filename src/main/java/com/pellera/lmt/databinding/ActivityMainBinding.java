/*
 * Links the activity_main layout, rooted at a LinearLayout, to twenty typed child references: text
 * views, two image views, a button and the included hide layout. inflate and bind both end in
 * bind. bind checks the children in field order and throws on the first missing one, naming it, so
 * a finished binding has no null field. The hide child is not kept as a raw view; it is wrapped in
 * its own IncludeHideBinding.
 */
package com.pellera.lmt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pellera.lmt.R;

@SuppressWarnings("all")
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root stays private and is returned by getRoot. The children are public final fields, set
   * once in the constructor.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ble;

  @NonNull
  public final TextView bleState;

  @NonNull
  public final Button btCallHost;

  @NonNull
  public final TextView dutyTime;

  /**
   * Holds the binding for the included layout rather than the included view itself.
   */
  @NonNull
  public final IncludeHideBinding hide;

  @NonNull
  public final TextView host;

  @NonNull
  public final TextView hostState;

  @NonNull
  public final TextView ip;

  @NonNull
  public final ImageView ivTest;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView model;

  @NonNull
  public final TextView mqtt;

  @NonNull
  public final TextView phoneState;

  @NonNull
  public final TextView rssi;

  @NonNull
  public final TextView sn;

  @NonNull
  public final TextView store;

  @NonNull
  public final TextView storeState;

  @NonNull
  public final TextView versionName;

  @NonNull
  public final TextView wifiState;

  @NonNull
  public final TextView work;

  /**
   * Arguments follow the field order. The constructor only stores them and does no checks, so it
   * stays private and is reached only through bind.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView ble,
      @NonNull TextView bleState, @NonNull Button btCallHost, @NonNull TextView dutyTime,
      @NonNull IncludeHideBinding hide, @NonNull TextView host, @NonNull TextView hostState,
      @NonNull TextView ip, @NonNull ImageView ivTest, @NonNull ImageView logo,
      @NonNull TextView model, @NonNull TextView mqtt, @NonNull TextView phoneState,
      @NonNull TextView rssi, @NonNull TextView sn, @NonNull TextView store,
      @NonNull TextView storeState, @NonNull TextView versionName, @NonNull TextView wifiState,
      @NonNull TextView work) {
    this.rootView = rootView;
    this.ble = ble;
    this.bleState = bleState;
    this.btCallHost = btCallHost;
    this.dutyTime = dutyTime;
    this.hide = hide;
    this.host = host;
    this.hostState = hostState;
    this.ip = ip;
    this.ivTest = ivTest;
    this.logo = logo;
    this.model = model;
    this.mqtt = mqtt;
    this.phoneState = phoneState;
    this.rssi = rssi;
    this.sn = sn;
    this.store = store;
    this.storeState = storeState;
    this.versionName = versionName;
    this.wifiState = wifiState;
    this.work = work;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout params on the root in the XML are not applied and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that suit it. Attaching is done by
    // addView below, so the parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Children are checked in this order, so if both ble and sn were missing the error would
      // name ble.
      id = R.id.ble;
      TextView ble = ViewBindings.findChildViewById(rootView, id);
      if (ble == null) {
        break missingId;
      }

      id = R.id.ble_state;
      TextView bleState = ViewBindings.findChildViewById(rootView, id);
      if (bleState == null) {
        break missingId;
      }

      id = R.id.bt_call_host;
      // findChildViewById returns the target type, so bt_call_host must be a Button or a subclass,
      // or the assignment throws ClassCastException.
      Button btCallHost = ViewBindings.findChildViewById(rootView, id);
      if (btCallHost == null) {
        break missingId;
      }

      id = R.id.duty_time;
      TextView dutyTime = ViewBindings.findChildViewById(rootView, id);
      if (dutyTime == null) {
        break missingId;
      }

      // The include is first found as a plain View by its id. If it is missing, bind breaks out
      // like it does for any other child.
      id = R.id.hide;
      View hide = ViewBindings.findChildViewById(rootView, id);
      if (hide == null) {
        break missingId;
      }
      // Only reached after the null check above, so the include binding is always built from a
      // view that exists.
      IncludeHideBinding binding_hide = IncludeHideBinding.bind(hide);

      id = R.id.host;
      TextView host = ViewBindings.findChildViewById(rootView, id);
      if (host == null) {
        break missingId;
      }

      id = R.id.host_state;
      TextView hostState = ViewBindings.findChildViewById(rootView, id);
      if (hostState == null) {
        break missingId;
      }

      id = R.id.ip;
      TextView ip = ViewBindings.findChildViewById(rootView, id);
      if (ip == null) {
        break missingId;
      }

      id = R.id.iv_test;
      ImageView ivTest = ViewBindings.findChildViewById(rootView, id);
      if (ivTest == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.model;
      TextView model = ViewBindings.findChildViewById(rootView, id);
      if (model == null) {
        break missingId;
      }

      id = R.id.mqtt;
      TextView mqtt = ViewBindings.findChildViewById(rootView, id);
      if (mqtt == null) {
        break missingId;
      }

      id = R.id.phone_state;
      TextView phoneState = ViewBindings.findChildViewById(rootView, id);
      if (phoneState == null) {
        break missingId;
      }

      id = R.id.rssi;
      TextView rssi = ViewBindings.findChildViewById(rootView, id);
      if (rssi == null) {
        break missingId;
      }

      id = R.id.sn;
      TextView sn = ViewBindings.findChildViewById(rootView, id);
      if (sn == null) {
        break missingId;
      }

      id = R.id.store;
      TextView store = ViewBindings.findChildViewById(rootView, id);
      if (store == null) {
        break missingId;
      }

      id = R.id.store_state;
      TextView storeState = ViewBindings.findChildViewById(rootView, id);
      if (storeState == null) {
        break missingId;
      }

      id = R.id.version_name;
      TextView versionName = ViewBindings.findChildViewById(rootView, id);
      if (versionName == null) {
        break missingId;
      }

      id = R.id.wifi_state;
      TextView wifiState = ViewBindings.findChildViewById(rootView, id);
      if (wifiState == null) {
        break missingId;
      }

      id = R.id.work;
      TextView work = ViewBindings.findChildViewById(rootView, id);
      if (work == null) {
        break missingId;
      }

      // The cast to LinearLayout means bind accepts only a root of that type; any other root
      // throws ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, ble, bleState, btCallHost, dutyTime,
          binding_hide, host, hostState, ip, ivTest, logo, model, mqtt, phoneState, rssi, sn, store,
          storeState, versionName, wifiState, work);
    }
    // Turns the numeric id into its resource name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
