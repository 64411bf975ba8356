/*
 * Wraps the dialog_shared_list_add_response layout in a typed holder so callers can reach its
 * views through fields instead of id lookups. The inflate overloads turn the layout resource into
 * a view tree, optionally add it to a parent, and pass the root to bind. bind looks up fourteen
 * child views by id in a fixed order. It then either returns a binding whose public final fields
 * point at those views, or throws a NullPointerException naming the first id it could not find.
 * Each binding holds references into one inflated tree only, and instances share no state.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Instances can only come from bind, directly or through inflate, because the constructor is
 * private, so every field is known to be non-null once a binding exists.
 */
public final class DialogSharedListAddResponseBinding implements ViewBinding {
  /**
   * Holds the same view object that was passed to bind; it is returned unchanged by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field is assigned once in the constructor and never reassigned, so it keeps
   * pointing at the view found in this tree even if that view is later detached.
   */
  @NonNull
  public final TextView sharedListResponseCameraButton;

  @NonNull
  public final CheckBox sharedListResponseCheckedBox;

  @NonNull
  public final TextView sharedListResponseMediaStatus;

  @NonNull
  public final TextView sharedListResponsePhotoButton;

  @NonNull
  public final ImageView sharedListResponsePhotoPreview;

  @NonNull
  public final TextView sharedListResponseSubmitButton;

  @NonNull
  public final EditText sharedListResponseTextInput;

  @NonNull
  public final ImageButton sharedListResponseTextVoiceButton;

  @NonNull
  public final EditText sharedListResponseUnitInput;

  @NonNull
  public final EditText sharedListResponseValueInput;

  @NonNull
  public final TextView sharedListResponseValueMinusButton;

  @NonNull
  public final TextView sharedListResponseValuePlusButton;

  @NonNull
  public final TextView sharedListResponseVideoButton;

  @NonNull
  public final Button sharedListResponseXButton;

  /**
   * Receives views that bind has already checked for null, and only stores them.
   */
  private DialogSharedListAddResponseBinding(@NonNull FrameLayout rootView,
      @NonNull TextView sharedListResponseCameraButton,
      @NonNull CheckBox sharedListResponseCheckedBox,
      @NonNull TextView sharedListResponseMediaStatus,
      @NonNull TextView sharedListResponsePhotoButton,
      @NonNull ImageView sharedListResponsePhotoPreview,
      @NonNull TextView sharedListResponseSubmitButton,
      @NonNull EditText sharedListResponseTextInput,
      @NonNull ImageButton sharedListResponseTextVoiceButton,
      @NonNull EditText sharedListResponseUnitInput, @NonNull EditText sharedListResponseValueInput,
      @NonNull TextView sharedListResponseValueMinusButton,
      @NonNull TextView sharedListResponseValuePlusButton,
      @NonNull TextView sharedListResponseVideoButton, @NonNull Button sharedListResponseXButton) {
    this.rootView = rootView;
    this.sharedListResponseCameraButton = sharedListResponseCameraButton;
    this.sharedListResponseCheckedBox = sharedListResponseCheckedBox;
    this.sharedListResponseMediaStatus = sharedListResponseMediaStatus;
    this.sharedListResponsePhotoButton = sharedListResponsePhotoButton;
    this.sharedListResponsePhotoPreview = sharedListResponsePhotoPreview;
    this.sharedListResponseSubmitButton = sharedListResponseSubmitButton;
    this.sharedListResponseTextInput = sharedListResponseTextInput;
    this.sharedListResponseTextVoiceButton = sharedListResponseTextVoiceButton;
    this.sharedListResponseUnitInput = sharedListResponseUnitInput;
    this.sharedListResponseValueInput = sharedListResponseValueInput;
    this.sharedListResponseValueMinusButton = sharedListResponseValueMinusButton;
    this.sharedListResponseValuePlusButton = sharedListResponseValuePlusButton;
    this.sharedListResponseVideoButton = sharedListResponseVideoButton;
    this.sharedListResponseXButton = sharedListResponseXButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the top of the inflated tree, which is what a dialog or parent should host; the
    // child fields all live under it.
    return rootView;
  }

  @NonNull
  public static DialogSharedListAddResponseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSharedListAddResponseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params that suit it, but attachment is
    // forced off here. That way the returned root is the layout's own root rather than the parent,
    // which bind needs.
    View root = inflater.inflate(R.layout.dialog_shared_list_add_response, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSharedListAddResponseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight past the return to the error path
    // below, with id still holding the id that failed.
    missingId: {
      // id is assigned before each lookup, so that after a break it names exactly the view that
      // was not found.
      id = R.id.sharedListResponseCameraButton;
      TextView sharedListResponseCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseCameraButton == null) {
        break missingId;
      }

      id = R.id.sharedListResponseCheckedBox;
      CheckBox sharedListResponseCheckedBox = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseCheckedBox == null) {
        break missingId;
      }

      id = R.id.sharedListResponseMediaStatus;
      TextView sharedListResponseMediaStatus = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseMediaStatus == null) {
        break missingId;
      }

      id = R.id.sharedListResponsePhotoButton;
      TextView sharedListResponsePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponsePhotoButton == null) {
        break missingId;
      }

      id = R.id.sharedListResponsePhotoPreview;
      ImageView sharedListResponsePhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponsePhotoPreview == null) {
        break missingId;
      }

      id = R.id.sharedListResponseSubmitButton;
      TextView sharedListResponseSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseSubmitButton == null) {
        break missingId;
      }

      id = R.id.sharedListResponseTextInput;
      EditText sharedListResponseTextInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseTextInput == null) {
        break missingId;
      }

      id = R.id.sharedListResponseTextVoiceButton;
      ImageButton sharedListResponseTextVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseTextVoiceButton == null) {
        break missingId;
      }

      // Lookups run in this fixed order and stop at the first miss. For example, if only the unit
      // input is absent, the first eight lookups succeed and the error names
      // sharedListResponseUnitInput.
      id = R.id.sharedListResponseUnitInput;
      EditText sharedListResponseUnitInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseUnitInput == null) {
        break missingId;
      }

      id = R.id.sharedListResponseValueInput;
      EditText sharedListResponseValueInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseValueInput == null) {
        break missingId;
      }

      id = R.id.sharedListResponseValueMinusButton;
      TextView sharedListResponseValueMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseValueMinusButton == null) {
        break missingId;
      }

      id = R.id.sharedListResponseValuePlusButton;
      TextView sharedListResponseValuePlusButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseValuePlusButton == null) {
        break missingId;
      }

      id = R.id.sharedListResponseVideoButton;
      TextView sharedListResponseVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseVideoButton == null) {
        break missingId;
      }

      id = R.id.sharedListResponseXButton;
      Button sharedListResponseXButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListResponseXButton == null) {
        break missingId;
      }

      // The cast runs only after all fourteen lookups succeed, so a root that is not a FrameLayout
      // fails with ClassCastException rather than the missing-view error.
      return new DialogSharedListAddResponseBinding((FrameLayout) rootView,
          sharedListResponseCameraButton, sharedListResponseCheckedBox,
          sharedListResponseMediaStatus, sharedListResponsePhotoButton,
          sharedListResponsePhotoPreview, sharedListResponseSubmitButton, sharedListResponseTextInput,
          sharedListResponseTextVoiceButton, sharedListResponseUnitInput,
          sharedListResponseValueInput, sharedListResponseValueMinusButton,
          sharedListResponseValuePlusButton, sharedListResponseVideoButton,
          sharedListResponseXButton);
    }
    // Turns the numeric id into its full resource name, e.g.
    // "com.dravelix.app:id/sharedListResponseXButton", so the message names the view rather than
    // a number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying the resource name, so the
    // binding is never returned half-filled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
