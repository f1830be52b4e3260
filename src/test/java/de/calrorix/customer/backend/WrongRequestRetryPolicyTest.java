/*
 * Checks which failures the spice retry policy sends again. A client error answer ends retrying at
 * once, while server errors and lost connections use up the retry count one at a time, 2.5 s
 * apart.
 */
package de.calrorix.customer.backend;

import static org.junit.Assert.assertEquals;

import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

public class WrongRequestRetryPolicyTest {

    @Test
    public void aWrongRequestIsNotSentAgain() {
        WrongRequestRetryPolicy policy = new WrongRequestRetryPolicy();

        // A 400 answer sets the remaining count straight to 0.
        policy.retry(new NetworkException("failed", new HttpClientErrorException(HttpStatus.BAD_REQUEST)));

        assertEquals(0, policy.getRetryCount());
    }

    @Test
    public void serverAndNetworkFailuresAreRetriedLikeTheDefault() {
        WrongRequestRetryPolicy policy = new WrongRequestRetryPolicy();

        policy.retry(new NetworkException("failed", new HttpServerErrorException(HttpStatus.SERVICE_UNAVAILABLE)));
        assertEquals(2, policy.getRetryCount());
        assertEquals(2500, policy.getDelayBeforeRetry());

        // The second retryable failure lowers the count again, from 2 to 1.
        policy.retry(new NoNetworkException());
        assertEquals(1, policy.getRetryCount());
    }
}
