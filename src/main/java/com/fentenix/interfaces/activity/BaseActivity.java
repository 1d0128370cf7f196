/*
 * Activity base class whose saved state always carries a creation flag.
 */
package com.fentenix.interfaces.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * SDK的Activity基类.
 */
public class BaseActivity extends Activity {

    /**
     * 标记已创建，内存回收后重建时子类据此判断
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super, so the flag sits beside the framework's own saved state.
        outState.putBoolean("isCreated", true);
    }
}
