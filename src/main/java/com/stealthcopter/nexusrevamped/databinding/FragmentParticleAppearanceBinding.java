/*
 * Exposes the fragment_particle_appearance layout as typed fields: two buttons, a GLSurfaceView
 * and five SeekBars under a LinearLayout root. Both inflate methods build the layout, attaching it
 * only when asked, then pass the root to bind. bind resolves the eight children in a fixed order,
 * from button_defaults to seek_tail, and returns an instance only when all are found. The first
 * absent child ends the search with a NullPointerException carrying its resource name.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stealthcopter.nexusrevampedpro.R;

public final class FragmentParticleAppearanceBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts the given view to LinearLayout, so a differently typed
   * root throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonDefaults;

  @NonNull
  public final Button buttonUndo;

  @NonNull
  public final GLSurfaceView glview;

  @NonNull
  public final SeekBar seekGlow;

  @NonNull
  public final SeekBar seekGlowsize;

  @NonNull
  public final SeekBar seekHead;

  @NonNull
  public final SeekBar seekLength;

  @NonNull
  public final SeekBar seekTail;

  private FragmentParticleAppearanceBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonDefaults, @NonNull Button buttonUndo, @NonNull GLSurfaceView glview,
      @NonNull SeekBar seekGlow, @NonNull SeekBar seekGlowsize, @NonNull SeekBar seekHead,
      @NonNull SeekBar seekLength, @NonNull SeekBar seekTail) {
    this.rootView = rootView;
    this.buttonDefaults = buttonDefaults;
    this.buttonUndo = buttonUndo;
    this.glview = glview;
    this.seekGlow = seekGlow;
    this.seekGlowsize = seekGlowsize;
    this.seekHead = seekHead;
    this.seekLength = seekLength;
    this.seekTail = seekTail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentParticleAppearanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the root is created standalone without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentParticleAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so it only shapes layout params. Attachment is
    // a separate addView call, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_particle_appearance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentParticleAppearanceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before every lookup. For example, if seek_head is missing, the five
    // lookups before it succeed, id is left at seek_head's value, and the error names it;
    // seek_length and seek_tail are never checked.
    missingId: {
      id = R.id.button_defaults;
      Button buttonDefaults = ViewBindings.findChildViewById(rootView, id);
      if (buttonDefaults == null) {
        break missingId;
      }

      id = R.id.button_undo;
      Button buttonUndo = ViewBindings.findChildViewById(rootView, id);
      if (buttonUndo == null) {
        break missingId;
      }

      id = R.id.glview;
      GLSurfaceView glview = ViewBindings.findChildViewById(rootView, id);
      if (glview == null) {
        break missingId;
      }

      id = R.id.seek_glow;
      SeekBar seekGlow = ViewBindings.findChildViewById(rootView, id);
      if (seekGlow == null) {
        break missingId;
      }

      id = R.id.seek_glowsize;
      SeekBar seekGlowsize = ViewBindings.findChildViewById(rootView, id);
      if (seekGlowsize == null) {
        break missingId;
      }

      id = R.id.seek_head;
      SeekBar seekHead = ViewBindings.findChildViewById(rootView, id);
      if (seekHead == null) {
        break missingId;
      }

      id = R.id.seek_length;
      SeekBar seekLength = ViewBindings.findChildViewById(rootView, id);
      if (seekLength == null) {
        break missingId;
      }

      id = R.id.seek_tail;
      SeekBar seekTail = ViewBindings.findChildViewById(rootView, id);
      if (seekTail == null) {
        break missingId;
      }

      // All eight children were found; the constructor stores them unchanged beside the root.
      return new FragmentParticleAppearanceBinding((LinearLayout) rootView, buttonDefaults,
          buttonUndo, glview, seekGlow, seekGlowsize, seekHead, seekLength, seekTail);
    }
    // Only a break reaches here; the failing id is converted to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
