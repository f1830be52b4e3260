package de.calrorix.customer.backend.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation is used to declare that an attribute of a Pojo (which is supposed to be sent to the server)
 * is sent to the Server only in smaller requests. Tagged attributes are ignored by the Communication layer
 * while sending a Pojo.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface SmallRequest {
}
