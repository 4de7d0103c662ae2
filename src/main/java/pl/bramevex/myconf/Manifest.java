/*
 * Holds the permission name string used for cloud-to-device messages.
 */
package pl.bramevex.myconf;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "pl.bramevex.ss212016.permission.C2D_MESSAGE";
  }
}
