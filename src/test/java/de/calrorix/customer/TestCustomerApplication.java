package de.calrorix.customer;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of CustomerApplication (same package, "Test" before the name).
 * On Android onCreate runs once per process; Robolectric makes a new application for each test in
 * one JVM, so Picasso's process-wide singleton, which may be set only once, is cleared first.
 */
public class TestCustomerApplication extends CustomerApplication {

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
