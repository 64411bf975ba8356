/*
 * Binds the payment-result dialog layout, which has a title, a message, a detail text and an OK
 * button, to final fields. Unlike the other bindings in this package, its root is a LinearLayout,
 * and both getRoot and the cast in bind reflect that. Inflation always goes through bind, which
 * verifies the four ids in order before constructing the object.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * The root type here is LinearLayout, so code that expects a FrameLayout root for dialogs cannot
 * use getRoot from this binding.
 */
public final class DialogPaymentResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView paymentResultDetail;

  @NonNull
  public final TextView paymentResultMessage;

  @NonNull
  public final Button paymentResultOk;

  @NonNull
  public final TextView paymentResultTitle;

  private DialogPaymentResultBinding(@NonNull LinearLayout rootView,
      @NonNull TextView paymentResultDetail, @NonNull TextView paymentResultMessage,
      @NonNull Button paymentResultOk, @NonNull TextView paymentResultTitle) {
    this.rootView = rootView;
    this.paymentResultDetail = paymentResultDetail;
    this.paymentResultMessage = paymentResultMessage;
    this.paymentResultOk = paymentResultOk;
    this.paymentResultTitle = paymentResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates unattached so that bind sees the layout root, then adds that root to parent only when
   * asked. Attaching requires parent to be non-null.
   */
  @NonNull
  public static DialogPaymentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_payment_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.paymentResultDetail;
      TextView paymentResultDetail = ViewBindings.findChildViewById(rootView, id);
      if (paymentResultDetail == null) {
        break missingId;
      }

      id = R.id.paymentResultMessage;
      TextView paymentResultMessage = ViewBindings.findChildViewById(rootView, id);
      if (paymentResultMessage == null) {
        break missingId;
      }

      id = R.id.paymentResultOk;
      Button paymentResultOk = ViewBindings.findChildViewById(rootView, id);
      if (paymentResultOk == null) {
        break missingId;
      }

      id = R.id.paymentResultTitle;
      TextView paymentResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentResultTitle == null) {
        break missingId;
      }

      // This cast succeeds only when rootView is a LinearLayout. A FrameLayout root would compile
      // but throw ClassCastException at this point.
      return new DialogPaymentResultBinding((LinearLayout) rootView, paymentResultDetail,
          paymentResultMessage, paymentResultOk, paymentResultTitle);
    }
    // Reached only through a break, so id is the failed lookup. For example, if paymentResultOk is
    // missing, the message ends in ":id/paymentResultOk".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
