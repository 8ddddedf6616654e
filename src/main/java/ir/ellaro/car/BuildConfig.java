package ir.ellaro.car;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ir.ellaro.car";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "direct";

  public static final int VERSION_CODE = 25;

  public static final String VERSION_NAME = "1.0.0";

  public static final String API_BASE = "https://car.example";

  public static final String STORE = "direct";
}
