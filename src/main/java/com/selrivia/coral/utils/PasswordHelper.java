/*
 * Wires an EditText to a ToggleButton so the toggle shows or hides the password, and limits input
 * to the characters in the digits_password string resource.
 */
package com.selrivia.coral.utils;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.selrivia.coral.R;

public class PasswordHelper {

    /**
     * Both types keep TYPE_CLASS_TEXT; only the variation changes between visible and masked.
     */
    private static final int VISIBLE_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    private static final int INVISIBLE_TYPE = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;

    private PasswordHelper() {
        // No instance
    }

    public static void bindPasswordEye(final EditText passwordText, ToggleButton passwordToggleButton) {
        passwordText.setInputType(INVISIBLE_TYPE);
        // setFilters replaces any filters already on the field, such as a maximum length set in
        // XML.
        passwordText.setFilters(new InputFilter[]{ new CharacterInputFilter(passwordText.getContext().getString(R.string.digits_password)) });
        // Starting unchecked matches the masked type set above.
        passwordToggleButton.setChecked(false);
        passwordToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                passwordText.setInputType(VISIBLE_TYPE);
            } else {
                passwordText.setInputType(INVISIBLE_TYPE);
            }
        });
    }
}
