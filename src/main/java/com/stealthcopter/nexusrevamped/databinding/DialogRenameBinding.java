/*
 * Wraps the dialog_rename layout, a LinearLayout root with one EditText, and exposes that EditText
 * as renameEditText. Both inflate methods create the layout and call bind. bind throws a
 * NullPointerException naming renameEditText's resource if that view is absent.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stealthcopter.nexusrevampedpro.R;

public final class DialogRenameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText renameEditText;

  private DialogRenameBinding(@NonNull LinearLayout rootView,
      @NonNull EditText renameEditText) {
    this.rootView = rootView;
    this.renameEditText = renameEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRenameBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRenameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; addView runs separately when attachToParent is true,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_rename, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRenameBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup, a break here always means renameEditText was not found, and id still
    // holds its value for the message.
    missingId: {
      id = R.id.renameEditText;
      EditText renameEditText = ViewBindings.findChildViewById(rootView, id);
      if (renameEditText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; another type throws
      // ClassCastException.
      return new DialogRenameBinding((LinearLayout) rootView, renameEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
