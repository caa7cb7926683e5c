/*
 * Binds a ConstraintLayout root to its views: a header frame, a retry message, a LinearLayout
 * container, automatic and manual buttons, and a set of guidelines. bind searches the root for
 * each view in a fixed order. Eleven views are required, and the first absent one causes a
 * NullPointerException naming it. Two guidelines are looked up without checks and may be null.
 * Once bind returns, every field marked non-null holds a found view, and the object only stores
 * these references.
 */
package com.lanlazo.misnap.workflow.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.lanlazo.misnap.workflow.R;

public final class FailoverBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton autoButton;

  @NonNull
  public final FrameLayout failoverHeader;

  @NonNull
  public final MaterialTextView failoverMessageRetry;

  /**
   * The container is exposed directly; this class adds no children to it.
   */
  @NonNull
  public final LinearLayout failuresListContainer;

  @NonNull
  public final Guideline guidelineBottomContent;

  /**
   * Required here, unlike the nullable field of the same name in ContinueSkipBinding, so bind
   * fails if this tree lacks it.
   */
  @NonNull
  public final Guideline guidelineButtonsDivider;

  @NonNull
  public final Guideline guidelineEndContent;

  @NonNull
  public final Guideline guidelineFooterTop;

  /**
   * Nullable because bind stores whatever findViewById returns for this ID without checking; test
   * for null before using it or guidelineMessageTop.
   */
  @Nullable
  public final Guideline guidelineHeaderBottom;

  @Nullable
  public final Guideline guidelineMessageTop;

  @NonNull
  public final Guideline guidelineStartContent;

  @NonNull
  public final Guideline guidelineTopContent;

  @NonNull
  public final MaterialButton manualButton;

  /**
   * Takes fourteen references; bind is the only caller and has checked each non-null argument.
   */
  private FailoverBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton autoButton,
      @NonNull FrameLayout failoverHeader, @NonNull MaterialTextView failoverMessageRetry,
      @NonNull LinearLayout failuresListContainer, @NonNull Guideline guidelineBottomContent,
      @NonNull Guideline guidelineButtonsDivider, @NonNull Guideline guidelineEndContent,
      @NonNull Guideline guidelineFooterTop, @Nullable Guideline guidelineHeaderBottom,
      @Nullable Guideline guidelineMessageTop, @NonNull Guideline guidelineStartContent,
      @NonNull Guideline guidelineTopContent, @NonNull MaterialButton manualButton) {
    this.rootView = rootView;
    this.autoButton = autoButton;
    this.failoverHeader = failoverHeader;
    this.failoverMessageRetry = failoverMessageRetry;
    this.failuresListContainer = failuresListContainer;
    this.guidelineBottomContent = guidelineBottomContent;
    this.guidelineButtonsDivider = guidelineButtonsDivider;
    this.guidelineEndContent = guidelineEndContent;
    this.guidelineFooterTop = guidelineFooterTop;
    this.guidelineHeaderBottom = guidelineHeaderBottom;
    this.guidelineMessageTop = guidelineMessageTop;
    this.guidelineStartContent = guidelineStartContent;
    this.guidelineTopContent = guidelineTopContent;
    this.manualButton = manualButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FailoverBinding bind(@NonNull View rootView) {
    // Required views break out of the block with the ID of the first one missing.
    int id;
    missingId: {
      id = R.id.autoButton;
      MaterialButton autoButton = rootView.findViewById(id);
      if (autoButton == null) {
        break missingId;
      }

      id = R.id.failoverHeader;
      FrameLayout failoverHeader = rootView.findViewById(id);
      if (failoverHeader == null) {
        break missingId;
      }

      id = R.id.failoverMessageRetry;
      MaterialTextView failoverMessageRetry = rootView.findViewById(id);
      if (failoverMessageRetry == null) {
        break missingId;
      }

      id = R.id.failuresListContainer;
      LinearLayout failuresListContainer = rootView.findViewById(id);
      if (failuresListContainer == null) {
        break missingId;
      }

      id = R.id.guidelineBottomContent;
      Guideline guidelineBottomContent = rootView.findViewById(id);
      if (guidelineBottomContent == null) {
        break missingId;
      }

      id = R.id.guidelineButtonsDivider;
      Guideline guidelineButtonsDivider = rootView.findViewById(id);
      if (guidelineButtonsDivider == null) {
        break missingId;
      }

      id = R.id.guidelineEndContent;
      Guideline guidelineEndContent = rootView.findViewById(id);
      if (guidelineEndContent == null) {
        break missingId;
      }

      id = R.id.guidelineFooterTop;
      Guideline guidelineFooterTop = rootView.findViewById(id);
      if (guidelineFooterTop == null) {
        break missingId;
      }

      // Both optional lookups pass the ID constant directly and leave id at
      // R.id.guidelineFooterTop, which is harmless because the next required lookup reassigns it
      // before any check.
      Guideline guidelineHeaderBottom = rootView.findViewById(R.id.guidelineHeaderBottom);

      Guideline guidelineMessageTop = rootView.findViewById(R.id.guidelineMessageTop);

      id = R.id.guidelineStartContent;
      Guideline guidelineStartContent = rootView.findViewById(id);
      if (guidelineStartContent == null) {
        break missingId;
      }

      id = R.id.guidelineTopContent;
      Guideline guidelineTopContent = rootView.findViewById(id);
      if (guidelineTopContent == null) {
        break missingId;
      }

      id = R.id.manualButton;
      MaterialButton manualButton = rootView.findViewById(id);
      if (manualButton == null) {
        break missingId;
      }

      // The cast is reached only after all eleven required views were found; a root that is not a
      // ConstraintLayout fails with ClassCastException.
      return new FailoverBinding((ConstraintLayout) rootView, autoButton, failoverHeader,
          failoverMessageRetry, failuresListContainer, guidelineBottomContent,
          guidelineButtonsDivider, guidelineEndContent, guidelineFooterTop, guidelineHeaderBottom,
          guidelineMessageTop, guidelineStartContent, guidelineTopContent, manualButton);
    }
    // If, say, autoButton is present but failoverHeader is absent, id is R.id.failoverHeader and
    // the exception message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
