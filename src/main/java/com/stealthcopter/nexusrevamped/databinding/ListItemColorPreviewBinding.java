/*
 * Holds the views of the list_item_color_preview layout: a FrameLayout holder, an ImageView, a
 * RadioButton and a TextView under a LinearLayout root. Both inflate methods build the layout and
 * call bind. bind finds the four children in declaration order and throws a NullPointerException
 * naming the first one missing.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stealthcopter.nexusrevampedpro.R;

public final class ListItemColorPreviewBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts the supplied view to LinearLayout, so a root of another
   * type throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout colorHolder;

  @NonNull
  public final ImageView colorPreview;

  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final TextView textView;

  private ListItemColorPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout colorHolder, @NonNull ImageView colorPreview,
      @NonNull RadioButton radioButton, @NonNull TextView textView) {
    this.rootView = rootView;
    this.colorHolder = colorHolder;
    this.colorPreview = colorPreview;
    this.radioButton = radioButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemColorPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the row is left detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemColorPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes layout params only; addView attaches afterwards when attachToParent
    // is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.list_item_color_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemColorPreviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break leaves id at the lookup that failed. For example, if radioButton is absent,
    // colorHolder and colorPreview were found, textView is never checked, and the error names
    // radioButton.
    missingId: {
      id = R.id.colorHolder;
      FrameLayout colorHolder = ViewBindings.findChildViewById(rootView, id);
      if (colorHolder == null) {
        break missingId;
      }

      id = R.id.colorPreview;
      ImageView colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.radioButton;
      RadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ListItemColorPreviewBinding((LinearLayout) rootView, colorHolder, colorPreview,
          radioButton, textView);
    }
    // Reached only through a break; converts the missing id to its resource name for the
    // exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
