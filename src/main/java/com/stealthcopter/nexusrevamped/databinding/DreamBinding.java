/*
 * Wraps the dream layout, a LinearLayout root containing a GLSurfaceView exposed as glview. Both
 * inflate methods build the view tree and pass its root to bind. bind requires glview beneath the
 * root and otherwise throws a NullPointerException naming its resource.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stealthcopter.nexusrevampedpro.R;

public final class DreamBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GLSurfaceView glview;

  private DreamBinding(@NonNull LinearLayout rootView, @NonNull GLSurfaceView glview) {
    this.rootView = rootView;
    this.glview = glview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DreamBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is used for layout params only; addView attaches the root afterwards when
    // requested, and throws if parent is null.
    View root = inflater.inflate(R.layout.dream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DreamBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // glview is the only lookup, so any break here means it was missing, and id still holds its
    // value.
    missingId: {
      id = R.id.glview;
      GLSurfaceView glview = ViewBindings.findChildViewById(rootView, id);
      if (glview == null) {
        break missingId;
      }

      // The cast requires the dream layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new DreamBinding((LinearLayout) rootView, glview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
