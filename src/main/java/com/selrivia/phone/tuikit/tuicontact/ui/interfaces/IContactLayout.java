/*
 * Extends the shared layout contract with a getter for the contact list view.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.interfaces;

import com.selrivia.phone.tuicore.component.interfaces.ILayout;
import com.selrivia.phone.tuikit.tuicontact.ui.view.ContactListView;

public interface IContactLayout extends ILayout {
    ContactListView getContactListView();
}
