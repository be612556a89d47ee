package fr.beldelin.wear.watch.feisar;

/**
 * Automatically generated file. 
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "fr.beldelin.wear.watch.feisar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wear1";
  public static final String VERSION_NAME = "1.23.03.2518";
  public static final int VERSION_CODE = 123032518;
  public static final boolean DEBUG = false;
}
