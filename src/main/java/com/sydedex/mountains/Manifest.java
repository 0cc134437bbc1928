package com.sydedex.mountains;

public final class Manifest {
  public static final class permission {
    /**
     * Prefixed with the package com.sydedex.mountains; as a constant, it is copied into callers.
     */
    public static final String C2D_MESSAGE = "com.sydedex.mountains.permission.C2D_MESSAGE";
  }
}
