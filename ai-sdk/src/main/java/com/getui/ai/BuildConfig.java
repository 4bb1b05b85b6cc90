package com.getui.ai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.getui.ai";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "AI-2.0.1.0";

  public static final String API_SERVER = "https://aisdk.example";
  public static final String BI_SERVER = "https://aisdk-rt.example/doslogcenter/json/aisdk/v1/type";
  public static final String CONFIG_SERVER = "https://c-ai.example";
  public static final String PUBLIC_KEY = "MHwwDQYJKoZIhvcNAQEBBQADawAwaAJhAJp1rROuvBF7sBSnvLaesj2iFhMcY8aXyLvpnNLKs2wjL3JmEnyr++SlVa35liUlzi83tnAFkn3A9GB7pHBNzawyUkBh8WUhq5bnFIkk2RaDa6+5MpG84DEv52p7RR+aWwIDAQAB";
  public static final String PUBLIC_KEY_ID = "69d747c4b9f641baf4004be4297e9f3b";
}
