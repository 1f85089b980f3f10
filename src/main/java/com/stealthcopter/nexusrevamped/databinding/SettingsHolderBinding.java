/*
 * Wraps the settings_holder layout, whose root is itself exposed as contentPane, so rootView and
 * contentPane are the same FrameLayout. bind performs no child lookups and only rejects a null
 * view.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.stealthcopter.nexusrevampedpro.R;

public final class SettingsHolderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentPane;

  private SettingsHolderBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout contentPane) {
    this.rootView = rootView;
    this.contentPane = contentPane;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsHolderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsHolderBinding bind(@NonNull View rootView) {
    // Casting null does not throw, so without this check a null view would yield a binding whose
    // @NonNull fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as contentPane; if the layout's root is not a FrameLayout, this cast throws
    // ClassCastException.
    FrameLayout contentPane = (FrameLayout) rootView;

    return new SettingsHolderBinding((FrameLayout) rootView, contentPane);
  }
}
