/*
 * Wraps an inflated view tree whose root is a ConstraintLayout and holds direct references to its
 * continue button, frame, skip check box and six guidelines, so callers need not look them up
 * again. The static bind method is the only way to build an instance. It searches the given root
 * with findViewById in a fixed order and fails with a NullPointerException naming the first
 * required view it cannot find. Otherwise it passes every reference to the private constructor.
 * One guideline is optional and may stay null; every other field is non-null once bind returns.
 */
package com.lanlazo.misnap.workflow.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.lanlazo.misnap.workflow.R;

public final class ContinueSkipBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton continueButton;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final Guideline guidelineBottomContent;

  /**
   * bind looks this up without a null check, so it is null whenever the tree has no view with this
   * ID; check it before use.
   */
  @Nullable
  public final Guideline guidelineButtonsDivider;

  @NonNull
  public final Guideline guidelineEndContent;

  @NonNull
  public final Guideline guidelineStartContent;

  @NonNull
  public final Guideline guidelineTopButton;

  @NonNull
  public final Guideline guidelineTopContent;

  @NonNull
  public final CheckBox skipCheckBox;

  /**
   * Private so that instances come only from bind, which has already checked every non-null
   * argument.
   */
  private ContinueSkipBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton continueButton, @NonNull FrameLayout frameLayout,
      @NonNull Guideline guidelineBottomContent, @Nullable Guideline guidelineButtonsDivider,
      @NonNull Guideline guidelineEndContent, @NonNull Guideline guidelineStartContent,
      @NonNull Guideline guidelineTopButton, @NonNull Guideline guidelineTopContent,
      @NonNull CheckBox skipCheckBox) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.frameLayout = frameLayout;
    this.guidelineBottomContent = guidelineBottomContent;
    this.guidelineButtonsDivider = guidelineButtonsDivider;
    this.guidelineEndContent = guidelineEndContent;
    this.guidelineStartContent = guidelineStartContent;
    this.guidelineTopButton = guidelineTopButton;
    this.guidelineTopContent = guidelineTopContent;
    this.skipCheckBox = skipCheckBox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContinueSkipBinding bind(@NonNull View rootView) {
    // Required views break out of the block with the ID of the first one missing.
    int id;
    missingId: {
      id = R.id.continueButton;
      MaterialButton continueButton = rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = rootView.findViewById(id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.guidelineBottomContent;
      Guideline guidelineBottomContent = rootView.findViewById(id);
      if (guidelineBottomContent == null) {
        break missingId;
      }

      // This optional lookup uses the ID constant directly and leaves id untouched, so a later
      // failure still reports the right name.
      Guideline guidelineButtonsDivider = rootView.findViewById(R.id.guidelineButtonsDivider);

      id = R.id.guidelineEndContent;
      Guideline guidelineEndContent = rootView.findViewById(id);
      if (guidelineEndContent == null) {
        break missingId;
      }

      id = R.id.guidelineStartContent;
      Guideline guidelineStartContent = rootView.findViewById(id);
      if (guidelineStartContent == null) {
        break missingId;
      }

      id = R.id.guidelineTopButton;
      Guideline guidelineTopButton = rootView.findViewById(id);
      if (guidelineTopButton == null) {
        break missingId;
      }

      id = R.id.guidelineTopContent;
      Guideline guidelineTopContent = rootView.findViewById(id);
      if (guidelineTopContent == null) {
        break missingId;
      }

      id = R.id.skipCheckBox;
      CheckBox skipCheckBox = rootView.findViewById(id);
      if (skipCheckBox == null) {
        break missingId;
      }

      // The cast runs only after every required view was found; a root of another type fails here
      // with ClassCastException rather than the missing-view error.
      return new ContinueSkipBinding((ConstraintLayout) rootView, continueButton, frameLayout,
          guidelineBottomContent, guidelineButtonsDivider, guidelineEndContent,
          guidelineStartContent, guidelineTopButton, guidelineTopContent, skipCheckBox);
    }
    // Reached only through a break, so id holds the first missing required ID; for example, if
    // continueButton is present but frameLayout is absent, the message names frameLayout's
    // resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
