/*
 * Receives MotionEvents split into separate touch-down, touch-up and movement callbacks.
 */
package de.calrorix.customer.interfaces;

import android.view.MotionEvent;

public interface TouchListener {
    void touchUpDetected(MotionEvent motionEvent);
    void touchDownDetected(MotionEvent motionEvent);
    void movementDetected(MotionEvent motionEvent);
}
