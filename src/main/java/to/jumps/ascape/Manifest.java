/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package to.jumps.ascape;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="to.jumps.ascape.permission.C2D_MESSAGE";
    }
}
