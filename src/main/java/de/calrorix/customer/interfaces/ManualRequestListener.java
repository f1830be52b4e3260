package de.calrorix.customer.interfaces;

/**
 * Interface for getting successful receipt or a error
 */
public interface ManualRequestListener<T> {
    /**
     * T is the type of the result object passed on success.
     */
    void onRequestSuccess(T successObject);

    void onRequestFailure(Exception e);
}
