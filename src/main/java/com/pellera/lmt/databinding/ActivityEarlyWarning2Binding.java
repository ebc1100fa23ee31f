/*
 * Links the activity_early_warning2 layout to typed references for one ImageView and one TextView
 * under a RelativeLayout root. inflate creates the view tree and passes it to bind, and bind can
 * also wrap a view tree that already exists. bind checks each child by id and throws if either is
 * missing, so both public fields are non-null.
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
public final class ActivityEarlyWarning2Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivEaryWarning;

  @NonNull
  public final TextView tvEaryWarningContent;

  private ActivityEarlyWarning2Binding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ivEaryWarning, @NonNull TextView tvEaryWarningContent) {
    this.rootView = rootView;
    this.ivEaryWarning = ivEaryWarning;
    this.tvEaryWarningContent = tvEaryWarningContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEarlyWarning2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEarlyWarning2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is done by addView below, so the
    // parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_early_warning2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEarlyWarning2Binding bind(@NonNull View rootView) {
    // A missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.iv_eary_warning;
      ImageView ivEaryWarning = ViewBindings.findChildViewById(rootView, id);
      if (ivEaryWarning == null) {
        break missingId;
      }

      id = R.id.tv_eary_warning_content;
      TextView tvEaryWarningContent = ViewBindings.findChildViewById(rootView, id);
      if (tvEaryWarningContent == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so any other root type throws ClassCastException.
      return new ActivityEarlyWarning2Binding((RelativeLayout) rootView, ivEaryWarning,
          tvEaryWarningContent);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
