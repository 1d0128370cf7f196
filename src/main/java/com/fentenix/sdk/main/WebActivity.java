/*
 * Shows a payment or plain web page and reports the payment outcome to the SdkMainPayHub
 * singleton. onCreate reads a URL, a title and an optional OrderBean from the intent. Without an
 * order or pay param it shows the URL as a plain page. Otherwise parseOrderParams fills url,
 * requestType, charset and postData from the pay param's JSON, and showWebPage (POST or GET) or
 * openPayApp uses them. Both WebView clients turn navigation into results: a loopback URL's ending
 * picks a code, other http links load in place, and other schemes go to an external app. Every
 * outcome ends in callback, which reports and finishes; a return from the external app is reported
 * as success in onPostResume.
 */
package com.fentenix.sdk.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentenix.log.SdkLogger;
import com.fentenix.interfaces.activity.BaseActivity;
import com.fentenix.interfaces.bean.OrderBean;
import com.fentenix.ui.res.ResourceUtil;
import com.fentenix.ui.widget.IpayCommonDialog;
import com.fentenix.utils.PackageUtil;
import com.fentenix.utils.StringUtil;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * 用于第三方支付的网页activity.
 * <br/>
 * 有流程：<br/>
 * 1. POST请求方式将参数以POST方式提交到第三方页面.<br/>
 * 2. GET请求方式提取url直接请求第三方页面。
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

    // 调起第三方支付宝的客户端支付回调
    public static final int  WEB_PAY_SUCCESS   = 0;
    public static final int  WEB_PAY_FAIL      = 1;
    public static final int  WEB_PAY_CANCLE    = 2;
    public static final int  WEB_PAY_ERROR     = 3;

    /**
     * Intent extra keys read in onCreate: the URL and title as strings, and the order as a
     * Serializable OrderBean.
     */
    public final static String PARAM_URL       = "PARAM_URL";
    public final static String PARAM_TITLE     = "PARAM_TITLE";
    public final static String PARAM_ORDERBEAN = "PARAM_ORDERBEAN";

    private String           title;
    /**
     * Empty unless the order supplies a value; any non-empty value makes tryLaunchExternal open
     * non-http links without checking the installed package.
     */
    private String           payTypeKey        = "";

    /**
     * Passed to startActivityForResult in openPayApp; onActivityResult sets returnedFromPay
     * whatever code comes back.
     */
    private final int        requestCode       = 987123;

    /**
     * Set by onCreate and parseOrderParams; showWebPage reads requestType and postData, so parsing
     * has to run before it.
     */
    String                   url               = "";
    String                   requestType       = "";
    String                   charset           = "";
    byte[]                   postData;

    WebView                  webView;
    OrderBean                orderBean;

    /**
     * Nothing here sets this to false, so each return from the external app is reported as success
     * in onPostResume.
     */
    private boolean          queryOnResume     = true;
    private boolean          returnedFromPay   = false;

    static final String      logTag            = WebActivity.class.getSimpleName();

    /**
     * Expects a JSON object with url, type, charset and, for POST, a params object. optString
     * yields "" for missing keys, so a pay param without url leaves url empty and onCreate reports
     * failure. A JSON parse error is only logged, and url keeps the intent extra's value.
     */
    private void parseOrderParams(String payParam) {
        try {
            JSONObject pay = new JSONObject(payParam);
            url = pay.optString("url");
            requestType = pay.optString("type");
            charset = pay.optString("charset");
            if ("POST".equals(requestType)) {
                JSONObject jsonObjParams = pay.optJSONObject("params");
                // Only an exact "POST" type builds a body; any other type loads by GET and leaves
                // postData unset.
                postData = encodePostBody(jsonObjParams, charset);
            }
        }
        catch (Exception e) {
            SdkLogger.debug(logTag, e.toString());
        }
    }

    /**
     * json --- > byte[] for post request
     * 
     * @param params
     * @param encoding
     * @return
     */
    private byte[] encodePostBody(JSONObject params, String encoding) {
        // Joins key=value pairs with '&', URL-encoding only the values in the given charset. Key
        // order follows JSONObject iteration. For example {a:1, b:"x y"} gives "a=1&b=x+y&" before
        // the final trim.
        StringBuffer buffer = new StringBuffer();
        byte[] data = null;
        try {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.get(key);
                buffer.append(key);
                buffer.append("=");
                buffer.append(URLEncoder.encode(value.toString(), encoding));
                buffer.append("&");
            }
            String postDataStr = buffer.toString();
            SdkLogger.debug(logTag, "postDataStr :" + postDataStr);
            // The substring drops the trailing '&'. With no keys the buffer is empty, so
            // substring(0, -1) throws and the catch leaves data null. A null params object or an
            // unsupported charset name also ends in the catch.
            data = EncodingUtils.getBytes(postDataStr.substring(0, postDataStr.length() - 1), encoding);
        }
        catch (Exception e) {
            SdkLogger.error(logTag, "将json ---> byte[] :" + e.toString());
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 显示网页，如果请求的URL请求是HTTPS开头，则直接打开，否则会通过自有程序处理，例如打开支付宝钱包
     * 
     * @param url
     */
    private void showWebPage(String url) {
        // Only the empty string takes the error branch. The settings below enable JavaScript, DOM
        // storage and popup windows, and turn off file access and password saving.
        if (!"".equals(url)) {
            WebSettings settings = webView.getSettings();
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDomStorageEnabled(true);
            settings.setUserAgentString(settings.getUserAgentString() + " FenteNixSDK/4.0.0");
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptEnabled(true);
            settings.setSavePassword(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Raises the minimum font size by 8 over the WebView's current value.
            settings.setMinimumFontSize(settings.getMinimumFontSize() + 8);
            settings.setAllowFileAccess(false);
            settings.setTextSize(WebSettings.TextSize.NORMAL);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                // Becomes true once a non-http link has been handed to an external app;
                // onPageFinished checks it.
                boolean invoke              = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // A hidden order shows nothing on screen. So a page that finishes loading
                    // before any external app was launched ends the flow with WEB_PAY_ERROR.
                    if (orderBean.isHidden() && !invoke) {
                        callback(WEB_PAY_ERROR);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    SdkLogger.debug(logTag, url);
                    if (url == null) {
                        // 如果是地址为空，提示处理
                        callback(WEB_PAY_FAIL);
                        return false;
                    }
                    else if (url.startsWith("http") || url.startsWith("https")) {
                        // 如果是http或者https直接跳转
                        if (url.startsWith("http://127.0.0.1/")) {
                            // The loopback address works as a return address, and its ending picks
                            // the result. For example ".../SUCCESS" or ".../UNKNOWN" reports
                            // success, ".../CANCEL" reports cancel, and any other ending reports
                            // failure.
                            if (url.endsWith("SUCCESS") || url.endsWith("UNKNOWN")) {
                                callback(WEB_PAY_SUCCESS);

                            }
                            else if (url.endsWith("CANCEL")) {
                                callback(WEB_PAY_CANCLE);
                            }
                            else {
                                callback(WEB_PAY_FAIL);
                            }

                        }
                        else {
                            // Returning true below stops the WebView from loading the link itself,
                            // so this explicit load is the only one.
                            view.loadUrl(url);
                        }
                        return true;
                    }
                    else {
                        // 走端传来的处理返回地址
                        invoke = tryLaunchExternal(url);
                        // When no external app is tried this returns false, and the WebView then
                        // handles the link itself.
                        return invoke;
                    }
                }
            });
            // POST sends the body built by encodePostBody to the URL; every other type loads the
            // URL with GET.
            if ("POST".equals(requestType)) {
                // 加载postData数据
                webView.postUrl(url, postData);
            }
            else
                webView.loadUrl(url);
        }
        else {
            // An empty URL shows a centered error toast and closes without reporting anything to
            // the pay hub.
            Toast toast = Toast.makeText(this, "网络错误！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }
    }

    /**
     * Tries the external launch when a pay type key is set or the named package is installed. The
     * return value tells the WebView client whether the link was taken over.
     */
    final boolean tryLaunchExternal(String url) {
        if (!StringUtil.isEmpty(payTypeKey) || PackageUtil.isAppInstalled(this, "com.eg.android.AlipayGphone")) {// 支付宝客户端请求处理
            // Reports true even when the launch fails, because openPayApp handles that failure
            // itself.
            openPayApp(url);
            return true;
        }
        else
            return false;
    }

    private void openPayApp(String url) {
        try {
            // Started for a result so that onActivityResult marks the return, which onPostResume
            // then reports.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivityForResult(intent, requestCode);
        }
        catch (Exception e) {
            // A failed launch, such as no activity handling the scheme, ends in failure only when
            // nothing is visible: the WebView is hidden or has no page loaded. Otherwise the
            // current page stays open.
            if (webView.getVisibility() == View.INVISIBLE || webView.getUrl() == null) {
                callback(WEB_PAY_FAIL);
            }
        }

    }

    /**
     * 直接打开网页
     * 
     * @param url
     */
    private void showPlainWebPage(String url) {
        // Plain pages get fewer settings and no caching, and use the same link rules. There is no
        // onPageFinished hook here, so a page load alone never reports a result.
        if (!TextUtils.isEmpty(url)) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    SdkLogger.debug(logTag, url);

                    if (null == url) {
                        callback(WEB_PAY_FAIL);
                        return false;
                    }

                    // This prefix also matches https links.
                    if (url.startsWith("http")) {
                        if (url.startsWith("http://127.0.0.1/")) {// alipay sdk
                                                                  // 返回地址
                            if (url.endsWith("SUCCESS") || url.endsWith("UNKNOWN")) {
                                callback(WEB_PAY_SUCCESS);
                            }
                            else if (url.endsWith("CANCEL")) {
                                callback(WEB_PAY_CANCLE);
                            }
                            else {
                                callback(WEB_PAY_FAIL);
                            }

                        }
                        else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                    else {
                        // 走端传来的处理返回地址
                        return tryLaunchExternal(url);
                    }
                }
            });
            // Always a GET load; plain pages never POST.
            webView.loadUrl(url);
        }
        else {
            Toast toast = Toast.makeText(this, "网络错误！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }
    }

    /**
     * Every result path ends here. The code goes to the pay hub singleton and the activity
     * finishes, so callers should expect the activity to close.
     */
    public void callback(int result) {
        SdkMainPayHub.getInstance().onWebPayCallback(result);
        finish();
    }

    /**
     * Removes the WebView from its parent before destroying it. Nulling the field makes a second
     * call do nothing.
     */
    public void clearWebViewResource() {
        if (webView != null) {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result counts here, whatever the request or result code.
        this.returnedFromPay = true;
    }

    @Override
    public void onBackPressed() {
        // Without an order there is nothing to cancel, so the activity closes directly.
        if (orderBean == null) {
            finish();
            return;
        }
        // Payment pages loaded over http(s) ask for confirmation first; confirming reports
        // WEB_PAY_CANCLE through callback.
        if (url.startsWith("http") || url.startsWith("https")) {
            showBackDialog();
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Resource ids are looked up by name at runtime, so layouts must keep these names.
        if (id == ResourceUtil.getId(this, "activity_title_bar_left")) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the saved state has isCreated set to true, setup is skipped entirely and no layout
        // or WebView is prepared.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("isCreated")) {
                SdkLogger.debug(logTag, logTag + "=======内存回收==========");
                return;
            }
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            setContentView(ResourceUtil.getLayout(this, "ipay_common_webview_layout"));
            TextView tvTitle = this.findViewById(ResourceUtil.getId(this, "activity_title_bar_middle"));
            ImageView ivBack = this.findViewById(ResourceUtil.getId(this, "activity_title_bar_left"));
            ivBack.setOnClickListener(this);
            TextView tvRight = this.findViewById(ResourceUtil.getId(this, "activity_title_bar_right"));
            tvRight.setVisibility(View.INVISIBLE);
            webView = this.findViewById(ResourceUtil.getId(this, "ipay_webview_common"));

            url = intent.getStringExtra(PARAM_URL);
            title = intent.getStringExtra(PARAM_TITLE);
            orderBean = (OrderBean) intent.getSerializableExtra(PARAM_ORDERBEAN);
            // For an order with a pay param, the order's type name replaces the title, and the url
            // parsed from the JSON replaces the extra URL.
            if (orderBean == null || TextUtils.isEmpty(orderBean.getPayParam())) {
                showPlainWebPage(url);// 普通网页打开
            }
            else {

                title = orderBean.getPayTypeName();
                payTypeKey = orderBean.getPayTypeKey();
                // 解析PayParam
                parseOrderParams(orderBean.getPayParam());
                // A missing url is reported as failure at once; the return skips setting the title
                // on a closing activity.
                if (TextUtils.isEmpty(url)) {
                    callback(WEB_PAY_FAIL);
                    return;
                }
                // Hidden orders hide the title bar and WebView, so the flow runs without visible
                // pages.
                if (orderBean.isHidden()) {
                    findViewById(ResourceUtil.getId(this, "fentenix_ui_title_bar")).setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
                // http(s) addresses load in the WebView. Any other scheme is handed straight to an
                // external app, and no page is loaded.
                if (url.startsWith("http") || url.startsWith("https")) {
                    showWebPage(url);
                }
                else {
                    // 打开微信或是支付宝
                    openPayApp(url);
                }
            }
            // On the plain path this is the title extra; on the order path it is the pay type
            // name.
            tvTitle.setText(title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView after the activity is torn down.
        clearWebViewResource();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before reporting so that a later resume does not report a second
        // time.
        if (returnedFromPay) {
            returnedFromPay = false;
            if (queryOnResume) {
                SdkLogger.debug(logTag, "===开始WEB查询结果===");
                callback(WEB_PAY_SUCCESS);
                finish();
            }
        }
    }

    /**
     * 点击返回键弹出对话框
     */
    public void showBackDialog() {
        // Confirming reports cancel and closes the activity; choosing the negative button only
        // dismisses the dialog and keeps the payment page.
        new IpayCommonDialog.Builder(this).setMessageCenter(true).setMessage("确认退出支付？")
            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback(WEB_PAY_CANCLE);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
    }
}
