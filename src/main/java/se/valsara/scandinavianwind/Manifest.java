/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant for code.
 */
package se.valsara.scandinavianwind;

public final class Manifest {
   
    public static final class permission {
        public static final String C2D_MESSAGE="se.valsara.scandinavianwind.permission.C2D_MESSAGE";
    }
}
