package co.pelnonor.android

/**
 * Plain value holder; as a data class, equality compares all three fields.
 */
data class SharingApp(
    val identifier: String, // Package Name
    val category: String, // Sharing Type
    val app_name: String // App name
)
