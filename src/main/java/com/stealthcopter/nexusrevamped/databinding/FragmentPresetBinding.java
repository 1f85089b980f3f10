/*
 * Holds the views of the fragment_preset layout: a RecyclerView, a TabLayout and an
 * ExtendedFloatingActionButton under a FrameLayout root. Both inflate methods create the layout,
 * attach it if asked, then call bind. bind finds the three children by id and throws a
 * NullPointerException naming the first missing one.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.stealthcopter.nexusrevampedpro.R;

public final class FragmentPresetBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts the supplied view to FrameLayout, so any other root type
   * throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView presetRecyclerView;

  @NonNull
  public final TabLayout presetTabs;

  @NonNull
  public final ExtendedFloatingActionButton saveNewThemeFAB;

  private FragmentPresetBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView presetRecyclerView, @NonNull TabLayout presetTabs,
      @NonNull ExtendedFloatingActionButton saveNewThemeFAB) {
    this.rootView = rootView;
    this.presetRecyclerView = presetRecyclerView;
    this.presetTabs = presetTabs;
    this.saveNewThemeFAB = saveNewThemeFAB;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPresetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root stays detached and receives no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPresetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; addView attaches the root afterwards when
    // attachToParent is true, and throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.fragment_preset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPresetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and each break keeps id at the failed value. For example, if
    // presetTabs is absent, the RecyclerView was found, saveNewThemeFAB is never checked, and the
    // error names presetTabs.
    missingId: {
      id = R.id.presetRecyclerView;
      RecyclerView presetRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (presetRecyclerView == null) {
        break missingId;
      }

      id = R.id.presetTabs;
      TabLayout presetTabs = ViewBindings.findChildViewById(rootView, id);
      if (presetTabs == null) {
        break missingId;
      }

      id = R.id.saveNewThemeFAB;
      ExtendedFloatingActionButton saveNewThemeFAB = ViewBindings.findChildViewById(rootView, id);
      if (saveNewThemeFAB == null) {
        break missingId;
      }

      return new FragmentPresetBinding((FrameLayout) rootView, presetRecyclerView, presetTabs,
          saveNewThemeFAB);
    }
    // Reached only via a break; the missing id's resource name is placed in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
