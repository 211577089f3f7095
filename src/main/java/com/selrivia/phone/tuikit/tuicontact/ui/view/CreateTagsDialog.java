/*
 * Builds the input popup on the CustomDialog theme in onCreate and fills its edit field with the
 * given name. It wires only the positive button, which passes the trimmed text to listener and
 * then dismisses.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.selrivia.phone.tuicore.component.popupcard.PopupInputCard;
import com.selrivia.phone.tuikit.tuicontact.R;

/**
 * Asks for a new tag's name, starting from name (may be null); its button hands the trimmed name on and closes it.
 */
public class CreateTagsDialog extends Dialog {
    private final String name;
    private final PopupInputCard.OnClickListener listener;

    public CreateTagsDialog(Context context, String name, PopupInputCard.OnClickListener listener) {
        super(context, R.style.CustomDialog);
        this.name = name;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_input_card);
        ((TextView) findViewById(R.id.popup_card_title)).setText(R.string.create_tag);
        EditText edit = findViewById(R.id.popup_card_edit);
        // A null name leaves the field empty.
        edit.setText(name);
        findViewById(R.id.popup_card_positive_btn).setOnClickListener(v -> {
            // Spaces around the text are cut: "  Work " arrives as "Work", and a blank field
            // arrives as "".
            listener.onClick(edit.getText().toString().trim());
            dismiss();
        });
    }
}
