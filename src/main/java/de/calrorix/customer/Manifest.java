/*
 * Permission name constants, each prefixed with the app's package name, for push messages and UA
 * data access.
 */
package de.calrorix.customer;

public final class Manifest { 
    public static final class permission { 
        public static final java.lang.String C2D_MESSAGE="de.calrorix.customer.permission.C2D_MESSAGE";
        public static final java.lang.String RECEIVE_ADM_MESSAGE="de.calrorix.customer.permission.RECEIVE_ADM_MESSAGE";
        public static final java.lang.String UA_DATA="de.calrorix.customer.permission.UA_DATA";
    }
}
