/*
 * Media controller that stays on screen until dismiss is called, and closes its activity when the
 * back key is pressed.
 */
package com.teldadex.instaveme.video;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

public final class ConstantMediaController extends MediaController {

    private boolean isDismissed;

    public ConstantMediaController(Context context) {
        super(context);
    }

    /**
     * Each hide request is turned into show until dismiss has set the flag, so only dismiss can
     * really hide the controller.
     */
    @Override
    public void hide() {
        if (!this.isDismissed) {
            super.show();
        } else {
            super.hide();
        }
    }

    public void dismiss() {
        isDismissed = true;
        hide();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The controller must be created with an Activity as its context for this cast to
            // hold.
            Activity act = (Activity) getContext();
            act.finish();
        }
        return super.dispatchKeyEvent(event);
    }
}
