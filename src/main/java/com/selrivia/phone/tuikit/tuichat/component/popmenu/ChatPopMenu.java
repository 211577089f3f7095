/*
 * Wraps a PopupWindow whose content is rebuilt from the current action list on every show. The
 * window is dismissed before an action's listener runs, and it is placed by screen position rather
 * than beside the anchor.
 */
package com.selrivia.phone.tuikit.tuichat.component.popmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu a long press on a message shows: one icon and name per action in a row; a tap runs the action and closes it.
 */
public class ChatPopMenu {

    private final Context context;
    private final PopupWindow popupWindow;
    private List<ChatPopMenuAction> actions = new ArrayList<>();

    public ChatPopMenu(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        // With a background set and outside touches allowed, a touch outside the window closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xFF4C4C4C));
        popupWindow.setOutsideTouchable(true);
    }

    /** This menu has no row of emoji faces; a press shows the actions alone. */
    public void setShowFaces(boolean showFaces) {
    }

    public void setChatPopMenuActionList(List<ChatPopMenuAction> actions) {
        this.actions = actions;
    }

    /** Shows the menu above anchor, its top at y on the screen. */
    public void show(View anchor, int y) {
        // 12 dp in pixels: at density 2.0 the padding is 24 px.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        // Actions set after a show apply on the next show; an empty list shows an empty window.
        for (ChatPopMenuAction action : actions) {
            TextView item = new TextView(context);
            item.setText(action.getActionName());
            item.setTextColor(0xFFFFFFFF);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            // An icon of 0 sets no drawable above the name.
            item.setCompoundDrawablesWithIntrinsicBounds(0, action.getActionIcon(), 0, 0);
            item.setOnClickListener(v -> {
                hide();
                // Each action needs its click listener set before the menu is shown.
                action.actionClickListener.onClick();
            });
            row.addView(item);
        }
        popupWindow.setContentView(row);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // The anchor only supplies the window token; the menu sits at the top centre of the
        // screen, moved down by y pixels.
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
    }

    public void hide() {
        popupWindow.dismiss();
    }

    /**
     * One menu entry: its name, the drawable resource id of its icon, and what a tap does.
     */
    public static class ChatPopMenuAction {

        private String actionName;
        private int actionIcon;
        private OnClickListener actionClickListener;

        public String getActionName() {
            return actionName;
        }

        public void setActionName(String actionName) {
            this.actionName = actionName;
        }

        public int getActionIcon() {
            return actionIcon;
        }

        public void setActionIcon(int actionIcon) {
            this.actionIcon = actionIcon;
        }

        public void setActionClickListener(OnClickListener actionClickListener) {
            this.actionClickListener = actionClickListener;
        }

        public interface OnClickListener {
            void onClick();
        }
    }
}
