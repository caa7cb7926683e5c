/*
 * Holds typed references to a form whose root is a ScrollView: five text-entry fields, each paired
 * with a TextInputLayout, plus a title, a guideline, and help, skip and submit buttons. Every view
 * is required. The static bind method looks up each one by ID beneath the given root in a fixed
 * order. It stops at the first one it cannot find and throws a NullPointerException naming that
 * resource; otherwise it hands all references to the private constructor. The object only stores
 * these references and reads no text from them.
 */
package com.lanlazo.misnap.workflow.binding;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanlazo.misnap.workflow.R;

public final class DocumentDetailsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; because bind casts to ScrollView, a root of any
   * other type never yields an instance.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Guideline buttonsGuideline;

  /**
   * The five edit fields and their five labels are separate references, so each pair must be
   * present for bind to succeed.
   */
  @NonNull
  public final TextInputEditText dateOfBirth;

  @NonNull
  public final TextInputLayout dateOfBirthLabel;

  @NonNull
  public final TextInputEditText documentCode;

  @NonNull
  public final TextInputLayout documentCodeLabel;

  @NonNull
  public final TextInputEditText documentNumber;

  @NonNull
  public final TextInputLayout documentNumberLabel;

  @NonNull
  public final TextInputEditText expirationDate;

  @NonNull
  public final TextInputLayout expirationDateLabel;

  @NonNull
  public final TextInputEditText issuingCountry;

  @NonNull
  public final TextInputLayout issuingCountryLabel;

  @NonNull
  public final MaterialButton needHelpButton;

  @NonNull
  public final MaterialButton skipButton;

  @NonNull
  public final MaterialButton submitButton;

  @NonNull
  public final TextView title;

  /**
   * All sixteen arguments must be non-null, which bind guarantees by checking each lookup before
   * calling this constructor.
   */
  private DocumentDetailsBinding(@NonNull ScrollView rootView, @NonNull Guideline buttonsGuideline,
      @NonNull TextInputEditText dateOfBirth, @NonNull TextInputLayout dateOfBirthLabel,
      @NonNull TextInputEditText documentCode, @NonNull TextInputLayout documentCodeLabel,
      @NonNull TextInputEditText documentNumber, @NonNull TextInputLayout documentNumberLabel,
      @NonNull TextInputEditText expirationDate, @NonNull TextInputLayout expirationDateLabel,
      @NonNull TextInputEditText issuingCountry, @NonNull TextInputLayout issuingCountryLabel,
      @NonNull MaterialButton needHelpButton, @NonNull MaterialButton skipButton,
      @NonNull MaterialButton submitButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonsGuideline = buttonsGuideline;
    this.dateOfBirth = dateOfBirth;
    this.dateOfBirthLabel = dateOfBirthLabel;
    this.documentCode = documentCode;
    this.documentCodeLabel = documentCodeLabel;
    this.documentNumber = documentNumber;
    this.documentNumberLabel = documentNumberLabel;
    this.expirationDate = expirationDate;
    this.expirationDateLabel = expirationDateLabel;
    this.issuingCountry = issuingCountry;
    this.issuingCountryLabel = issuingCountryLabel;
    this.needHelpButton = needHelpButton;
    this.skipButton = skipButton;
    this.submitButton = submitButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Expects the root of the inflated tree; findViewById also matches the root itself and searches
   * all its descendants, so nested views are found at any depth.
   */
  @NonNull
  public static DocumentDetailsBinding bind(@NonNull View rootView) {
    // Required views break out of the block with the ID of the first one missing.
    int id;
    missingId: {
      // id is reassigned before each lookup so that, whichever check fails, it names the view just
      // searched for.
      id = R.id.buttonsGuideline;
      Guideline buttonsGuideline = rootView.findViewById(id);
      if (buttonsGuideline == null) {
        break missingId;
      }

      id = R.id.dateOfBirth;
      TextInputEditText dateOfBirth = rootView.findViewById(id);
      if (dateOfBirth == null) {
        break missingId;
      }

      id = R.id.dateOfBirthLabel;
      TextInputLayout dateOfBirthLabel = rootView.findViewById(id);
      if (dateOfBirthLabel == null) {
        break missingId;
      }

      id = R.id.documentCode;
      TextInputEditText documentCode = rootView.findViewById(id);
      if (documentCode == null) {
        break missingId;
      }

      id = R.id.documentCodeLabel;
      TextInputLayout documentCodeLabel = rootView.findViewById(id);
      if (documentCodeLabel == null) {
        break missingId;
      }

      id = R.id.documentNumber;
      TextInputEditText documentNumber = rootView.findViewById(id);
      if (documentNumber == null) {
        break missingId;
      }

      id = R.id.documentNumberLabel;
      TextInputLayout documentNumberLabel = rootView.findViewById(id);
      if (documentNumberLabel == null) {
        break missingId;
      }

      id = R.id.expirationDate;
      TextInputEditText expirationDate = rootView.findViewById(id);
      if (expirationDate == null) {
        break missingId;
      }

      id = R.id.expirationDateLabel;
      TextInputLayout expirationDateLabel = rootView.findViewById(id);
      if (expirationDateLabel == null) {
        break missingId;
      }

      id = R.id.issuingCountry;
      TextInputEditText issuingCountry = rootView.findViewById(id);
      if (issuingCountry == null) {
        break missingId;
      }

      id = R.id.issuingCountryLabel;
      TextInputLayout issuingCountryLabel = rootView.findViewById(id);
      if (issuingCountryLabel == null) {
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

      // This is the last required lookup; if only title is missing, the fourteen earlier checks
      // pass and the error names title's resource.
      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast to ScrollView happens only after all fifteen views were found, so a wrong root
      // type surfaces as ClassCastException, not as the missing-view error.
      return new DocumentDetailsBinding((ScrollView) rootView, buttonsGuideline, dateOfBirth,
          dateOfBirthLabel, documentCode, documentCodeLabel, documentNumber, documentNumberLabel,
          expirationDate, expirationDateLabel, issuingCountry, issuingCountryLabel, needHelpButton,
          skipButton, submitButton, title);
    }
    // getResourceName returns the full package:type/entry name, which is appended to the fixed
    // message before the exception is thrown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
