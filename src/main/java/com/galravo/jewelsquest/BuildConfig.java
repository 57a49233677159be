package com.galravo.jewelsquest;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
