/*
 * Holds typed references to the root LinearLayout and the three TextViews of the
 * invitation_list_item layout, so callers avoid repeated view lookups. Either inflate overload
 * creates the view tree and passes it to bind. bind finds each child by id and constructs the
 * instance only when all three exist. bind can also be called directly on a view inflated
 * elsewhere.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class InvitationListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView invitationRowStatusBadge;

  @NonNull
  public final TextView invitationRowSubtitle;

  @NonNull
  public final TextView invitationRowTitle;

  private InvitationListItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView invitationRowStatusBadge, @NonNull TextView invitationRowSubtitle,
      @NonNull TextView invitationRowTitle) {
    this.rootView = rootView;
    this.invitationRowStatusBadge = invitationRowStatusBadge;
    this.invitationRowSubtitle = invitationRowSubtitle;
    this.invitationRowTitle = invitationRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InvitationListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InvitationListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout params. Attachment, if requested, happens in the
    // next step. A true attachToParent with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.invitation_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InvitationListItemBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being searched, so after a break it names the first missing view in
    // check order. For example, if the badge and subtitle are found but the title is not, the
    // message names invitationRowTitle.
    missingId: {
      id = R.id.invitationRowStatusBadge;
      TextView invitationRowStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (invitationRowStatusBadge == null) {
        break missingId;
      }

      id = R.id.invitationRowSubtitle;
      TextView invitationRowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (invitationRowSubtitle == null) {
        break missingId;
      }

      id = R.id.invitationRowTitle;
      TextView invitationRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (invitationRowTitle == null) {
        break missingId;
      }

      return new InvitationListItemBinding((LinearLayout) rootView, invitationRowStatusBadge,
          invitationRowSubtitle, invitationRowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
