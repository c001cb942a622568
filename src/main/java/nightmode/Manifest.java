/*
 * Holds a single permission-name constant in a nested permission class.
 */
package nightmode;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.apps.night.mode.permission.C2D_MESSAGE";
    }
}
