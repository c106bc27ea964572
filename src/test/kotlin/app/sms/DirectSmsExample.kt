/*
 * Runs the SMS module once as a host would: hostModule builds it from expo-module.config.json, and
 * sendTextMessage calls its async function with a fresh Promise. The run grants SEND_SMS and sends
 * the -Dto and -Dbody text. It then plays the carrier by firing every recorded sent and delivery
 * PendingIntent with RESULT_OK, and drains the main looper so those reports reach the module.
 * Finally it prints how the promise settled.
 */
package app.sms

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's part: creates the module that expo-module.config.json names and hands it the context.
fun hostModule(reactContext: Context?): ModuleDefinition {
  // The path is relative to the working directory, and only the first Android module listed is
  // used; an empty list makes getString throw.
  val config = JSONObject(File("expo-module.config.json").readText())
  val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
  val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
  module.appContext = AppContext(reactContext)
  return module.definition()
}

fun sendTextMessage(module: ModuleDefinition, to: String, body: String) =
  Promise().also { module.asyncFunctions.getValue("sendTextMessage")(listOf(to, body), it) }

// Start: mvn -q test -Dtest=DirectSmsExample -Dto="(555) 123-4567" -Dbody="Hello there"
@RunWith(RobolectricTestRunner::class)
class DirectSmsExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
    val module = hostModule(app)
    println("isSupported: ${module.functions.getValue("isSupported")()}")
    val promise = sendTextMessage(module, System.getProperty("to", ""), System.getProperty("body", ""))

    // The network's part: every part reports sent and delivered.
    val radio = shadowOf(SmsManager.getDefault())
    val single = radio.lastSentTextMessageParams
    val multipart = radio.lastSentMultipartTextMessageParams
    val intents = multipart?.let { it.sentIntents + it.deliveryIntents }
      ?: single?.let { listOf(it.sentIntent, it.deliveryIntent) }.orEmpty()
    intents.forEach { it.send(app, Activity.RESULT_OK, null) }
    shadowOf(Looper.getMainLooper()).idle()

    // Prints "code: message" for a rejection, else the value, such as {sentToCarrier=true,
    // deliveryStatus=DELIVERED, partCount=1}, or null if nothing settled it.
    println(promise.code?.let { "$it: ${promise.message}" } ?: promise.value)
  }
}
