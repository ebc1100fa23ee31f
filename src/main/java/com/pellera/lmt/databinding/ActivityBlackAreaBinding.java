/*
 * Links the activity_black_area layout to typed references for its three TextViews under a
 * RelativeLayout root. Callers either inflate the layout with inflate or wrap an existing view
 * with bind. Both paths end in bind, which looks up each child by id and throws if one is missing.
 * A finished binding therefore holds no null views.
 */
package com.pellera.lmt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pellera.lmt.R;

@SuppressWarnings("all")
public final class ActivityBlackAreaBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView tvBlackPhone;

  @NonNull
  public final TextView tvBlackTips;

  @NonNull
  public final TextView tvSn;

  private ActivityBlackAreaBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView tvBlackPhone, @NonNull TextView tvBlackTips, @NonNull TextView tvSn) {
    this.rootView = rootView;
    this.tvBlackPhone = tvBlackPhone;
    this.tvBlackTips = tvBlackTips;
    this.tvSn = tvSn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBlackAreaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBlackAreaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflated root gets layout params that suit it. Attaching
    // stays false here and is done by addView below, so the parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_black_area, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBlackAreaBinding bind(@NonNull View rootView) {
    // A missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.tv_black_phone;
      TextView tvBlackPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvBlackPhone == null) {
        break missingId;
      }

      id = R.id.tv_black_tips;
      TextView tvBlackTips = ViewBindings.findChildViewById(rootView, id);
      if (tvBlackTips == null) {
        break missingId;
      }

      id = R.id.tv_sn;
      TextView tvSn = ViewBindings.findChildViewById(rootView, id);
      if (tvSn == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so binding a view of any other type throws
      // ClassCastException.
      return new ActivityBlackAreaBinding((RelativeLayout) rootView, tvBlackPhone, tvBlackTips,
          tvSn);
    }
    // Turns the numeric id into its resource name so the exception names the view that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
