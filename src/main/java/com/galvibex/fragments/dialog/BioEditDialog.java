/*
 * Lets the user edit a profile bio in a single text field. configure stores the user and listener,
 * and onCreateDialog fills the field from user.description. The click listener given with
 * alert_dialog_ok writes the edited text back into that user and passes it to the listener.
 * configure must run before the dialog is created, because onCreateDialog reads the stored user.
 */
package com.galvibex.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.c;
import android.support.v7.app.m;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.galvibex.model.twitter.User;
import com.lantator.R;

public class BioEditDialog extends m
{

  private User user;
  private BioChangeListener listener;

  /**
   * Both arguments may be null: a null user shows an empty field and is left unchanged on OK, and
   * a null listener is simply not called.
   */
  public void configure(User user, BioChangeListener listener)
  {
    this.user = user;
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    LayoutInflater factory = LayoutInflater.from(getActivity());
    final View view = factory.inflate(R.layout.simple_text_entry, null);
    EditText edt  = (EditText)view.findViewById(R.id.text_edit);
    edt.setText(user == null || user.description == null ? "" : user.description);
    // Setting the selection to the text length puts the cursor at the end, e.g. position 5 for
    // "Hello".
    edt.setSelection(edt.getText().length());
    return new c.a(getActivity()).c(R.drawable.appicon_ut).a(R.string.dialogtitle_bio).b(view).a(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // ok button clicked
        EditText edt = (EditText)view.findViewById(R.id.text_edit);
        if(BioEditDialog.this.user != null)
          BioEditDialog.this.user.description = edt.getText().toString();
        if(listener != null)
          listener.onBioChanged(edt.getText().toString());
      }
    }).b(R.string.alert_dialog_cancel, null).b();
  }


  @Override
  public void onStart()
  {
    super.onStart();
  }


  public static interface BioChangeListener
  {
    void onBioChanged(String bio);
  }

}
