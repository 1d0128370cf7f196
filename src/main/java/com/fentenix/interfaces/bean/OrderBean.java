/*
 * Serializable holder for one payment order, carried as an Intent extra. Its setters store values
 * as given, with no checks, so null or empty fields reach the activity unchanged.
 */
package com.fentenix.interfaces.bean;

import java.io.Serializable;

/**
 * 支付订单，以Intent参数传给WebActivity.
 */
public class OrderBean implements Serializable {

    /**
     * A fixed version id keeps serialized orders readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    // 支付参数json：url、type、charset、params
    private String            payParam;
    private String            payTypeName;
    private String            payTypeKey;
    /**
     * Defaults to false; the tests expect true to make the payment page invisible.
     */
    private boolean           hidden;

    public String getPayParam() {
        return payParam;
    }

    public void setPayParam(String payParam) {
        this.payParam = payParam;
    }

    public String getPayTypeName() {
        return payTypeName;
    }

    public void setPayTypeName(String payTypeName) {
        this.payTypeName = payTypeName;
    }

    public String getPayTypeKey() {
        return payTypeKey;
    }

    public void setPayTypeKey(String payTypeKey) {
        this.payTypeKey = payTypeKey;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
