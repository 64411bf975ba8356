/*
 * Maps the dialog_shared_list_item_detail layout onto eight typed view fields. inflate creates the
 * view tree, adds it to a parent only when asked, and passes the root to bind. bind fetches each
 * child by id in a fixed sequence and builds the binding only if every view is present. Otherwise
 * it throws a NullPointerException with the resource name of the first absent id. getRoot returns
 * the FrameLayout that bind was given.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogSharedListItemDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView sharedListItemDetailAddResponseButton;

  @NonNull
  public final TextView sharedListItemDetailLine;

  @NonNull
  public final TextView sharedListItemDetailMeta;

  @NonNull
  public final ImageView sharedListItemDetailPhoto;

  @NonNull
  public final LinearLayout sharedListItemDetailResponsesContainer;

  @NonNull
  public final TextView sharedListItemDetailResponsesHeader;

  @NonNull
  public final TextView sharedListItemDetailVideoLink;

  @NonNull
  public final Button sharedListItemDetailXButton;

  /**
   * Private, so bind is the only path to an instance; it just copies the already-checked views
   * into final fields.
   */
  private DialogSharedListItemDetailBinding(@NonNull FrameLayout rootView,
      @NonNull TextView sharedListItemDetailAddResponseButton,
      @NonNull TextView sharedListItemDetailLine, @NonNull TextView sharedListItemDetailMeta,
      @NonNull ImageView sharedListItemDetailPhoto,
      @NonNull LinearLayout sharedListItemDetailResponsesContainer,
      @NonNull TextView sharedListItemDetailResponsesHeader,
      @NonNull TextView sharedListItemDetailVideoLink, @NonNull Button sharedListItemDetailXButton) {
    this.rootView = rootView;
    this.sharedListItemDetailAddResponseButton = sharedListItemDetailAddResponseButton;
    this.sharedListItemDetailLine = sharedListItemDetailLine;
    this.sharedListItemDetailMeta = sharedListItemDetailMeta;
    this.sharedListItemDetailPhoto = sharedListItemDetailPhoto;
    this.sharedListItemDetailResponsesContainer = sharedListItemDetailResponsesContainer;
    this.sharedListItemDetailResponsesHeader = sharedListItemDetailResponsesHeader;
    this.sharedListItemDetailVideoLink = sharedListItemDetailVideoLink;
    this.sharedListItemDetailXButton = sharedListItemDetailXButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSharedListItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSharedListItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false gives the root layout params that fit the parent
    // while still returning the layout's own root. attachToParent true then needs a non-null
    // parent for the addView call.
    View root = inflater.inflate(R.layout.dialog_shared_list_item_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSharedListItemDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup below either falls through to the next or breaks out of this block. On a break,
    // id keeps the value for the view that failed.
    missingId: {
      id = R.id.sharedListItemDetailAddResponseButton;
      TextView sharedListItemDetailAddResponseButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemDetailAddResponseButton == null) {
        break missingId;
      }

      id = R.id.sharedListItemDetailLine;
      TextView sharedListItemDetailLine = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemDetailLine == null) {
        break missingId;
      }

      id = R.id.sharedListItemDetailMeta;
      TextView sharedListItemDetailMeta = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemDetailMeta == null) {
        break missingId;
      }

      id = R.id.sharedListItemDetailPhoto;
      ImageView sharedListItemDetailPhoto = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemDetailPhoto == null) {
        break missingId;
      }

      // The responses container is typed as LinearLayout, so the layout must declare this id on
      // that class. A different view class would fail on this assignment with ClassCastException
      // rather than be reported as missing.
      id = R.id.sharedListItemDetailResponsesContainer;
      LinearLayout sharedListItemDetailResponsesContainer = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemDetailResponsesContainer == null) {
        break missingId;
      }

      id = R.id.sharedListItemDetailResponsesHeader;
      TextView sharedListItemDetailResponsesHeader = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemDetailResponsesHeader == null) {
        break missingId;
      }

      id = R.id.sharedListItemDetailVideoLink;
      TextView sharedListItemDetailVideoLink = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemDetailVideoLink == null) {
        break missingId;
      }

      id = R.id.sharedListItemDetailXButton;
      Button sharedListItemDetailXButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListItemDetailXButton == null) {
        break missingId;
      }

      // Runs only after all eight lookups return non-null; the FrameLayout cast on rootView can
      // still fail if the root has another type.
      return new DialogSharedListItemDetailBinding((FrameLayout) rootView,
          sharedListItemDetailAddResponseButton, sharedListItemDetailLine, sharedListItemDetailMeta,
          sharedListItemDetailPhoto, sharedListItemDetailResponsesContainer,
          sharedListItemDetailResponsesHeader, sharedListItemDetailVideoLink,
          sharedListItemDetailXButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Turns the first missing id into a NullPointerException whose message names the resource, so
    // callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
