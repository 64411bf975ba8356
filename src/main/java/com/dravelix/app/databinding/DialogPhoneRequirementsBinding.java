/*
 * Exposes the nine child views of the phone requirements dialog layout as public final typed
 * fields, all under a FrameLayout root. They are a number-type Spinner, an acknowledgement
 * CheckBox, four buttons, a LinearLayout container and two text views. Views enter through
 * inflate, which inflates the layout and may add it to a parent, or through bind on a view that
 * already exists. bind resolves the children one at a time in a fixed order and constructs the
 * binding only when all nine are found; otherwise it throws a NullPointerException naming the
 * first missing id.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPhoneRequirementsBinding implements ViewBinding {
  /**
   * Private and returned by getRoot, the single view callers add to a container; the children are
   * reached through the public fields.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Spinner phoneNumberTypeSpinner;

  @NonNull
  public final CheckBox phoneRequirementsAckCheckbox;

  @NonNull
  public final Button phoneRequirementsAiButton;

  @NonNull
  public final Button phoneRequirementsBackButton;

  @NonNull
  public final Button phoneRequirementsCloseButton;

  @NonNull
  public final LinearLayout phoneRequirementsContainer;

  @NonNull
  public final Button phoneRequirementsContinueButton;

  @NonNull
  public final TextView phoneRequirementsPriceText;

  @NonNull
  public final TextView phoneRequirementsTitleText;

  /**
   * Private constructor that only stores references. bind calls it once all nine views have been
   * located, so no field can be null.
   */
  private DialogPhoneRequirementsBinding(@NonNull FrameLayout rootView,
      @NonNull Spinner phoneNumberTypeSpinner, @NonNull CheckBox phoneRequirementsAckCheckbox,
      @NonNull Button phoneRequirementsAiButton, @NonNull Button phoneRequirementsBackButton,
      @NonNull Button phoneRequirementsCloseButton, @NonNull LinearLayout phoneRequirementsContainer,
      @NonNull Button phoneRequirementsContinueButton, @NonNull TextView phoneRequirementsPriceText,
      @NonNull TextView phoneRequirementsTitleText) {
    this.rootView = rootView;
    this.phoneNumberTypeSpinner = phoneNumberTypeSpinner;
    this.phoneRequirementsAckCheckbox = phoneRequirementsAckCheckbox;
    this.phoneRequirementsAiButton = phoneRequirementsAiButton;
    this.phoneRequirementsBackButton = phoneRequirementsBackButton;
    this.phoneRequirementsCloseButton = phoneRequirementsCloseButton;
    this.phoneRequirementsContainer = phoneRequirementsContainer;
    this.phoneRequirementsContinueButton = phoneRequirementsContinueButton;
    this.phoneRequirementsPriceText = phoneRequirementsPriceText;
    this.phoneRequirementsTitleText = phoneRequirementsTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhoneRequirementsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: parent is null and attachToParent is false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhoneRequirementsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach, so it returns the inflated root itself. When attachToParent
    // is true, the root is added by addView instead, and parent must then be non-null or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_phone_requirements, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding right after inflation surfaces a layout without a required id immediately, before
    // any caller touches the fields.
    return bind(root);
  }

  @NonNull
  public static DialogPhoneRequirementsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its resource name.
    int id;
    // The order of the checks decides which id is reported: phoneNumberTypeSpinner is checked
    // first and phoneRequirementsTitleText last. So a layout missing both the CheckBox and the
    // price text reports phoneRequirementsAckCheckbox. id is assigned before every lookup, so the
    // value left after a break is the one that failed.
    missingId: {
      id = R.id.phoneNumberTypeSpinner;
      Spinner phoneNumberTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberTypeSpinner == null) {
        break missingId;
      }

      id = R.id.phoneRequirementsAckCheckbox;
      CheckBox phoneRequirementsAckCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (phoneRequirementsAckCheckbox == null) {
        break missingId;
      }

      id = R.id.phoneRequirementsAiButton;
      Button phoneRequirementsAiButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneRequirementsAiButton == null) {
        break missingId;
      }

      id = R.id.phoneRequirementsBackButton;
      Button phoneRequirementsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneRequirementsBackButton == null) {
        break missingId;
      }

      id = R.id.phoneRequirementsCloseButton;
      Button phoneRequirementsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneRequirementsCloseButton == null) {
        break missingId;
      }

      id = R.id.phoneRequirementsContainer;
      LinearLayout phoneRequirementsContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneRequirementsContainer == null) {
        break missingId;
      }

      id = R.id.phoneRequirementsContinueButton;
      Button phoneRequirementsContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneRequirementsContinueButton == null) {
        break missingId;
      }

      id = R.id.phoneRequirementsPriceText;
      TextView phoneRequirementsPriceText = ViewBindings.findChildViewById(rootView, id);
      if (phoneRequirementsPriceText == null) {
        break missingId;
      }

      id = R.id.phoneRequirementsTitleText;
      TextView phoneRequirementsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (phoneRequirementsTitleText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; otherwise ClassCastException is
      // thrown even though every child was found.
      return new DialogPhoneRequirementsBinding((FrameLayout) rootView, phoneNumberTypeSpinner,
          phoneRequirementsAckCheckbox, phoneRequirementsAiButton, phoneRequirementsBackButton,
          phoneRequirementsCloseButton, phoneRequirementsContainer, phoneRequirementsContinueButton,
          phoneRequirementsPriceText, phoneRequirementsTitleText);
    }
    // Reached only by break; getResourceName converts the numeric id to its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
