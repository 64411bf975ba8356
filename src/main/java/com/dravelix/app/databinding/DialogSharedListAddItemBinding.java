/*
 * Binds the dialog_shared_list_add_item layout into one object that holds its FrameLayout root and
 * fifteen child views: four EditTexts, two ImageButtons, one ImageView, one Button and seven
 * TextViews. The inflate overloads create the layout and pass its root to bind. bind checks each
 * id in a fixed order and builds the object only when every view is found, otherwise it throws
 * naming the first absent id. Callers then read the public final fields, which are never null.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class DialogSharedListAddItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText sharedListItemAdditionalInput;

  @NonNull
  public final ImageButton sharedListItemAdditionalVoiceButton;

  /**
   * Typed as TextView even though the name ends in Button, so only TextView methods are available.
   * The layout may declare any TextView subclass here.
   */
  @NonNull
  public final TextView sharedListItemCameraButton;

  @NonNull
  public final TextView sharedListItemMediaStatus;

  @NonNull
  public final TextView sharedListItemPhotoButton;

  @NonNull
  public final ImageView sharedListItemPhotoPreview;

  @NonNull
  public final TextView sharedListItemSubmitButton;

  @NonNull
  public final EditText sharedListItemTextInput;

  @NonNull
  public final ImageButton sharedListItemTextVoiceButton;

  @NonNull
  public final EditText sharedListItemUnitInput;

  @NonNull
  public final EditText sharedListItemValueInput;

  /**
   * The minus and value-plus controls are TextViews too, and the value they sit beside is an
   * EditText, so what they change is whatever text that field holds.
   */
  @NonNull
  public final TextView sharedListItemValueMinusButton;

  @NonNull
  public final TextView sharedListItemValuePlusButton;

  @NonNull
  public final TextView sharedListItemVideoButton;

  /**
   * The only field here typed as Button. A plain TextView under this id passes the null check but
   * fails the assignment cast in bind.
   */
  @NonNull
  public final Button sharedListItemXButton;

  /**
   * The constructor is private, so instances are created only by bind after every argument has
   * passed a null check.
   */
  private DialogSharedListAddItemBinding(@NonNull FrameLayout rootView,
      @NonNull EditText sharedListItemAdditionalInput,
      @NonNull ImageButton sharedListItemAdditionalVoiceButton,
      @NonNull TextView sharedListItemCameraButton, @NonNull TextView sharedListItemMediaStatus,
      @NonNull TextView sharedListItemPhotoButton, @NonNull ImageView sharedListItemPhotoPreview,
      @NonNull TextView sharedListItemSubmitButton, @NonNull EditText sharedListItemTextInput,
      @NonNull ImageButton sharedListItemTextVoiceButton,
      @NonNull EditText sharedListItemUnitInput, @NonNull EditText sharedListItemValueInput,
      @NonNull TextView sharedListItemValueMinusButton,
      @NonNull TextView sharedListItemValuePlusButton,
      @NonNull TextView sharedListItemVideoButton, @NonNull Button sharedListItemXButton) {
    this.rootView = rootView;
    this.sharedListItemAdditionalInput = sharedListItemAdditionalInput;
    this.sharedListItemAdditionalVoiceButton = sharedListItemAdditionalVoiceButton;
    this.sharedListItemCameraButton = sharedListItemCameraButton;
    this.sharedListItemMediaStatus = sharedListItemMediaStatus;
    this.sharedListItemPhotoButton = sharedListItemPhotoButton;
    this.sharedListItemPhotoPreview = sharedListItemPhotoPreview;
    this.sharedListItemSubmitButton = sharedListItemSubmitButton;
    this.sharedListItemTextInput = sharedListItemTextInput;
    this.sharedListItemTextVoiceButton = sharedListItemTextVoiceButton;
    this.sharedListItemUnitInput = sharedListItemUnitInput;
    this.sharedListItemValueInput = sharedListItemValueInput;
    this.sharedListItemValueMinusButton = sharedListItemValueMinusButton;
    this.sharedListItemValuePlusButton = sharedListItemValuePlusButton;
    this.sharedListItemVideoButton = sharedListItemVideoButton;
    this.sharedListItemXButton = sharedListItemXButton;
  }

  /**
   * Returns the FrameLayout passed to bind. It is the view to install as the dialog's content.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSharedListAddItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated detached and its declared layout params are ignored by
    // the inflater.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSharedListAddItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always passes false and adds the view manually afterwards. With true, the inflater
    // would return the parent rather than the inflated root, and bind would search the container.
    // A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_shared_list_add_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so an inflated layout and a directly bound root face the same
    // checks.
    return bind(root);
  }

  @NonNull
  public static DialogSharedListAddItemBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before it searches, so a break leaves id pointing at the view that
    // was not found.
    missingId: {
      id = R.id.sharedListItemAdditionalInput;
      // The generic lookup returns the assigned type. A view that exists under this id but is not
      // an EditText throws ClassCastException, not the missing-id exception.
      EditText sharedListItemAdditionalInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemAdditionalInput == null) {
        break missingId;
      }

      id = R.id.sharedListItemAdditionalVoiceButton;
      ImageButton sharedListItemAdditionalVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemAdditionalVoiceButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemCameraButton;
      TextView sharedListItemCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemCameraButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemMediaStatus;
      TextView sharedListItemMediaStatus = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemMediaStatus == null) {
        break missingId;
      }

      id = R.id.sharedListItemPhotoButton;
      TextView sharedListItemPhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemPhotoButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemPhotoPreview;
      ImageView sharedListItemPhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemPhotoPreview == null) {
        break missingId;
      }

      id = R.id.sharedListItemSubmitButton;
      TextView sharedListItemSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemSubmitButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemTextInput;
      EditText sharedListItemTextInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemTextInput == null) {
        break missingId;
      }

      id = R.id.sharedListItemTextVoiceButton;
      ImageButton sharedListItemTextVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemTextVoiceButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemUnitInput;
      EditText sharedListItemUnitInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemUnitInput == null) {
        break missingId;
      }

      id = R.id.sharedListItemValueInput;
      EditText sharedListItemValueInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemValueInput == null) {
        break missingId;
      }

      id = R.id.sharedListItemValueMinusButton;
      TextView sharedListItemValueMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemValueMinusButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemValuePlusButton;
      TextView sharedListItemValuePlusButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemValuePlusButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemVideoButton;
      TextView sharedListItemVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemVideoButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemXButton;
      Button sharedListItemXButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemXButton == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed. The root must be a FrameLayout, or this
      // cast throws ClassCastException.
      return new DialogSharedListAddItemBinding((FrameLayout) rootView,
          sharedListItemAdditionalInput, sharedListItemAdditionalVoiceButton,
          sharedListItemCameraButton, sharedListItemMediaStatus, sharedListItemPhotoButton,
          sharedListItemPhotoPreview, sharedListItemSubmitButton, sharedListItemTextInput,
          sharedListItemTextVoiceButton, sharedListItemUnitInput, sharedListItemValueInput,
          sharedListItemValueMinusButton, sharedListItemValuePlusButton, sharedListItemVideoButton,
          sharedListItemXButton);
    }
    // For example, if only sharedListItemVideoButton is absent, fourteen lookups succeed, the
    // fourteenth break leaves id at R.id.sharedListItemVideoButton, and the message ends in
    // ":id/sharedListItemVideoButton". If several views are absent, only the earliest in lookup
    // order is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
