/*
 * Binds the item_preset layout: a LinearLayout root holding two ImageViews, each with a
 * FrameLayout holder, a name TextView and two MaterialButtons. Both inflate methods create the
 * layout, detached by default, and pass it to bind. bind looks up seven children in a fixed order
 * and throws a NullPointerException with the resource name of the first missing id. A returned
 * instance therefore has every field set.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.stealthcopter.nexusrevampedpro.R;

public final class ItemPresetBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts the given view to LinearLayout, so another root type
   * throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backgroundPreview;

  /**
   * Each holder and its preview are looked up separately below the root. bind only checks that
   * both exist, not that the holder contains its ImageView.
   */
  @NonNull
  public final FrameLayout backgroundPreviewHolder;

  @NonNull
  public final ImageView colorPreview;

  @NonNull
  public final FrameLayout colorPreviewHolder;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final TextView name;

  @NonNull
  public final MaterialButton renameButton;

  private ItemPresetBinding(@NonNull LinearLayout rootView, @NonNull ImageView backgroundPreview,
      @NonNull FrameLayout backgroundPreviewHolder, @NonNull ImageView colorPreview,
      @NonNull FrameLayout colorPreviewHolder, @NonNull MaterialButton deleteButton,
      @NonNull TextView name, @NonNull MaterialButton renameButton) {
    this.rootView = rootView;
    this.backgroundPreview = backgroundPreview;
    this.backgroundPreviewHolder = backgroundPreviewHolder;
    this.colorPreview = colorPreview;
    this.colorPreviewHolder = colorPreviewHolder;
    this.deleteButton = deleteButton;
    this.name = name;
    this.renameButton = renameButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPresetBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attachment, the item view is created standalone without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPresetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes layout params only; attachment is a separate addView, and a null parent
    // with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.item_preset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPresetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the current lookup so a break reports the right view. For example, if deleteButton
    // is missing, the four preview views were found, name and renameButton are never checked, and
    // the message names deleteButton.
    missingId: {
      id = R.id.backgroundPreview;
      ImageView backgroundPreview = ViewBindings.findChildViewById(rootView, id);
      if (backgroundPreview == null) {
        break missingId;
      }

      id = R.id.backgroundPreviewHolder;
      FrameLayout backgroundPreviewHolder = ViewBindings.findChildViewById(rootView, id);
      if (backgroundPreviewHolder == null) {
        break missingId;
      }

      id = R.id.colorPreview;
      ImageView colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.colorPreviewHolder;
      FrameLayout colorPreviewHolder = ViewBindings.findChildViewById(rootView, id);
      if (colorPreviewHolder == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.renameButton;
      MaterialButton renameButton = ViewBindings.findChildViewById(rootView, id);
      if (renameButton == null) {
        break missingId;
      }

      // All seven children were found; they are stored with the root in the constructor's
      // parameter order.
      return new ItemPresetBinding((LinearLayout) rootView, backgroundPreview,
          backgroundPreviewHolder, colorPreview, colorPreviewHolder, deleteButton, name,
          renameButton);
    }
    // Only a break reaches this point; the failing id becomes its resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
