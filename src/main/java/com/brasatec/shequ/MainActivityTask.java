/*
 * Runs one static MainActivity step picked by index, so a single class covers seven postable
 * cases. Indexes 1 and 5 both load the webview, and any index from 6 up calls invokeInitTbs.
 */
package com.brasatec.shequ;

public final class MainActivityTask implements Runnable {
    public final int index;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
    	switch (index) {
			case 0: MainActivity.runEntryFallback(activity); break;
			case 1: MainActivity.invokeLoadWebview(activity); break;
			case 2: MainActivity.showNetErrorDialogOnUi(activity); break;
			case 3: MainActivity.invokeCheckUpdate(activity); break;
			case 4: MainActivity.invokeGetShowImage(activity); break;
			case 5: MainActivity.invokeLoadWebview(activity); break;
			default: MainActivity.invokeInitTbs(activity); break;
		}
    }
}
