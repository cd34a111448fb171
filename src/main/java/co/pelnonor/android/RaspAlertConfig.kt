/*
 * Holds the settings for one alert view as an immutable value: heading and content text with their
 * colours, layout values kept as strings, and a JSON array of buttons.
 */
package co.pelnonor.android

import org.json.JSONArray

data class RaspAlertConfig(
    val identifier: String,
    val buttons: JSONArray,
    val headingLabel: String,
    val headingColor: String,
    val contentLabel: String,
    val contentColor: String,
    val showView: String,
    val bgColor: String,
    val borderRadius: String,
    val padding: String,
    val spacing: String,
    val overlaySkip: Boolean,
    val containerIcon: String
)
