/*
 * Base fragment that ties a shared SpiceManager to the fragment's start/stop lifecycle and offers
 * three ways to run requests. execute passes the listener straight through. executeCached wraps it
 * so successful results are also written to Cache under the request's key. executeSingle wraps it
 * so that at most one such request is pending per fragment. Requests are meant to be issued
 * between onStart and onStop, while the manager is started.
 */
package de.calrorix.customer.activities.fragments;

import android.os.AsyncTask;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.Cache;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.requests.CacheableRequest;

import java.io.Serializable;

public abstract class SpicedFragment extends BaseFragment {

    private static final String LOG_TAG = "SpicedFragment";

    /**
     * Obtained from Backend when the fragment is constructed; it is started with the activity in
     * onStart and asked to stop in onStop.
     */
    private SpiceManager spiceManager = Backend.getSpiceManager();
    /**
     * Set by executeSingle and cleared by PendingRequestListener or onStop. It guards
     * executeSingle only, not execute or executeCached.
     */
    private boolean isRequestPending = false;

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted())
            spiceManager.shouldStop();
        // A stopped manager no longer calls the pending request's listener back.
        isRequestPending = false;
        super.onStop();
    }

    protected SpiceManager getSpiceManager() {
        return spiceManager;
    }

    protected <T> void execute(SpiceRequest<T> request, final ErrorHandlingRequestListener<T> requestListener) {
        spiceManager.execute(request, requestListener);
    }

    protected <T extends Serializable> void executeCached(CacheableRequest<T> request, final ErrorHandlingRequestListener<T> requestListener) {
        // The cache key string is computed here, when the request is sent, and used later for the
        // write.
        spiceManager.execute(request, new CacheListener(requestListener, request.createCacheKey().toString()));
    }

    /**
     * Returns false without sending while an earlier executeSingle request has not finished, for
     * example on a second tap while the first request runs. Returns true once the request is
     * handed to the manager.
     */
    public <T> boolean executeSingle(SpiceRequest<T> request, final ErrorHandlingRequestListener<T> requestListener) {
        if (isRequestPending)
            return false;

        isRequestPending = true;
        spiceManager.execute(request, new PendingRequestListener(requestListener));
        return true;
    }



    /**
     * Forwards every callback to the wrapped listener, then clears the pending flag so the next
     * executeSingle call is accepted.
     */
    private class PendingRequestListener<T> extends ErrorHandlingRequestListener<T> {
        private ErrorHandlingRequestListener<T> listener;

        public PendingRequestListener(ErrorHandlingRequestListener<T> listener) {
            super(SpicedFragment.this.getActivity());
            this.listener = listener;
        }

        @Override
        public void sendAnalytics(long endTime, boolean success) {
            if (listener != null)
                listener.sendAnalytics(endTime, success);
        }

        @Override
        public boolean handleRequestFailure(SpiceException ex) {
            // Calls the wrapped listener's public failure entry point, so its own error handling
            // runs.
            listener.onRequestFailure(ex);
            SpicedFragment.this.isRequestPending = false;
            return true;
        }

        @Override
        public void handleRequestSuccess(T result) {
            listener.onRequestSuccess(result);
            SpicedFragment.this.isRequestPending = false;
        }
    }

    /**
     * Writes each success to Cache on a background AsyncTask and passes the result to the real
     * listener at once, without waiting for the write. Failures are forwarded, and nothing is
     * cached for them.
     */
    private class CacheListener<T extends Serializable> implements RequestListener<T> {
        private ErrorHandlingRequestListener<T> realListener;
        private String cacheKey;

        private CacheListener(ErrorHandlingRequestListener<T> realListener, String cacheKey) {
            this.realListener = realListener;
            this.cacheKey = cacheKey;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            realListener.onRequestFailure(spiceException);
        }

        @Override
        public void onRequestSuccess(final T t) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Cache.cacheObject(SpicedFragment.this.getActivity(), cacheKey, t);
                    return null;
                }
            }.execute();

            realListener.onRequestSuccess(t);
        }
    }
}
