/*
 * Process-wide singleton holding at most one listener. Each callback is forwarded to it, results
 * arriving while none is set are dropped, and setting a new listener replaces the old one.
 */
package com.fentenix.sdk.main;

/**
 * 支付结果中转：WebActivity的结果交给SDK调用方设置的监听.
 */
public class SdkMainPayHub {

    /**
     * SDK调用方接收支付结果，result为WebActivity.WEB_PAY_*
     */
    public interface PayResultListener {
        void onPayResult(int result);
    }

    private static final SdkMainPayHub instance = new SdkMainPayHub();

    private PayResultListener          listener;

    public static SdkMainPayHub getInstance() {
        return instance;
    }

    public void setPayResultListener(PayResultListener listener) {
        this.listener = listener;
    }

    public void onWebPayCallback(int result) {
        if (listener != null) {
            listener.onPayResult(result);
        }
    }
}
