package com.velveria.tdlink.ws;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
