package com.lorlabex.cms.resource;

public final class BuildConfig {
  public static final String GAME_NAME = "ss";
  public static final String VERSION_NAME = "";
}
