/*
 * An edit text that upper-cases input and caps it at six characters. It calls a registered
 * listener with the whole text whenever an edit leaves exactly six. The filters bound what the
 * watcher sees, so the length check is the only completion test.
 */
package org.jalsaro.tulingx.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * A field for a six-character code. The listener gets the code once all six are typed.
 */
public class CodeInputView extends AppCompatEditText {
    private static final int CODE_LENGTH = 6;
    private OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(String content);
    }

    public CodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // AllCaps runs before LengthFilter, so typing "ab12cd" gives "AB12CD", and a pasted
        // nine-character string is cut to its first six.
        setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit that leaves six characters, so deleting one and retyping it
                // reports the code again; with no listener set, a full code is ignored.
                if (s.length() == CODE_LENGTH && listener != null) {
                    listener.onComplete(s.toString());
                }
            }
        });
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }
}
