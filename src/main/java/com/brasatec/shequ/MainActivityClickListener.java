/*
 * Sends net-error dialog clicks to MainActivity's static handlers: index 0 to retry, any other
 * index to exit, with the dialog and button passed through unchanged.
 */
package com.brasatec.shequ;

import android.content.DialogInterface;

public final class MainActivityClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	switch (index) {
			case 0: MainActivity.onNetErrorRetry(activity, dialog, which); break;
			default: MainActivity.onNetErrorExit(activity, dialog, which); break;
		}
    }
}
