/*
 * Keeps only those characters of each inserted piece of text that appear in the allowed string,
 * checking each one with indexOf.
 */
package com.selrivia.coral.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops every typed or pasted character that is not one of the allowed ones.
 */
public class CharacterInputFilter implements InputFilter {

    private final String allowedChars;

    public CharacterInputFilter(String allowedChars) {
        this.allowedChars = allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (allowedChars.indexOf(source.charAt(i)) >= 0) {
                kept.append(source.charAt(i));
            }
        }
        // Null tells Android to keep the input as typed. For example, with digits allowed, "12a3"
        // returns "123" while "5" returns null.
        return kept.length() == end - start ? null : kept;
    }
}
