/*
 * Links the activity_call_police layout to typed references for one ImageView and two TextViews
 * under a RelativeLayout root. inflate builds the view tree and passes it to bind, and bind can
 * also wrap a view tree the caller already has. bind looks up each child by id and throws on the
 * first one that is missing, so a built binding holds no null views.
 */
package com.pellera.lmt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pellera.lmt.R;

@SuppressWarnings("all")
public final class ActivityCallPoliceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivCallPolic;

  @NonNull
  public final TextView tvCallPoliceContent;

  @NonNull
  public final TextView tvSn;

  private ActivityCallPoliceBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivCallPolic,
      @NonNull TextView tvCallPoliceContent, @NonNull TextView tvSn) {
    this.rootView = rootView;
    this.ivCallPolic = ivCallPolic;
    this.tvCallPoliceContent = tvCallPoliceContent;
    this.tvSn = tvSn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallPoliceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallPoliceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that suit it. Attaching is done by
    // addView below instead, so the parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_call_police, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallPoliceBinding bind(@NonNull View rootView) {
    // A missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order, so when several children are missing the exception names the
      // first one, iv_call_polic.
      id = R.id.iv_call_polic;
      ImageView ivCallPolic = ViewBindings.findChildViewById(rootView, id);
      if (ivCallPolic == null) {
        break missingId;
      }

      id = R.id.tv_call_police_content;
      TextView tvCallPoliceContent = ViewBindings.findChildViewById(rootView, id);
      if (tvCallPoliceContent == null) {
        break missingId;
      }

      id = R.id.tv_sn;
      TextView tvSn = ViewBindings.findChildViewById(rootView, id);
      if (tvSn == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so binding a view of any other type throws
      // ClassCastException.
      return new ActivityCallPoliceBinding((RelativeLayout) rootView, ivCallPolic,
          tvCallPoliceContent, tvSn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
