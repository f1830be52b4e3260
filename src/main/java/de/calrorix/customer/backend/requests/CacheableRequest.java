/*
 * Abstract base that makes each subclass supply a cache key and a cache duration alongside its
 * network load.
 */
package de.calrorix.customer.backend.requests;

public abstract class CacheableRequest<T> extends MockableRequest<T> {

    public CacheableRequest(Class<T> clazz) {
        super(clazz);
    }

    public abstract Object createCacheKey();
    public abstract long createCacheDuration();
}
