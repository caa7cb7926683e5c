/*
 * Binds a ConstraintLayout root to a single text-entry field with its label, a title, a guideline,
 * and help, skip and submit buttons. All seven views are required. bind finds each by ID in order
 * and throws a NullPointerException naming the first one absent; otherwise it passes every
 * reference to the private constructor.
 */
package com.lanlazo.misnap.workflow.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanlazo.misnap.workflow.R;

public final class MrzEntryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline buttonsGuideline;

  /**
   * The entry field and its TextInputLayout label are separate references; both must exist for
   * bind to succeed.
   */
  @NonNull
  public final TextInputEditText mrzString;

  @NonNull
  public final TextInputLayout mrzStringLabel;

  @NonNull
  public final MaterialButton needHelpButton;

  @NonNull
  public final MaterialButton skipButton;

  @NonNull
  public final MaterialButton submitButton;

  @NonNull
  public final TextView title;

  /**
   * bind is the only caller and supplies eight non-null references, root included.
   */
  private MrzEntryBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline buttonsGuideline,
      @NonNull TextInputEditText mrzString, @NonNull TextInputLayout mrzStringLabel,
      @NonNull MaterialButton needHelpButton, @NonNull MaterialButton skipButton,
      @NonNull MaterialButton submitButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonsGuideline = buttonsGuideline;
    this.mrzString = mrzString;
    this.mrzStringLabel = mrzStringLabel;
    this.needHelpButton = needHelpButton;
    this.skipButton = skipButton;
    this.submitButton = submitButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MrzEntryBinding bind(@NonNull View rootView) {
    // Required views break out of the block with the ID of the first one missing.
    int id;
    missingId: {
      // id is set before each lookup so that, after a break, it identifies the view that was just
      // not found.
      id = R.id.buttonsGuideline;
      Guideline buttonsGuideline = rootView.findViewById(id);
      if (buttonsGuideline == null) {
        break missingId;
      }

      id = R.id.mrzString;
      TextInputEditText mrzString = rootView.findViewById(id);
      if (mrzString == null) {
        break missingId;
      }

      id = R.id.mrzStringLabel;
      TextInputLayout mrzStringLabel = rootView.findViewById(id);
      if (mrzStringLabel == null) {
        break missingId;
      }

      id = R.id.needHelpButton;
      MaterialButton needHelpButton = rootView.findViewById(id);
      if (needHelpButton == null) {
        break missingId;
      }

      id = R.id.skipButton;
      MaterialButton skipButton = rootView.findViewById(id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.submitButton;
      MaterialButton submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // Runs only after all seven checks pass; the cast throws ClassCastException if the root is
      // not a ConstraintLayout.
      return new MrzEntryBinding((ConstraintLayout) rootView, buttonsGuideline, mrzString,
          mrzStringLabel, needHelpButton, skipButton, submitButton, title);
    }
    // For example, with every view present except submitButton, the first five checks pass and the
    // message names submitButton's resource in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
