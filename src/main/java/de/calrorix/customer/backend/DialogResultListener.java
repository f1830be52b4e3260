/*
 * Callback base that receives a dialog's integer result code together with typed data through
 * dialogResult.
 */
package de.calrorix.customer.backend;

import android.app.Activity;

public abstract class DialogResultListener<T> {
    private Activity ctx;

    public DialogResultListener(Activity ctx) {
        this.ctx = ctx;
    }

    public abstract void dialogResult(int result, T data);
}
