/*
 * Starts the alert screen by packing every text, colour, layout and button value into an Intent
 * for UiActivity. showUi forwards to showUiScreenSharingApps with an empty app list, so the extras
 * are named in one place only. The buttons JSONArray travels as its JSON text, and the sharing
 * apps are split into two string lists whose positions match: the name at index i goes with the
 * category at index i. An empty list still puts both lists, empty, into the intent.
 */
package co.pelnonor.android.utils

import android.content.Context
import android.content.Intent
import co.pelnonor.android.SharingApp
import co.pelnonor.android.UiActivity
import org.json.JSONArray

/**
 * Opens the alert screen (UiActivity) with every value as an extra. It is the sharing-apps variant
 * with no apps to list, so both share one intent.
 */
fun showUi(
    context: Context, identifier: String, containerIcon: String, buttons: JSONArray,
    headingLabel: String, headingColor: String, contentLabel: String, contentColor: String,
    showView: String, bgColor: String, borderRadius: String, padding: String, spacing: String,
    overlaySkip: Boolean, leftVisible: Boolean, rightVisible: Boolean,
    leftName: String, rightName: String,
    leftBgColor: String, leftTextColor: String, leftRadius: String, leftActionType: String, leftPadding: String,
    rightBgColor: String, rightTextColor: String, rightRadius: String, rightActionType: String, rightPadding: String
) = showUiScreenSharingApps(
    context, emptyList(), identifier, containerIcon, buttons,
    headingLabel, headingColor, contentLabel, contentColor,
    showView, bgColor, borderRadius, padding, spacing, overlaySkip, leftVisible, rightVisible,
    leftName, rightName, leftBgColor, leftTextColor, leftRadius, leftActionType, leftPadding,
    rightBgColor, rightTextColor, rightRadius, rightActionType, rightPadding
)

/**
 * Opens the alert screen listing sharingApps (names and categories as parallel lists). Works from
 * any Context: the activity starts in a new task.
 */
fun showUiScreenSharingApps(
    context: Context, sharingApps: List<SharingApp>,
    identifier: String, containerIcon: String, buttons: JSONArray,
    headingLabel: String, headingColor: String, contentLabel: String, contentColor: String,
    showView: String, bgColor: String, borderRadius: String, padding: String, spacing: String,
    overlaySkip: Boolean, leftVisible: Boolean, rightVisible: Boolean,
    leftName: String, rightName: String,
    leftBgColor: String, leftTextColor: String, leftRadius: String, leftActionType: String, leftPadding: String,
    rightBgColor: String, rightTextColor: String, rightRadius: String, rightActionType: String, rightPadding: String
) {
    // FLAG_ACTIVITY_NEW_TASK is what lets a non-activity Context, such as the application, start
    // this screen; without it the platform throws. The extra keys are the only contract with the
    // started screen, so a key renamed here is seen there as missing. The two app lists are built
    // by separate maps over the same list, which keeps their order and length equal.
    val intent = Intent(context, UiActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("identifier", identifier)
        .putExtra("containerIcon", containerIcon)
        .putExtra("buttons", buttons.toString())
        .putExtra("headingLabel", headingLabel)
        .putExtra("headingColor", headingColor)
        .putExtra("contentLabel", contentLabel)
        .putExtra("contentColor", contentColor)
        .putExtra("showView", showView)
        .putExtra("bgColor", bgColor)
        .putExtra("borderRadius", borderRadius)
        .putExtra("padding", padding)
        .putExtra("spacing", spacing)
        .putExtra("overlaySkip", overlaySkip)
        .putExtra("leftVisible", leftVisible)
        .putExtra("rightVisible", rightVisible)
        .putExtra("leftName", leftName)
        .putExtra("rightName", rightName)
        .putExtra("leftBgColor", leftBgColor)
        .putExtra("leftTextColor", leftTextColor)
        .putExtra("leftRadius", leftRadius)
        .putExtra("leftActionType", leftActionType)
        .putExtra("leftPadding", leftPadding)
        .putExtra("rightBgColor", rightBgColor)
        .putExtra("rightTextColor", rightTextColor)
        .putExtra("rightRadius", rightRadius)
        .putExtra("rightActionType", rightActionType)
        .putExtra("rightPadding", rightPadding)
        .putStringArrayListExtra("appNames", ArrayList(sharingApps.map { it.app_name }))
        .putStringArrayListExtra("appCategories", ArrayList(sharingApps.map { it.category }))
    // Runs on the caller's thread. Nothing here checks whether an alert is already showing, so
    // each call asks the system for another start.
    context.startActivity(intent)
}
