package de.calrorix.customer.backend;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.octo.android.robospice.retry.RetryPolicy;

import org.springframework.web.client.HttpClientErrorException;

/**
 * Retries like RoboSpice's default policy, except after a wrong request (an HTTP 4xx answer):
 * sending the same request again would be refused again, or would repeat a booking step.
 */
public class WrongRequestRetryPolicy implements RetryPolicy {

    private final DefaultRetryPolicy defaultPolicy = new DefaultRetryPolicy();
    private boolean wrongRequest = false;

    @Override
    public int getRetryCount() {
        return wrongRequest ? 0 : defaultPolicy.getRetryCount();
    }

    @Override
    public void retry(SpiceException e) {
        if (isWrongRequest(e)) {
            wrongRequest = true;
        } else {
            defaultPolicy.retry(e);
        }
    }

    @Override
    public long getDelayBeforeRetry() {
        return defaultPolicy.getDelayBeforeRetry();
    }

    /**
     * RoboSpice wraps the exception of the request as the cause of its own.
     */
    private static boolean isWrongRequest(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof HttpClientErrorException) {
                return true;
            }
        }
        return false;
    }
}
