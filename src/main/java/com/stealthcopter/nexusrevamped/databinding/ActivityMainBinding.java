/*
 * Holds typed references to the views of the activity_main layout: a FrameLayout root containing a
 * GLSurfaceView, a LinearLayout holder and three buttons. Both inflate methods build the layout
 * and end in bind. You can also pass an already inflated view straight to bind. bind looks up each
 * required child by id in a fixed order, so a returned instance has every field set.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.stealthcopter.nexusrevampedpro.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's outermost view, returned by getRoot. bind casts the supplied view to FrameLayout,
   * so a root of any other type throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnWallPaper;

  @NonNull
  public final MaterialButton buttonFullscreen;

  @NonNull
  public final LinearLayout buttonHolder;

  @NonNull
  public final Button buttonSettings;

  @NonNull
  public final GLSurfaceView glview;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnWallPaper,
      @NonNull MaterialButton buttonFullscreen, @NonNull LinearLayout buttonHolder,
      @NonNull Button buttonSettings, @NonNull GLSurfaceView glview) {
    this.rootView = rootView;
    this.btnWallPaper = btnWallPaper;
    this.buttonFullscreen = buttonFullscreen;
    this.buttonHolder = buttonHolder;
    this.buttonSettings = buttonSettings;
    this.glview = glview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can use it for layout params
    // while attachment is left to the next step. When attachToParent is true, parent must be
    // non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup so that a break out of this block leaves it holding the
    // id that was not found. For example, if buttonHolder is absent, the two buttons before it
    // were found and the error names buttonHolder; glview is never checked.
    missingId: {
      id = R.id.btnWallPaper;
      Button btnWallPaper = ViewBindings.findChildViewById(rootView, id);
      if (btnWallPaper == null) {
        break missingId;
      }

      id = R.id.buttonFullscreen;
      MaterialButton buttonFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (buttonFullscreen == null) {
        break missingId;
      }

      id = R.id.buttonHolder;
      LinearLayout buttonHolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonHolder == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      Button buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.glview;
      GLSurfaceView glview = ViewBindings.findChildViewById(rootView, id);
      if (glview == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, btnWallPaper, buttonFullscreen,
          buttonHolder, buttonSettings, glview);
    }
    // Reached only through a break; turns the failing id into its full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
