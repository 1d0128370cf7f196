/*
 * Robolectric tests that start WebActivity through Intent extras, as an SDK caller would. They
 * check page loading, result reporting and the exit paths. Results reach the results list through
 * the SdkMainPayHub listener installed before each test, in the order they arrive. start() builds
 * a fresh activity on each call, and go() simulates page navigation through that activity's
 * WebViewClient. Several tests start more than one activity, and all of those activities report
 * into the same list.
 */
package com.fentenix.sdk.main;

import static com.fentenix.sdk.main.WebActivity.WEB_PAY_CANCLE;
import static com.fentenix.sdk.main.WebActivity.WEB_PAY_ERROR;
import static com.fentenix.sdk.main.WebActivity.WEB_PAY_FAIL;
import static com.fentenix.sdk.main.WebActivity.WEB_PAY_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentenix.interfaces.bean.OrderBean;
import com.fentenix.ui.res.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * GET order used wherever a payment page is needed; its url is the address the activity is
     * expected to load.
     */
    static final String                     PAGE_PAY  = "{\"url\":\"https://pay.example.com/q?id=1\",\"type\":\"GET\"}";

    /**
     * Result codes in arrival order; the looping tests clear it between rounds.
     */
    private final List<Integer>             results   = new ArrayList<>();
    /**
     * Controller of the latest start() call, so lifecycle steps and controller.get() refer to the
     * newest activity.
     */
    private ActivityController<WebActivity> controller;

    @Before
    public void listen() {
        // Replaces the singleton's listener before each test, so no earlier test's list keeps
        // receiving results.
        SdkMainPayHub.getInstance().setPayResultListener(results::add);
    }

    /** 像SDK调用方一样启动：payParam为null时是普通网页 */
    private WebActivity start(String url, String payParam, String payTypeKey, boolean hidden) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra(WebActivity.PARAM_URL, url).putExtra(WebActivity.PARAM_TITLE, "帮助");
        if (payParam != null) {
            OrderBean order = new OrderBean();
            order.setPayParam(payParam);
            order.setPayTypeName("网银");
            order.setPayTypeKey(payTypeKey);
            order.setHidden(hidden);
            intent.putExtra(WebActivity.PARAM_ORDERBEAN, order);
        }
        // setup() runs create, start and resume, so whatever the activity does on launch has
        // already happened when this returns.
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        return controller.get();
    }

    private boolean go(WebActivity activity, String url) {
        // True means the client took over the address, which includes loading an ordinary address
        // itself.
        return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
    }

    private View view(WebActivity activity, String name) {
        return activity.findViewById(ResourceUtil.getId(activity, name));
    }

    private String title(WebActivity activity) {
        return ((TextView) view(activity, "activity_title_bar_middle")).getText().toString();
    }

    @Test
    public void plainPageShowsTitleAndLoadsUrl() {
        WebActivity activity = start("https://example.com/help", null, null, false);
        assertEquals("帮助", title(activity));
        assertEquals("https://example.com/help", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webView.getSettings().getCacheMode());
    }

    @Test
    public void plainPageWithoutUrlShowsToastAndFinishes() {
        // An empty url on a plain page is expected to show the error toast and finish.
        WebActivity activity = start("", null, null, false);
        assertEquals("网络错误！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void postPayPostsParamsEncodedInTheirCharset() throws Exception {
        // The params are expected to be form-encoded, with the space as + and the non-ASCII
        // character percent-encoded in the order's GBK charset, so decoding the body with GBK
        // gives the expected text.
        WebActivity activity = start(null, "{\"url\":\"https://pay.example.com/gw\",\"type\":\"POST\",\"charset\":\"GBK\","
            + "\"params\":{\"a\":\"1\",\"b\":\"x y中\"}}", "", false);
        assertEquals("网银", title(activity));
        // For POST, the target is exposed through the url field and the body through postData.
        assertEquals("https://pay.example.com/gw", activity.url);
        assertEquals("a=1&b=x+y%D6%D0", new String(activity.postData, "GBK"));
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" FenteNixSDK/4.0.0"));
    }

    @Test
    public void getPayLoadsUrl() {
        WebActivity activity = start(null, PAGE_PAY, "", false);
        assertEquals("https://pay.example.com/q?id=1", shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(activity.postData);
    }

    @Test
    public void resultAddressEndsPayPageAndPlainPage() {
        // Each ending of the result address maps to one code; UNKNOWN is expected to count as
        // success.
        String[] endings = { "SUCCESS", "UNKNOWN", "CANCEL", "FAIL" };
        int[] expected = { WEB_PAY_SUCCESS, WEB_PAY_SUCCESS, WEB_PAY_CANCLE, WEB_PAY_FAIL };
        // Run with a pay order and with a plain page, since both are expected to report from the
        // result address.
        for (String payParam : new String[] { PAGE_PAY, null }) {
            WebActivity activity = start("https://example.com/help", payParam, "", false);
            // An ordinary address is loaded by the activity itself and reports nothing.
            assertTrue(go(activity, "https://bank.example.com/step2"));
            assertEquals("https://bank.example.com/step2", shadowOf(activity.webView).getLastLoadedUrl());
            assertTrue(results.isEmpty());
            for (int i = 0; i < endings.length; i++) {
                // A fresh activity for each ending, because every result address finishes the
                // activity that saw it.
                activity = start("https://example.com/help", payParam, "", false);
                assertTrue(go(activity, "http://127.0.0.1/pay/" + endings[i]));
                assertEquals(List.of(expected[i]), results);
                assertTrue(activity.isFinishing());
                results.clear();
            }
        }
    }

    @Test
    public void appPayOpensTheAppAndSucceedsOnReturn() {
        // An order whose url uses an app scheme is expected to open that app for a result instead
        // of loading a page.
        WebActivity activity = start(null, "{\"url\":\"alipays://platformapi/startapp?id=1\"}", "", false);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("alipays://platformapi/startapp?id=1", started.getDataString());
        assertTrue(results.isEmpty());
        // This stands in for a trip to the app and back: the activity pauses and stops, receives
        // RESULT_OK while stopped, then restarts and resumes.
        controller.pause().stop();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertEquals(List.of(WEB_PAY_SUCCESS), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageAppAddressGoesToTheAppOnlyWithPayTypeKeyOrAlipayInstalled() {
        // With an empty payTypeKey and no matching app installed, the app address is left to the
        // WebView and nothing is started.
        assertFalse(go(start(null, PAGE_PAY, "", false), "weixin://pay?id=1"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        assertTrue(go(start(null, PAGE_PAY, "wxpay", false), "weixin://pay?id=1"));
        assertEquals("weixin://pay?id=1", shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // Registering this package with the shadow PackageManager makes it count as installed, so
        // even an empty key now hands the address off.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        assertTrue(go(start(null, PAGE_PAY, "", false), "alipays://pay?id=1"));
        assertEquals("alipays://pay?id=1", shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void hiddenOrderHidesPageAndAppOrderFailsWithoutApp() {
        // A hidden order whose page has handed off to an app is expected to report nothing when
        // the page finishes.
        WebActivity handedOff = start(null, PAGE_PAY, "alipay", true);
        go(handedOff, "alipays://pay?id=1");
        shadowOf(handedOff.webView).getWebViewClient().onPageFinished(handedOff.webView, "https://pay.example.com/q");
        assertTrue(results.isEmpty());

        // A hidden order that never hands off keeps its page invisible, and it reports
        // WEB_PAY_ERROR once the page finishes.
        WebActivity activity = start(null, PAGE_PAY, "", true);
        assertEquals(View.INVISIBLE, view(activity, "fentenix_ui_title_bar").getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://pay.example.com/q");
        assertEquals(List.of(WEB_PAY_ERROR), results);

        results.clear();
        // With activity checking on, starting an intent that nothing resolves throws, so an
        // app-scheme order fails whether hidden or not.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (boolean hidden : new boolean[] { true, false }) {
            start(null, "{\"url\":\"alipays://pay?id=1\"}", "", hidden);
        }
        assertEquals(List.of(WEB_PAY_FAIL, WEB_PAY_FAIL), results);
    }

    @Test
    public void orderWithoutUrlFailsAtOnce() {
        // An order without a url has nothing to load, so failure is reported during launch.
        WebActivity activity = start(null, "{\"type\":\"GET\"}", "", false);
        assertEquals(List.of(WEB_PAY_FAIL), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringWebPayAsksBeforeLeaving() {
        WebActivity activity = start(null, PAGE_PAY, "", false);
        // The left title-bar button is expected to act like back and ask for confirmation on a
        // payment page.
        view(activity, "activity_title_bar_left").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出支付？", shadowOf(dialog).getMessage().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the click handling and dismissal run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // System back raises the same dialog; confirming is expected to cancel with WEB_PAY_CANCLE
        // and finish.
        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of(WEB_PAY_CANCLE), results);
    }

    @Test
    public void backOnPlainPageFinishes() {
        WebActivity activity = start("https://example.com/help", null, null, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A plain page has no payment to cancel, so back finishes without a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingDestroysTheWebView() {
        WebActivity activity = start("https://example.com/help", null, null, false);
        WebView webView = activity.webView;
        // After full teardown, the WebView is expected to be detached from its parent and
        // destroyed.
        controller.pause().stop().destroy();
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
