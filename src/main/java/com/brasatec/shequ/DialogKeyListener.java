/*
 * Passes a dialog key event to one of two MyWebChromeClient handlers: index 0 picks the prompt
 * handler and any other index picks the confirm handler, whose boolean result becomes the dialog's
 * consumed flag.
 */
package com.brasatec.shequ;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final int index;

    public DialogKeyListener(int index) {
        this.index = index;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return index == 0 ? MyWebChromeClient.consumePromptKey(dialog, keyCode, event) :
                MyWebChromeClient.consumeConfirmKey(dialog, keyCode, event);
    }
}
