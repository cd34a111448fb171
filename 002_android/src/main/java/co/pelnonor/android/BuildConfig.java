package co.pelnonor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "co.pelnonor.android";
  public static final String BUILD_TYPE = "release";
  public static final String AES_ALGORITHM = "AES";
  public static final int AES_KEY_SIZE = 256;
  public static final String API_LIVE_URL = "https://strctl.vendor.example/api/v1/sense/";
  public static final String API_LIVE_URL_V2 = "https://strctl.vendor.example/api/v2/sense/";
  public static final String API_LOCAL_URL = "http://192.168.0.114:3024/api/sense/signals/";
  public static final String API_UAT_URL = "https://strctluat.vendor.example/api/v1/sense/";
  public static final String API_UAT_URL_V2 = "https://strctluat.vendor.example/api/v2/sense/";
  public static final String DOMAIN = "www.vendor.example";
  public static final String HASH_ALGORITHM = "SHA-256";
  public static final String IV = "[\"YOUR_IV_PART\"]";
  public static final int IV_SIZE = 12;
  public static final String S3_LIVE_URL = "https://cdn.vendor.example/assets/";
  public static final String S3_UAT_URL = "https://cdnuat.vendor.example/assets/";
  public static final String SECRET = "[\"YOUR_SECRET_PART\"]";
  public static final String SSL_PINNING = "sha256/E6fn4Tuv9IeNtq/zAtsvu3U29rs38zbmHtWUwppiUeo=";
  public static final int TAG_LENGTH_BIT = 128;
  public static final String TRANSFORMATION = "AES/GCM/NoPadding";
}
