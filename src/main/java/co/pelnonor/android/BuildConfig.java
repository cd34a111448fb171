package co.pelnonor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "co.pelnonor.android";
  public static final String BUILD_TYPE = "release";
  public static final String AES_ALGORITHM = "AES";
  public static final int AES_KEY_SIZE = 256;
  public static final String API_LIVE_URL = "https://api.vendor.example/api/v1/sense/";
  public static final String API_LIVE_URL_V2 = "https://api.vendor.example/api/v2/sense/";
  public static final String API_LOCAL_URL = "http://192.168.0.114:3024/api/sense/signals/";
  public static final String API_UAT_URL = "https://api-uat.vendor.example/api/v1/sense/";
  public static final String API_UAT_URL_V2 = "https://api-uat.vendor.example/api/v2/sense/";
  public static final String DOMAIN = "www.vendor.example";
  public static final String HASH_ALGORITHM = "SHA-256";
  public static final String IV = "[\"IV_PART00\", \"IV_PART01\", \"IV_PART02\", \"IV_PART03\", \"IV_PART04\", \"IV_PART05\", \"IV_PART06\", \"IV_PART07\", \"IV_PART08\", \"IV_PART09\", \"IV_PART10\", \"IV_PART11\", \"IV_PART12\", \"IV_PART13\", \"IV_PART14\", \"IV_PART15\"]";
  public static final int IV_SIZE = 12;
  public static final String S3_LIVE_URL = "https://cdn.vendor.example/assets/";
  public static final String S3_UAT_URL = "https://cdn-uat.vendor.example/assets/";
  public static final String SECRET = "[\"SECRET_00\", \"SECRET_01\", \"SECRET_02\", \"SECRET_03\", \"SECRET_04\", \"SECRET_05\", \"SECRET_06\", \"SECRET_07\", \"SECRET_08\", \"SECRET_09\", \"SECRET_10\", \"SECRET_11\", \"SECRET_12\", \"SECRET_13\", \"SECRET_14\", \"SECRET_15\", \"SECRET_16\", \"SECRET_17\", \"SECRET_18\", \"SECRET_19\", \"SECRET_20\", \"SECRET_21\", \"SECRET_22\", \"SECRET_23\", \"SECRET_24\", \"SECRET_25\", \"SECRET_26\", \"SECRET_27\", \"SECRET_28\", \"SECRET_29\", \"SECRET_30\", \"SECRET_31\"]";
  public static final String SSL_PINNING = "sha256/7EYPVXkVjd+TIgsM2tPZLAPytBVEnCkTM8CkRVBfthk=";
  public static final int TAG_LENGTH_BIT = 128;
  public static final String TRANSFORMATION = "AES/GCM/NoPadding";
}
