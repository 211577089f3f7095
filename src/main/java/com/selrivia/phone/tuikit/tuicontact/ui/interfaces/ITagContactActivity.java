/*
 * Change notice carrying no data, so new state must come from elsewhere.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.interfaces;

public interface ITagContactActivity {
    void onDataSourceChanged();
}
