/*
 * Holds typed references to the dialog_call_history layout: its root LinearLayout, a RecyclerView
 * list and three TextViews for status, title and totals. bind is reached from both inflate methods
 * or called on an existing view. It finds each child under the root and builds the holder only
 * when all four exist. The RecyclerView is only located here; this code gives it no adapter or
 * layout manager.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogCallHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView callHistoryList;

  @NonNull
  public final TextView callHistoryStatusText;

  @NonNull
  public final TextView callHistoryTitle;

  @NonNull
  public final TextView callHistoryTotals;

  private DialogCallHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView callHistoryList, @NonNull TextView callHistoryStatusText,
      @NonNull TextView callHistoryTitle, @NonNull TextView callHistoryTotals) {
    this.rootView = rootView;
    this.callHistoryList = callHistoryList;
    this.callHistoryStatusText = callHistoryStatusText;
    this.callHistoryTitle = callHistoryTitle;
    this.callHistoryTotals = callHistoryTotals;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A detached inflate with no parent, so no parent-derived layout params are applied.
   */
  @NonNull
  public static DialogCallHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCallHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false here, parent only shapes the layout params; attaching happens in the next
    // step and needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_call_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCallHistoryBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so the error can name it.
    int id;
    // Children are checked in the order list, status, title, totals; if the list and the totals
    // are both missing, callHistoryList is the one named in the error.
    missingId: {
      id = R.id.callHistoryList;
      RecyclerView callHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryList == null) {
        break missingId;
      }

      id = R.id.callHistoryStatusText;
      TextView callHistoryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryStatusText == null) {
        break missingId;
      }

      id = R.id.callHistoryTitle;
      TextView callHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryTitle == null) {
        break missingId;
      }

      id = R.id.callHistoryTotals;
      TextView callHistoryTotals = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryTotals == null) {
        break missingId;
      }

      // The LinearLayout cast runs after all four lookups, so a wrong root type gives
      // ClassCastException instead of the missing-view message.
      return new DialogCallHistoryBinding((LinearLayout) rootView, callHistoryList,
          callHistoryStatusText, callHistoryTitle, callHistoryTotals);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
