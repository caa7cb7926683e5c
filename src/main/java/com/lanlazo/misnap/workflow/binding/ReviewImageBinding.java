/*
 * Binds a ConstraintLayout root to an image preview, a text view, retake and satisfied buttons,
 * and ten guidelines. bind looks the views up by ID in a fixed order that mixes required and
 * optional ones. Eight views are required, and the first absent one causes a NullPointerException
 * naming it. Six guidelines are fetched without checks and may be null. The fields therefore split
 * into non-null references guaranteed by bind and nullable ones that callers must test.
 */
package com.lanlazo.misnap.workflow.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.lanlazo.misnap.workflow.R;

public final class ReviewImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline guidelineBottomContent;

  /**
   * One of six nullable guidelines; bind does not check their lookups, so each may be null.
   */
  @Nullable
  public final Guideline guidelineBottomImageRow;

  @Nullable
  public final Guideline guidelineDivider;

  @Nullable
  public final Guideline guidelineEndButtonRetake;

  @NonNull
  public final Guideline guidelineEndContent;

  @Nullable
  public final Guideline guidelineStartButtonSatisfied;

  @NonNull
  public final Guideline guidelineStartContent;

  @Nullable
  public final Guideline guidelineTopButtons;

  @NonNull
  public final Guideline guidelineTopContent;

  @Nullable
  public final Guideline guidelineTopImageRow;

  /**
   * Only the reference is held; this class sets no image on it.
   */
  @NonNull
  public final AppCompatImageView imagePreview;

  @NonNull
  public final MaterialButton retakeButton;

  @NonNull
  public final MaterialTextView reviewText;

  @NonNull
  public final MaterialButton satisfiedButton;

  /**
   * bind is the only caller, passing fifteen references of which six may be null.
   */
  private ReviewImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guidelineBottomContent, @Nullable Guideline guidelineBottomImageRow,
      @Nullable Guideline guidelineDivider, @Nullable Guideline guidelineEndButtonRetake,
      @NonNull Guideline guidelineEndContent, @Nullable Guideline guidelineStartButtonSatisfied,
      @NonNull Guideline guidelineStartContent, @Nullable Guideline guidelineTopButtons,
      @NonNull Guideline guidelineTopContent, @Nullable Guideline guidelineTopImageRow,
      @NonNull AppCompatImageView imagePreview, @NonNull MaterialButton retakeButton,
      @NonNull MaterialTextView reviewText, @NonNull MaterialButton satisfiedButton) {
    this.rootView = rootView;
    this.guidelineBottomContent = guidelineBottomContent;
    this.guidelineBottomImageRow = guidelineBottomImageRow;
    this.guidelineDivider = guidelineDivider;
    this.guidelineEndButtonRetake = guidelineEndButtonRetake;
    this.guidelineEndContent = guidelineEndContent;
    this.guidelineStartButtonSatisfied = guidelineStartButtonSatisfied;
    this.guidelineStartContent = guidelineStartContent;
    this.guidelineTopButtons = guidelineTopButtons;
    this.guidelineTopContent = guidelineTopContent;
    this.guidelineTopImageRow = guidelineTopImageRow;
    this.imagePreview = imagePreview;
    this.retakeButton = retakeButton;
    this.reviewText = reviewText;
    this.satisfiedButton = satisfiedButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewImageBinding bind(@NonNull View rootView) {
    // Required views break out of the block with the ID of the first one missing.
    int id;
    missingId: {
      id = R.id.guidelineBottomContent;
      Guideline guidelineBottomContent = rootView.findViewById(id);
      if (guidelineBottomContent == null) {
        break missingId;
      }

      // Optional lookups between required ones use the ID constant directly, so id keeps the last
      // required ID until the next required lookup overwrites it; the error path therefore never
      // names an optional guideline.
      Guideline guidelineBottomImageRow = rootView.findViewById(R.id.guidelineBottomImageRow);

      Guideline guidelineDivider = rootView.findViewById(R.id.guidelineDivider);

      Guideline guidelineEndButtonRetake = rootView.findViewById(R.id.guidelineEndButtonRetake);

      id = R.id.guidelineEndContent;
      Guideline guidelineEndContent = rootView.findViewById(id);
      if (guidelineEndContent == null) {
        break missingId;
      }

      // Same unchecked pattern: if guidelineStartButtonSatisfied is absent, this stays null and
      // bind carries on.
      Guideline guidelineStartButtonSatisfied =
          rootView.findViewById(R.id.guidelineStartButtonSatisfied);

      id = R.id.guidelineStartContent;
      Guideline guidelineStartContent = rootView.findViewById(id);
      if (guidelineStartContent == null) {
        break missingId;
      }

      Guideline guidelineTopButtons = rootView.findViewById(R.id.guidelineTopButtons);

      id = R.id.guidelineTopContent;
      Guideline guidelineTopContent = rootView.findViewById(id);
      if (guidelineTopContent == null) {
        break missingId;
      }

      Guideline guidelineTopImageRow = rootView.findViewById(R.id.guidelineTopImageRow);

      // After the four required guidelines, the last four required lookups cover the preview, the
      // text and the two buttons.
      id = R.id.imagePreview;
      AppCompatImageView imagePreview = rootView.findViewById(id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.retakeButton;
      MaterialButton retakeButton = rootView.findViewById(id);
      if (retakeButton == null) {
        break missingId;
      }

      id = R.id.reviewText;
      MaterialTextView reviewText = rootView.findViewById(id);
      if (reviewText == null) {
        break missingId;
      }

      id = R.id.satisfiedButton;
      MaterialButton satisfiedButton = rootView.findViewById(id);
      if (satisfiedButton == null) {
        break missingId;
      }

      // Reached only when all eight required views were found; the cast throws ClassCastException
      // for a root that is not a ConstraintLayout.
      return new ReviewImageBinding((ConstraintLayout) rootView, guidelineBottomContent,
          guidelineBottomImageRow, guidelineDivider, guidelineEndButtonRetake, guidelineEndContent,
          guidelineStartButtonSatisfied, guidelineStartContent, guidelineTopButtons,
          guidelineTopContent, guidelineTopImageRow, imagePreview, retakeButton, reviewText,
          satisfiedButton);
    }
    // Example: if guidelineEndContent is absent, the break comes right after its lookup, so id is
    // R.id.guidelineEndContent even though three optional lookups ran just before it, and its full
    // resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
