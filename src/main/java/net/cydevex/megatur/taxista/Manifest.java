/*
 * Exposes one permission name as a string constant under Manifest.permission.
 */
package net.cydevex.megatur.taxista;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE="net.cydevex.megatur.taxista.permission.C2D_MESSAGE";
    }
}
