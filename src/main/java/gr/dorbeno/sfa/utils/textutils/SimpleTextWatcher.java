/*
 * Text watcher that calls onChange with the new text after an edit, but only when the text differs
 * from the text it last reported.
 */
package gr.dorbeno.sfa.utils.textutils;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class SimpleTextWatcher implements TextWatcher {

  private String mLastText;

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    if (s == null) {
      return;
    }

    // The first non-null text is always reported; setting the same text again, for example "abc"
    // after "abc", is not.
    if (mLastText == null || !mLastText.equals(s.toString())) {
      mLastText = s.toString();
      onChange(s.toString());
    }
  }

  protected abstract void onChange(String newValue);
}
