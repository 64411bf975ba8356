/*
 * Binds the views of the contact group editor dialog layout into one object, with one typed, final
 * field per view. Callers either inflate the layout with one of the two inflate methods or pass an
 * already inflated root to bind. Both paths end in bind, which looks up all fifteen child views by
 * ID and passes them to the private constructor. A binding is built only when every view is found,
 * so each public field is non-null. The root must be a FrameLayout, or the cast in bind fails.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogContactGroupEditorBinding implements ViewBinding {
  /**
   * The root is held privately and is reached only through getRoot, which returns it as a
   * FrameLayout rather than a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout groupEditorCandidateRow;

  @NonNull
  public final Button groupEditorChooseButton;

  @NonNull
  public final Button groupEditorCloseButton;

  @NonNull
  public final ImageView groupEditorCoverPreview;

  @NonNull
  public final ProgressBar groupEditorCoverProgress;

  @NonNull
  public final Button groupEditorDeleteButton;

  @NonNull
  public final Button groupEditorDiscardCandidateButton;

  @NonNull
  public final Button groupEditorGenerateButton;

  @NonNull
  public final Button groupEditorMoveDownButton;

  @NonNull
  public final Button groupEditorMoveUpButton;

  @NonNull
  public final EditText groupEditorNameInput;

  @NonNull
  public final LinearLayout groupEditorPositionRow;

  @NonNull
  public final Button groupEditorSaveButton;

  @NonNull
  public final TextView groupEditorTitle;

  @NonNull
  public final Button groupEditorUseCandidateButton;

  /**
   * Private so that bind is the only way to build an instance; it only stores the references it is
   * given and does no lookups or checks of its own.
   */
  private DialogContactGroupEditorBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout groupEditorCandidateRow, @NonNull Button groupEditorChooseButton,
      @NonNull Button groupEditorCloseButton, @NonNull ImageView groupEditorCoverPreview,
      @NonNull ProgressBar groupEditorCoverProgress, @NonNull Button groupEditorDeleteButton,
      @NonNull Button groupEditorDiscardCandidateButton, @NonNull Button groupEditorGenerateButton,
      @NonNull Button groupEditorMoveDownButton, @NonNull Button groupEditorMoveUpButton,
      @NonNull EditText groupEditorNameInput, @NonNull LinearLayout groupEditorPositionRow,
      @NonNull Button groupEditorSaveButton, @NonNull TextView groupEditorTitle,
      @NonNull Button groupEditorUseCandidateButton) {
    this.rootView = rootView;
    this.groupEditorCandidateRow = groupEditorCandidateRow;
    this.groupEditorChooseButton = groupEditorChooseButton;
    this.groupEditorCloseButton = groupEditorCloseButton;
    this.groupEditorCoverPreview = groupEditorCoverPreview;
    this.groupEditorCoverProgress = groupEditorCoverProgress;
    this.groupEditorDeleteButton = groupEditorDeleteButton;
    this.groupEditorDiscardCandidateButton = groupEditorDiscardCandidateButton;
    this.groupEditorGenerateButton = groupEditorGenerateButton;
    this.groupEditorMoveDownButton = groupEditorMoveDownButton;
    this.groupEditorMoveUpButton = groupEditorMoveUpButton;
    this.groupEditorNameInput = groupEditorNameInput;
    this.groupEditorPositionRow = groupEditorPositionRow;
    this.groupEditorSaveButton = groupEditorSaveButton;
    this.groupEditorTitle = groupEditorTitle;
    this.groupEditorUseCandidateButton = groupEditorUseCandidateButton;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower FrameLayout return type, so callers can use
   * FrameLayout methods without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container and is not
   * attached anywhere; the caller must add or show it.
   */
  @NonNull
  public static DialogContactGroupEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactGroupEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // the parent; a given parent only supplies layout parameters for the root.
    View root = inflater.inflate(R.layout.dialog_contact_group_editor, parent, false);
    // Attaching is done by hand after inflation, so passing attachToParent as true requires a
    // non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths funnel into bind, so freshly inflated and pre-existing roots get the same
    // missing-view checks.
    return bind(root);
  }

  @NonNull
  public static DialogContactGroupEditorBinding bind(@NonNull View rootView) {
    // id holds the ID currently being looked up, so after a break it names the first view that was
    // not found.
    int id;
    // The labeled block gives every failure a single exit: any null lookup breaks out to the throw
    // below, while the path where every view is found returns from inside the block.
    missingId: {
      id = R.id.groupEditorCandidateRow;
      // findChildViewById searches beneath the root and returns null when no view has the ID; its
      // generic result is cast on assignment, so a view of another class under this ID throws
      // ClassCastException instead.
      LinearLayout groupEditorCandidateRow = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorCandidateRow == null) {
        break missingId;
      }

      // Lookups run in a fixed order, so only the first absent view is reported even if several
      // are missing.
      id = R.id.groupEditorChooseButton;
      Button groupEditorChooseButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorChooseButton == null) {
        break missingId;
      }

      id = R.id.groupEditorCloseButton;
      Button groupEditorCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorCloseButton == null) {
        break missingId;
      }

      id = R.id.groupEditorCoverPreview;
      ImageView groupEditorCoverPreview = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorCoverPreview == null) {
        break missingId;
      }

      id = R.id.groupEditorCoverProgress;
      ProgressBar groupEditorCoverProgress = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorCoverProgress == null) {
        break missingId;
      }

      id = R.id.groupEditorDeleteButton;
      Button groupEditorDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorDeleteButton == null) {
        break missingId;
      }

      id = R.id.groupEditorDiscardCandidateButton;
      Button groupEditorDiscardCandidateButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorDiscardCandidateButton == null) {
        break missingId;
      }

      id = R.id.groupEditorGenerateButton;
      Button groupEditorGenerateButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorGenerateButton == null) {
        break missingId;
      }

      id = R.id.groupEditorMoveDownButton;
      Button groupEditorMoveDownButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorMoveDownButton == null) {
        break missingId;
      }

      id = R.id.groupEditorMoveUpButton;
      Button groupEditorMoveUpButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorMoveUpButton == null) {
        break missingId;
      }

      id = R.id.groupEditorNameInput;
      EditText groupEditorNameInput = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorNameInput == null) {
        break missingId;
      }

      id = R.id.groupEditorPositionRow;
      LinearLayout groupEditorPositionRow = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorPositionRow == null) {
        break missingId;
      }

      id = R.id.groupEditorSaveButton;
      Button groupEditorSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorSaveButton == null) {
        break missingId;
      }

      id = R.id.groupEditorTitle;
      TextView groupEditorTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorTitle == null) {
        break missingId;
      }

      id = R.id.groupEditorUseCandidateButton;
      Button groupEditorUseCandidateButton = ViewBindings.findChildViewById(rootView, id);
      if (groupEditorUseCandidateButton == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded; the cast requires the root to be a
      // FrameLayout and otherwise throws ClassCastException.
      return new DialogContactGroupEditorBinding((FrameLayout) rootView,
          groupEditorCandidateRow, groupEditorChooseButton, groupEditorCloseButton,
          groupEditorCoverPreview, groupEditorCoverProgress, groupEditorDeleteButton,
          groupEditorDiscardCandidateButton, groupEditorGenerateButton, groupEditorMoveDownButton,
          groupEditorMoveUpButton, groupEditorNameInput, groupEditorPositionRow,
          groupEditorSaveButton, groupEditorTitle, groupEditorUseCandidateButton);
    }
    // Example: if the candidate row is found but the choose button is not, id still holds
    // R.id.groupEditorChooseButton, and getResourceName turns it into a name of the form
    // package:id/groupEditorChooseButton.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull contract of bind and of every field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
