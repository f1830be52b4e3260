/*
 * Base Robospice listener that sends successes to handleRequestSuccess and failures first to the
 * overridable handleRequestFailure. When that returns false, it shows a shared dialog chosen by
 * the error type. Both final callbacks then call the empty sendAnalytics hook with the current
 * time and a success flag, so subclasses can override it to report outcomes. The Activity passed
 * in is the one the error dialogs are shown on.
 */
package de.calrorix.customer.backend;

import android.app.Activity;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.calrorix.customer.activities.dialogs.DialogFactory;
import de.calrorix.customer.helpers.Helpers;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * This listener can be used to provide universal onFailure methods for each request.
 * <p/>
 * It takes a couple of default errors and maps them to the appropriate behaviours.
 *
 * @param <T>
 */
public abstract class ErrorHandlingRequestListener<T> implements RequestListener<T> {
    private Activity ctx;
    private long startTime = 0l;

    public ErrorHandlingRequestListener(Activity ctx) {
        this.ctx = ctx;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Final, so the subclass result is handled first and analytics are always sent afterwards.
     */
    @Override
    public final void onRequestSuccess(T t) {
        handleRequestSuccess(t);
        sendAnalytics(System.currentTimeMillis(), true);
    }

    public abstract void handleRequestSuccess(T t);

    public void sendAnalytics(long time, boolean status) {

    }

    @Override
    public final void onRequestFailure(SpiceException e) {
        // A subclass returns true to mark the failure as handled and suppress the default dialog.
        if (!handleRequestFailure(e)) {
            handleErrorDefault(ctx, e);
        }
        sendAnalytics(System.currentTimeMillis(), false);
    }

    /**
     * Returns false by default, so without an override every failure shows a default dialog.
     */
    public boolean handleRequestFailure(SpiceException e) {
        return false;
    }

    /**
     * Checks are ordered: missing connectivity wins even over an HTTP error. Next come client
     * errors, with 410 mapped to the deprecated-app dialog and 404 to its own dialog. Then server
     * errors, where only 503 has its own dialog. Anything else, such as a 401 client error, falls
     * back to the unknown-error dialog.
     */
    public final void handleErrorDefault(Activity ctx, SpiceException ex) {
        if (!Helpers.isNetworkAvailable(ctx) || ex.getCause() instanceof NoNetworkException) {
            DialogFactory.buildNoConnectionErrorDialog(ctx).show();
        } else if (ex.getCause() instanceof HttpClientErrorException) {
            // 410 and 404
            HttpClientErrorException e = (HttpClientErrorException) ex.getCause();
            if (e.getStatusCode() == HttpStatus.GONE) {
                DialogFactory.buildAppDeprecatedDialog(ctx).show();
            } else if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
                DialogFactory.buildHTTP404Dialog(ctx).show();
            } else {
                DialogFactory.buildUnknownErrorDialog(ctx).show();
            }
        } else if (ex.getCause() instanceof HttpServerErrorException) {
            HttpServerErrorException e = (HttpServerErrorException) ex.getCause();
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                DialogFactory.buildHTTP503Dialog(ctx).show();
            } else {
                DialogFactory.buildUnknownErrorDialog(ctx).show();
            }
        } else {
            DialogFactory.buildUnknownErrorDialog(ctx).show();
        }
    }
}
