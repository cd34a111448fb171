package co.pelnonor.android

/** Body of the config call: the API key, the platform and which parts of the config to return. */
data class FetchPackageRequest(
    val apiKey: String,
    val platform: String,
    val sharingApps: Boolean,
    val customAlerts: Boolean
)

/** The config call's answer; `data` is the config object. */
data class FetchPackageResponse(val data: Any?)
