package nz.dorroto.fridayvoice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "nz.dorroto.fridayvoice";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.1-voice";
  public static final String VOICE_SIDECAR_BASE_URL = "http://voice-sidecar.example:18891/";
}
