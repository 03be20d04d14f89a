/*
 * Edits the website of a User. configure supplies the user and a WebsiteChangeListener, and
 * onCreateDialog shows the current website as text. The click listener given with alert_dialog_ok
 * stores the edited text in user.website before reporting it to the listener.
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

public class WebsiteEditDialog extends m
{

  private User user;
  private WebsiteChangeListener listener;

  public void configure(User user, WebsiteChangeListener listener)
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
    // website is shown through toString, so the field holds its text form; a null user or a null
    // website gives an empty field.
    edt.setText(user == null || user.website == null ? "" : user.website.toString());
    edt.setSelection(edt.getText().length());
    return new c.a(getActivity()).c(R.drawable.appicon_ut).a(R.string.dialogtitle_url).b(view).a(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // ok button clicked
        EditText edt = (EditText)view.findViewById(R.id.text_edit);
        // The user is updated before the listener runs, so a listener that reads the same User
        // object already sees the new value.
        if(WebsiteEditDialog.this.user != null)
          WebsiteEditDialog.this.user.website = edt.getText().toString();
        if(listener != null)
          listener.onWebsiteChanged(edt.getText().toString());
      }
    }).b(R.string.alert_dialog_cancel, null).b();
  }

    public interface WebsiteChangeListener
  {
    void onWebsiteChanged(String website);
  }
}
