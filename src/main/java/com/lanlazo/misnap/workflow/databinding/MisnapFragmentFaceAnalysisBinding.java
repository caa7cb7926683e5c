/*
 * Wraps the inflated face analysis layout and holds direct references to its camera, recording
 * icon and torch views. The constructor is private, so bind is the only way to build one. It looks
 * up each view by id in a fixed order, stops at the first one not found, and on success casts the
 * root to FrameLayout.
 */
package com.lanlazo.misnap.workflow.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.lanlazo.misnap.workflow.R;
import com.lanlazo.misnap.workflow.view.CameraView;
import com.lanlazo.misnap.workflow.view.RecordingIconView;
import com.lanlazo.misnap.workflow.view.TorchView;

/**
 * Binds the face analysis layout; every view is required.
 */
public final class MisnapFragmentFaceAnalysisBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CameraView cameraView;

  @NonNull
  public final RecordingIconView recordingIcon;

  @NonNull
  public final TorchView torchView;

  private MisnapFragmentFaceAnalysisBinding(@NonNull FrameLayout rootView,
      @NonNull CameraView cameraView, @NonNull RecordingIconView recordingIcon,
      @NonNull TorchView torchView) {
    this.rootView = rootView;
    this.cameraView = cameraView;
    this.recordingIcon = recordingIcon;
    this.torchView = torchView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Throws NullPointerException naming the first required view not found.
   */
  @NonNull
  public static MisnapFragmentFaceAnalysisBinding bind(@NonNull View rootView) {
    int id;
    // Any break leaves this labelled block and skips the return. id then still holds the id of the
    // lookup that returned null.
    missingId: {
      id = R.id.cameraView;
      CameraView cameraView = rootView.findViewById(id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.recordingIcon;
      RecordingIconView recordingIcon = rootView.findViewById(id);
      if (recordingIcon == null) {
        break missingId;
      }

      id = R.id.torchView;
      TorchView torchView = rootView.findViewById(id);
      if (torchView == null) {
        break missingId;
      }

      // The root is cast here, so a layout whose root is not a FrameLayout fails with
      // ClassCastException.
      return new MisnapFragmentFaceAnalysisBinding((FrameLayout) rootView, cameraView,
          recordingIcon, torchView);
    }
    // The id is turned into its resource name, so the exception names the missing view, for
    // example recordingIcon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
