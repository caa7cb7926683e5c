/*
 * Binds a ConstraintLayout root to a screen built around a LinearProgressIndicator: status and
 * instruction texts, an image view, help, skip and try-again buttons, and six guidelines. All six
 * guidelines are optional. bind stores whatever findViewById returns for them, null included, and
 * checks only the seven other views. The first absent one of those seven ends bind with a
 * NullPointerException naming its resource; otherwise all references go to the private
 * constructor.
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
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.lanlazo.misnap.workflow.R;

public final class ReadingProgressBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All six guideline fields can be null after bind, since none of their lookups is checked;
   * callers must test each one before use.
   */
  @Nullable
  public final Guideline guidelineBottomContent;

  @Nullable
  public final Guideline guidelineButtonsDivider;

  @Nullable
  public final Guideline guidelineEndContent;

  @Nullable
  public final Guideline guidelineStartContent;

  @Nullable
  public final Guideline guidelineTopButton;

  @Nullable
  public final Guideline guidelineTopContent;

  /**
   * From here down, every field is non-null, as guaranteed by the checks in bind.
   */
  @NonNull
  public final MaterialButton needHelp;

  @NonNull
  public final LinearProgressIndicator readProgress;

  @NonNull
  public final MaterialTextView readingStatus;

  @NonNull
  public final AppCompatImageView scanAnimation;

  @NonNull
  public final MaterialTextView scanInstructions;

  @NonNull
  public final MaterialButton skip;

  @NonNull
  public final MaterialButton tryAgain;

  /**
   * Takes the root plus thirteen views, of which only the six guidelines may be null.
   */
  private ReadingProgressBinding(@NonNull ConstraintLayout rootView,
      @Nullable Guideline guidelineBottomContent, @Nullable Guideline guidelineButtonsDivider,
      @Nullable Guideline guidelineEndContent, @Nullable Guideline guidelineStartContent,
      @Nullable Guideline guidelineTopButton, @Nullable Guideline guidelineTopContent,
      @NonNull MaterialButton needHelp, @NonNull LinearProgressIndicator readProgress,
      @NonNull MaterialTextView readingStatus, @NonNull AppCompatImageView scanAnimation,
      @NonNull MaterialTextView scanInstructions, @NonNull MaterialButton skip,
      @NonNull MaterialButton tryAgain) {
    this.rootView = rootView;
    this.guidelineBottomContent = guidelineBottomContent;
    this.guidelineButtonsDivider = guidelineButtonsDivider;
    this.guidelineEndContent = guidelineEndContent;
    this.guidelineStartContent = guidelineStartContent;
    this.guidelineTopButton = guidelineTopButton;
    this.guidelineTopContent = guidelineTopContent;
    this.needHelp = needHelp;
    this.readProgress = readProgress;
    this.readingStatus = readingStatus;
    this.scanAnimation = scanAnimation;
    this.scanInstructions = scanInstructions;
    this.skip = skip;
    this.tryAgain = tryAgain;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadingProgressBinding bind(@NonNull View rootView) {
    // Required views break out of the block with the ID of the first one missing.
    int id;
    missingId: {
      // The six optional lookups come first and never touch id or break, so bind proceeds even if
      // none of these guidelines exists.
      Guideline guidelineBottomContent = rootView.findViewById(R.id.guidelineBottomContent);

      Guideline guidelineButtonsDivider = rootView.findViewById(R.id.guidelineButtonsDivider);

      Guideline guidelineEndContent = rootView.findViewById(R.id.guidelineEndContent);

      Guideline guidelineStartContent = rootView.findViewById(R.id.guidelineStartContent);

      Guideline guidelineTopButton = rootView.findViewById(R.id.guidelineTopButton);

      Guideline guidelineTopContent = rootView.findViewById(R.id.guidelineTopContent);

      // id is first assigned here, and every break below follows an assignment, so it always holds
      // a value when the error path reads it.
      id = R.id.needHelp;
      MaterialButton needHelp = rootView.findViewById(id);
      if (needHelp == null) {
        break missingId;
      }

      id = R.id.readProgress;
      LinearProgressIndicator readProgress = rootView.findViewById(id);
      if (readProgress == null) {
        break missingId;
      }

      id = R.id.readingStatus;
      MaterialTextView readingStatus = rootView.findViewById(id);
      if (readingStatus == null) {
        break missingId;
      }

      id = R.id.scanAnimation;
      AppCompatImageView scanAnimation = rootView.findViewById(id);
      if (scanAnimation == null) {
        break missingId;
      }

      id = R.id.scanInstructions;
      MaterialTextView scanInstructions = rootView.findViewById(id);
      if (scanInstructions == null) {
        break missingId;
      }

      id = R.id.skip;
      MaterialButton skip = rootView.findViewById(id);
      if (skip == null) {
        break missingId;
      }

      id = R.id.tryAgain;
      MaterialButton tryAgain = rootView.findViewById(id);
      if (tryAgain == null) {
        break missingId;
      }

      // The cast runs only after the seven required views were found; a root that is not a
      // ConstraintLayout fails with ClassCastException.
      return new ReadingProgressBinding((ConstraintLayout) rootView, guidelineBottomContent,
          guidelineButtonsDivider, guidelineEndContent, guidelineStartContent, guidelineTopButton,
          guidelineTopContent, needHelp, readProgress, readingStatus, scanAnimation,
          scanInstructions, skip, tryAgain);
    }
    // If, for instance, readProgress is missing while needHelp exists, id is R.id.readProgress and
    // the message carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
