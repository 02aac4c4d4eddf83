/*
 * Connects MainActivity's annotated fields and handlers to its views. The constructor looks up
 * each required view by id and assigns it to the matching field. It also attaches a TextWatcher
 * that forwards afterTextChanged, plus debouncing click listeners that call callPhoneAction and
 * chooseContactAction. unbind reverses all of this using the view references kept here, and it can
 * succeed only once.
 */
package com.zenritia.autorepeatcall.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.zenritia.autorepeatcall.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View phoneNumberView;
  private TextWatcher phoneTextWatcher;
  private View callButtonView;
  private View chooseContactView;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    View view;
    // Fails with the quoted description if the view is missing or has another type.
    target.waitTimePicker = Utils.findRequiredViewAsType(source, R.id.waitTimePicker, "field 'waitTimePicker'", NumberPicker.class);
    target.lblContactName = Utils.findRequiredViewAsType(source, R.id.lblContactName, "field 'lblContactName'", TextView.class);
    target.retryPicker = Utils.findRequiredViewAsType(source, R.id.retryPicker, "field 'retryPicker'", NumberPicker.class);
    view = Utils.findRequiredView(source, R.id.txtPhoneNumber, "field 'txtPhoneNumber' and method 'afterPhoneNumberChangeAction'");
    target.txtPhoneNumber = Utils.castView(view, R.id.txtPhoneNumber, "field 'txtPhoneNumber'", EditText.class);
    phoneNumberView = view;
    // Only afterTextChanged is forwarded; the other two callbacks do nothing.
    phoneTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.afterPhoneNumberChangeAction(p0);
      }
    };
    ((TextView) view).addTextChangedListener(phoneTextWatcher);
    view = Utils.findRequiredView(source, R.id.callPhoneButton, "field 'callPhoneButton' and method 'callPhoneAction'");
    target.callPhoneButton = Utils.castView(view, R.id.callPhoneButton, "field 'callPhoneButton'", Button.class);
    callButtonView = view;
    // Debouncing drops a second click that arrives before the first has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.callPhoneAction();
      }
    });
    target.adView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'adView'", AdView.class);
    view = Utils.findRequiredView(source, R.id.chooseContactButton, "method 'chooseContactAction'");
    chooseContactView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseContactAction();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.waitTimePicker = null;
    target.lblContactName = null;
    target.retryPicker = null;
    target.txtPhoneNumber = null;
    target.callPhoneButton = null;
    target.adView = null;

    ((TextView) phoneNumberView).removeTextChangedListener(phoneTextWatcher);
    phoneTextWatcher = null;
    phoneNumberView = null;
    callButtonView.setOnClickListener(null);
    callButtonView = null;
    chooseContactView.setOnClickListener(null);
    chooseContactView = null;
  }
}
