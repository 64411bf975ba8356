/*
 * Binds the dialog_shared_list_detail layout to ten typed view fields. The inflate overloads
 * create the tree from the layout resource and may add it to a parent. Both then go through bind,
 * which finds each child view by id in a set order. If every lookup succeeds, bind returns a
 * binding rooted at a FrameLayout. On the first lookup that returns null it stops and throws a
 * NullPointerException naming that id's resource. Bindings hold only references into their own
 * tree.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogSharedListDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView sharedListDetailAddItemButton;

  @NonNull
  public final TextView sharedListDetailCloseButton;

  @NonNull
  public final TextView sharedListDetailCreatedAt;

  @NonNull
  public final TextView sharedListDetailDeadline;

  @NonNull
  public final ImageButton sharedListDetailDeleteButton;

  @NonNull
  public final TextView sharedListDetailDescription;

  @NonNull
  public final TextView sharedListDetailEmptyText;

  /**
   * Typed as LinearLayout, so callers can add or remove child views here directly; the layout must
   * declare this id on a LinearLayout or the assignment in bind fails.
   */
  @NonNull
  public final LinearLayout sharedListDetailItemsContainer;

  @NonNull
  public final TextView sharedListDetailTitle;

  @NonNull
  public final Button sharedListDetailXButton;

  private DialogSharedListDetailBinding(@NonNull FrameLayout rootView,
      @NonNull TextView sharedListDetailAddItemButton,
      @NonNull TextView sharedListDetailCloseButton, @NonNull TextView sharedListDetailCreatedAt,
      @NonNull TextView sharedListDetailDeadline, @NonNull ImageButton sharedListDetailDeleteButton,
      @NonNull TextView sharedListDetailDescription, @NonNull TextView sharedListDetailEmptyText,
      @NonNull LinearLayout sharedListDetailItemsContainer, @NonNull TextView sharedListDetailTitle,
      @NonNull Button sharedListDetailXButton) {
    this.rootView = rootView;
    this.sharedListDetailAddItemButton = sharedListDetailAddItemButton;
    this.sharedListDetailCloseButton = sharedListDetailCloseButton;
    this.sharedListDetailCreatedAt = sharedListDetailCreatedAt;
    this.sharedListDetailDeadline = sharedListDetailDeadline;
    this.sharedListDetailDeleteButton = sharedListDetailDeleteButton;
    this.sharedListDetailDescription = sharedListDetailDescription;
    this.sharedListDetailEmptyText = sharedListDetailEmptyText;
    this.sharedListDetailItemsContainer = sharedListDetailItemsContainer;
    this.sharedListDetailTitle = sharedListDetailTitle;
    this.sharedListDetailXButton = sharedListDetailXButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSharedListDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSharedListDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here and is not attached by the inflater.
    // That keeps the returned view equal to the layout root, which bind and getRoot rely on.
    View root = inflater.inflate(R.layout.dialog_shared_list_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSharedListDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives one shared exit for all ten lookups. A break leaves id set to
    // whichever view was just sought and not found.
    missingId: {
      id = R.id.sharedListDetailAddItemButton;
      TextView sharedListDetailAddItemButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailAddItemButton == null) {
        break missingId;
      }

      id = R.id.sharedListDetailCloseButton;
      TextView sharedListDetailCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailCloseButton == null) {
        break missingId;
      }

      id = R.id.sharedListDetailCreatedAt;
      TextView sharedListDetailCreatedAt = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailCreatedAt == null) {
        break missingId;
      }

      id = R.id.sharedListDetailDeadline;
      TextView sharedListDetailDeadline = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailDeadline == null) {
        break missingId;
      }

      id = R.id.sharedListDetailDeleteButton;
      ImageButton sharedListDetailDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailDeleteButton == null) {
        break missingId;
      }

      id = R.id.sharedListDetailDescription;
      TextView sharedListDetailDescription = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailDescription == null) {
        break missingId;
      }

      id = R.id.sharedListDetailEmptyText;
      TextView sharedListDetailEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailEmptyText == null) {
        break missingId;
      }

      id = R.id.sharedListDetailItemsContainer;
      LinearLayout sharedListDetailItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailItemsContainer == null) {
        break missingId;
      }

      id = R.id.sharedListDetailTitle;
      TextView sharedListDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailTitle == null) {
        break missingId;
      }

      // The close button is checked last. If it alone is missing, nine lookups succeed first, and
      // the exception names sharedListDetailXButton only after they have all run.
      id = R.id.sharedListDetailXButton;
      Button sharedListDetailXButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDetailXButton == null) {
        break missingId;
      }

      // Reached only when no lookup returned null. The cast to FrameLayout can still throw if the
      // given root is another view type.
      return new DialogSharedListDetailBinding((FrameLayout) rootView,
          sharedListDetailAddItemButton, sharedListDetailCloseButton, sharedListDetailCreatedAt,
          sharedListDetailDeadline, sharedListDetailDeleteButton, sharedListDetailDescription,
          sharedListDetailEmptyText, sharedListDetailItemsContainer, sharedListDetailTitle,
          sharedListDetailXButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The binding is never built with a null field; a missing view ends bind with this exception
    // instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
