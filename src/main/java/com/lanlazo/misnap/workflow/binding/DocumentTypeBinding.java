/*
 * Binds a LinearLayout root to its four buttons: three document choices and a skip button. bind
 * looks each one up by ID in order and throws a NullPointerException naming the first one it
 * cannot find. Otherwise it builds the binding with all four references non-null.
 */
package com.lanlazo.misnap.workflow.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.lanlazo.misnap.workflow.R;

public final class DocumentTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton driversLicense;

  @NonNull
  public final MaterialButton idCard;

  @NonNull
  public final MaterialButton passport;

  @NonNull
  public final MaterialButton skipButton;

  private DocumentTypeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton driversLicense, @NonNull MaterialButton idCard,
      @NonNull MaterialButton passport, @NonNull MaterialButton skipButton) {
    this.rootView = rootView;
    this.driversLicense = driversLicense;
    this.idCard = idCard;
    this.passport = passport;
    this.skipButton = skipButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocumentTypeBinding bind(@NonNull View rootView) {
    // Required views break out of the block with the ID of the first one missing.
    int id;
    missingId: {
      id = R.id.driversLicense;
      MaterialButton driversLicense = rootView.findViewById(id);
      if (driversLicense == null) {
        break missingId;
      }

      id = R.id.idCard;
      MaterialButton idCard = rootView.findViewById(id);
      if (idCard == null) {
        break missingId;
      }

      id = R.id.passport;
      MaterialButton passport = rootView.findViewById(id);
      if (passport == null) {
        break missingId;
      }

      id = R.id.skipButton;
      MaterialButton skipButton = rootView.findViewById(id);
      if (skipButton == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the cast fails with ClassCastException if
      // the root is not a LinearLayout.
      return new DocumentTypeBinding((LinearLayout) rootView, driversLicense, idCard, passport,
          skipButton);
    }
    // For example, if passport is absent, id still holds R.id.passport and its resource name ends
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
