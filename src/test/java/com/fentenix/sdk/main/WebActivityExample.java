/*
 * Runs WebActivity under Robolectric from system properties and prints what a caller would
 * observe. An order extra is added only when payParam is set; otherwise a plain page opens. The
 * pay hub listener is set before launch. An optional go address is passed to the page's
 * WebViewClient as if the page had navigated there. The run then prints the title, title bar
 * visibility, posted or loaded content, any started intent, the latest toast and the finishing
 * state.
 */
package com.fentenix.sdk.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fentenix.interfaces.bean.OrderBean;
import com.fentenix.ui.res.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 示例：像SDK调用方一样启动WebActivity，打印看到的和得到的结果.
 * <br/>
 * mvn -q test -Dtest=WebActivityExample -Durl=... -Dtitle=... 或 -DpayParam=... -DpayTypeName=... -DpayTypeKey=... -Dhidden=true -Dgo=...
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityExample {

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra(WebActivity.PARAM_URL, System.getProperty("url"));
        intent.putExtra(WebActivity.PARAM_TITLE, System.getProperty("title"));
        if (System.getProperty("payParam") != null) {
            OrderBean order = new OrderBean();
            order.setPayParam(System.getProperty("payParam"));
            order.setPayTypeName(System.getProperty("payTypeName"));
            order.setPayTypeKey(System.getProperty("payTypeKey"));
            // Boolean.getBoolean reads the system property named hidden and is true only when its
            // text is true, ignoring case.
            order.setHidden(Boolean.getBoolean("hidden"));
            intent.putExtra(WebActivity.PARAM_ORDERBEAN, order);
        }
        // Set before buildActivity because the activity can report a result during setup, for
        // example when an order has no url.
        SdkMainPayHub.getInstance().setPayResultListener(result -> System.out.println("result: " + result));
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        String go = System.getProperty("go");
        if (go != null) {
            shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, go);
        }
        TextView title = activity.findViewById(ResourceUtil.getId(activity, "activity_title_bar_middle"));
        View titleBar = activity.findViewById(ResourceUtil.getId(activity, "fentenix_ui_title_bar"));
        System.out.println("title: " + title.getText() + ", title bar shown: " + (titleBar.getVisibility() == View.VISIBLE));
        // Non-null postData means the page was posted to the order's address rather than loaded by
        // address.
        if (activity.postData != null) {
            System.out.println("posted to " + activity.url + ": " + new String(activity.postData, activity.charset));
        }
        else {
            System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started " + started.getAction() + ": " + started.getData());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("finished: " + activity.isFinishing());
    }
}
