/*
 * Records an uncaught exception to crash_log.xml in the app's private files directory, then passes
 * it on to the default handler that existed when this object was built. On a crash,
 * getCrashDetails builds a text report, storeCrashDetailsInXML splits it at the stack-trace marker
 * into two elements and overwrites the file, and writeXMLToFile serializes the DOM. Each storage
 * step catches and logs its own exceptions, so forwarding still happens. readCrashLogs parses the
 * same file and writes each entry to the debug log.
 */
package co.pelnonor.android.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Element

class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    companion object {
        private const val TAG = "CrashHandler"
    }

    /**
     * Captured at construction, so building this object before installing it keeps the earlier
     * handler as the forwarding target; null means nothing is forwarded.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    private fun getCrashDetails(throwable: Throwable): String {
        val stringWriter = StringWriter()
        throwable.printStackTrace(PrintWriter(stringWriter))

        var crashDetails = "Device ID: ${Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)}\n"
        crashDetails += "Android Version: ${Build.VERSION.RELEASE}\n"
        crashDetails += "App Version: ${getAppVersion()}\n"
        crashDetails += "Timestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}\n"
        // The blank line before "Stack Trace:" is part of the marker that storeCrashDetailsInXML
        // splits on, so this exact form must be kept.
        crashDetails += "\nStack Trace:\n$stringWriter"

        return crashDetails
    }

    private fun getAppVersion(): String? {
        return try {
            // A null versionName prints as "null" in the report; a failed lookup gives "Unknown"
            // instead.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun storeCrashDetailsInXML(crashDetails: String) {
        try {
            // The file is overwritten with a new document on each crash
            val file = File(context.filesDir, "crash_log.xml")

            val docBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docBuilderFactory.newDocumentBuilder()

            val doc = docBuilder.newDocument()

            // Create the root element 'crashLogs'
            val rootElement = doc.createElement("crashLogs")
            doc.appendChild(rootElement)

            // Create the new crash element
            val crashElement = doc.createElement("crash")
            rootElement.appendChild(crashElement)

            // The first occurrence of the marker splits the report: the text before it becomes
            // deviceInfo and the text after it becomes stackTrace.
            crashElement.appendChild(createElement(doc, "deviceInfo", crashDetails.substringBefore("\nStack Trace:\n")))
            crashElement.appendChild(createElement(doc, "stackTrace", crashDetails.substringAfter("\nStack Trace:\n")))

            // Write the document to the file
            FileOutputStream(file).use { fileOutputStream ->
                writeXMLToFile(doc, fileOutputStream)
            }
        } catch (e: Exception) {
            // Errors are logged rather than rethrown, so uncaughtException still goes on to
            // forward the exception.
            Log.e(TAG, "Error storing crash details: ${e.message}")
        }
    }

    // Helper function to create an element with a text node
    private fun createElement(doc: Document, tagName: String, textContent: String): Element {
        val element = doc.createElement(tagName)
        // The transformer escapes characters such as < and & when it writes, so the stack trace
        // needs no escaping here.
        val textNode = doc.createTextNode(textContent)
        element.appendChild(textNode)
        return element
    }

    private fun writeXMLToFile(doc: Document, outputStream: FileOutputStream) {
        // The file was already opened and truncated before this runs, so a failure here leaves an
        // empty or partial file in place of the previous log.
        try {
            val transformerFactory = TransformerFactory.newInstance()
            val transformer = transformerFactory.newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")

            // Write the document to the file
            transformer.transform(DOMSource(doc), StreamResult(outputStream))
        } catch (e: Exception) {
            Log.e(TAG, "Error writing XML to file: ${e.message}")
        }
    }

    override fun uncaughtException(thread: Thread?, throwable: Throwable) {
        // Capture crash details and store them in XML
        val crashDetails = getCrashDetails(throwable)
        // Storing comes before forwarding because the default handler usually ends the process.
        storeCrashDetailsInXML(crashDetails)

        // Forward the exception to the default handler
        defaultHandler?.uncaughtException(thread, throwable)
    }
    /**
     * Uses its own Context argument rather than the one given to the constructor; when the file is
     * missing, nothing is logged.
     */
    fun readCrashLogs(context: Context) {
        try {
            val file = File(context.filesDir, "crash_log.xml")

            if (file.exists()) {
                val docBuilderFactory = DocumentBuilderFactory.newInstance()
                val docBuilder = docBuilderFactory.newDocumentBuilder()

                val doc: Document = docBuilder.parse(file)
                doc.documentElement.normalize()

                val nodeList = doc.getElementsByTagName("crash")
                for (i in 0 until nodeList.length) {
                    val node = nodeList.item(i) as Element
                    // A crash element without deviceInfo or stackTrace makes item(0) null; the
                    // exception that follows is caught below, which ends the loop after the
                    // earlier entries were logged.
                    val deviceInfo = node.getElementsByTagName("deviceInfo").item(0).textContent
                    val stackTrace = node.getElementsByTagName("stackTrace").item(0).textContent

                    Log.d("CrashLogReader", "Device Info: $deviceInfo")
                    Log.d("CrashLogReader", "Stack Trace: $stackTrace")
                }
            }
        } catch (e: Exception) {
            Log.e("CrashLogReader", "Error reading crash logs: ${e.message}")
        }
    }
}
