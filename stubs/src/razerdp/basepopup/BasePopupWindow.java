// Stand-in for razerdp BasePopup's BasePopupWindow, built on android.widget.PopupWindow.
package razerdp.basepopup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    private final Context context;
    private final PopupWindow popup;
    private int gravity;

    public BasePopupWindow(Context context) {
        this.context = context;
        popup = new PopupWindow(context);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public Context getContext() {
        return context;
    }

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
    }

    public void setContentView(View view) {
        popup.setContentView(view);
    }

    public <T extends View> T findViewById(int id) {
        return popup.getContentView().findViewById(id);
    }

    /** Horizontal alignment against the anchor; the popup always opens below it. */
    public BasePopupWindow setPopupGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * The colour fills only the popup's own window here, while in BasePopup it is the backdrop
     * laid over the rest of the screen.
     */
    public BasePopupWindow setBackground(int color) {
        popup.setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        popup.setOnDismissListener(listener == null ? null : listener::onDismiss);
    }

    public void showPopupWindow(View anchor) {
        popup.showAsDropDown(anchor, 0, 0, gravity);
        Animation show = onCreateShowAnimation();
        if (show != null) popup.getContentView().startAnimation(show);
    }

    public void dismiss() {
        Animation hide = popup.isShowing() ? onCreateDismissAnimation() : null;
        if (hide == null) {
            popup.dismiss();
            return;
        }
        View content = popup.getContentView();
        content.startAnimation(hide);
        content.postDelayed(popup::dismiss, hide.getDuration());
    }

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }
}
