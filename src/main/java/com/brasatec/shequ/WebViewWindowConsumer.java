/*
 * Applies one fixed WebViewManage operation to each window it is given. Mode 0 pauses the window's
 * timers, mode 1 destroys it, and every other value resumes its timers, so an unexpected mode
 * resumes timers rather than failing.
 */
package com.brasatec.shequ;

import java.util.function.Consumer;

/**
 * 遍历 WebViewWindow 时使用的 Consumer，按 {@code mode} 选择对每个窗口执行的处理。
 */
public final class WebViewWindowConsumer implements Consumer<WebViewManage.WebViewWindow> {

    private final int mode;

    public WebViewWindowConsumer(int mode) {
        this.mode = mode;
    }

    @Override
    public void accept(WebViewManage.WebViewWindow webViewWindow) {
        switch (mode) {
            case 0:
                WebViewManage.pauseWindowTimers(webViewWindow);
                break;
            case 1:
                WebViewManage.destroyWindow(webViewWindow);
                break;
            default:
                WebViewManage.resumeWindowTimers(webViewWindow);
        }
    }

}
