/*
 * Sends a dialog click to one of three static handlers, casting target to the type each one takes:
 * JsPromptResult for 0, UpdateCallback for 1, and Core for any other index.
 */
package com.brasatec.shequ;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import com.brasatec.shequ.jsObject.Core;

public final class PromptClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final Object target;

    public PromptClickListener(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	switch (index) {
			case 0:
				MyWebChromeClient.cancelJsPromptClick((JsPromptResult)this.target, dialog, which);
				break;
			case 1:
				UpdateManager.onUpdateSkipped((UpdateCallback)this.target, dialog, which);
				break;
			default:
				Core.runDialogDismiss((Core)target, dialog, which);
		}
    }
}
