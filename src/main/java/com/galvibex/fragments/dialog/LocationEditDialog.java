/*
 * Shows the stored user's location in a single text field. When the listener given with
 * alert_dialog_ok runs, it hands the edited text to the LocationChangeListener passed to
 * configure. The User object is only read here, never written.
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

public class LocationEditDialog extends m
{

  private User user;
  private LocationChangeListener listener;

  public void configure(User user, LocationChangeListener listener)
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
    // A missing user or location shows as an empty field, so the listener then receives whatever
    // was typed, possibly an empty string.
    edt.setText(user == null || user.location == null ? "" : user.location);
    // Setting the selection to the text length puts the cursor at the end, e.g. position 5 for
    // "Paris".
    edt.setSelection(edt.getText().length());
    return new c.a(getActivity()).c(R.drawable.appicon_ut).a(R.string.dialogtitle_location).b(view).a(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // ok button clicked
        EditText edt = (EditText)view.findViewById(R.id.text_edit);
        if(listener != null)
          listener.onLocationChanged(edt.getText().toString());
      }
    }).b(R.string.alert_dialog_cancel, null).b();
  }

  public static interface LocationChangeListener
  {
    void onLocationChanged(String location);
  }
}
