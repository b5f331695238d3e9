package com.ixrono.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixrono.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noovpn3";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "3.0";
  public static final boolean openvpn3 = false;
}
