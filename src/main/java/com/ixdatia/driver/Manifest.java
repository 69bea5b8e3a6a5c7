/*
 * Defines the package's MAPS_RECEIVE permission name as a string constant.
 */
package com.ixdatia.driver;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.ixdatia.driver.permission.MAPS_RECEIVE";
  }
}
