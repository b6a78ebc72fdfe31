/*
 * Extends BaseApplication and overrides isDebuggable to always report false.
 */
package com.evmedor.android.wifitalkie_lite;

import app.BaseApplication;

public class LiteApplication extends BaseApplication {
    @Override
    protected boolean isDebuggable() {
        return false;
    }
}
