package co.pelnonor.android.utils

/** Values shared across the signal: ipAddress is the device's IPv4 that getIPAddress() last found. */
object Constants {
    var ipAddress: String = ""
}
