/*
 * Holds permission name strings as public constants, grouped under a nested permission class for
 * lookup by name.
 */
package velvavik.com.fatweb.skoolbag.stteresa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fatweb.myschoolapps.stteresa.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "velvavik.com.fatweb.stteresa.permission.MAPS_RECEIVE";
    }
}
