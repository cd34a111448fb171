/*
 * Carries the required API key plus optional settings, which default to false, an empty string or
 * an empty map.
 */
package co.pelnonor.android

/**
 * Every optional field is nullable, so a caller may still pass null explicitly.
 */
class SenseConfig(
    val apiKey: String,
    val senseInfo: Boolean? = false,
    val allowGeoLocation:Boolean? = false,
    val tag: String? = "",
    val sessionId: String? = "",
    val metaInfo: MutableMap<String, Any>? = mutableMapOf(),
    val optional: MutableMap<String, Any>? = mutableMapOf()
)
