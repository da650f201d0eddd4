package com.brasatec.shequ;

/**
 * 浮动按钮触摸监听器持有的回调接口。
 */
public interface TouchCallback {
}
