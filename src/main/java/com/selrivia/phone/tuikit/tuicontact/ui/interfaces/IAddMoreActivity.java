/*
 * Declares two calls: look up a string by integer id, and finish.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.interfaces;

public interface IAddMoreActivity {
    String getString(int id);
    void finish();
}
