/*
 * Holds typed references to the views of the include_hide layout: a FrameLayout root with three
 * Button views, a LinearLayout and a Switch. Both inflate overloads inflate the layout and pass
 * the root to bind. bind looks up each child by ID and builds the binding only when all five are
 * found; otherwise it throws with the missing ID's resource name.
 */
package com.pellera.lmt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pellera.lmt.R;

public final class IncludeHideBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btRebootApp;

  @NonNull
  public final Button btRebootBle;

  @NonNull
  public final Button btRebootWifi;

  @NonNull
  public final LinearLayout llHide;

  @NonNull
  public final Switch switchDemo;

  private IncludeHideBinding(@NonNull FrameLayout rootView, @NonNull Button btRebootApp,
      @NonNull Button btRebootBle, @NonNull Button btRebootWifi, @NonNull LinearLayout llHide,
      @NonNull Switch switchDemo) {
    this.rootView = rootView;
    this.btRebootApp = btRebootApp;
    this.btRebootBle = btRebootBle;
    this.btRebootWifi = btRebootWifi;
    this.llHide = llHide;
    this.switchDemo = switchDemo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeHideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeHideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added by hand, so when attachToParent is
    // true, parent must be non-null; the one-argument overload passes null and false, which leaves
    // the root detached.
    View root = inflater.inflate(R.layout.include_hide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeHideBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
    // naming the first view not found, checked in field order.
    missingId: {
      id = R.id.bt_reboot_app;
      Button btRebootApp = ViewBindings.findChildViewById(rootView, id);
      if (btRebootApp == null) {
        break missingId;
      }

      id = R.id.bt_reboot_ble;
      Button btRebootBle = ViewBindings.findChildViewById(rootView, id);
      if (btRebootBle == null) {
        break missingId;
      }

      id = R.id.bt_reboot_wifi;
      Button btRebootWifi = ViewBindings.findChildViewById(rootView, id);
      if (btRebootWifi == null) {
        break missingId;
      }

      id = R.id.ll_hide;
      LinearLayout llHide = ViewBindings.findChildViewById(rootView, id);
      if (llHide == null) {
        break missingId;
      }

      id = R.id.switch_demo;
      Switch switchDemo = ViewBindings.findChildViewById(rootView, id);
      if (switchDemo == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast throws ClassCastException.
      return new IncludeHideBinding((FrameLayout) rootView, btRebootApp, btRebootBle, btRebootWifi,
          llHide, switchDemo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
