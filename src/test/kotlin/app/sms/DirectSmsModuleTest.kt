/*
 * Checks the SMS module through the same host path as the example, with a shadow radio that
 * records each send and can be switched off. Each test sends, fires the recorded sent and delivery
 * PendingIntents with chosen result codes, and idles the main looper so the broadcasts run. It
 * then reads the stub Promise for the resolved map or the rejection code.
 */
package app.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.os.Looper
import android.telephony.SmsManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.ShadowSmsSubscription

// The radio's shadow belongs to the one default SmsManager, so every test here shares this one.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectSmsModuleTest.ShadowSwitchableRadio::class])
class DirectSmsModuleTest {
  /**
   * Only the single-part send can be switched off; multipart sends are not overridden and always
   * reach the recording shadow.
   */
  @Implements(SmsManager::class)
  class ShadowSwitchableRadio : ShadowSmsSubscription() {
    var off = false

    @Implementation
    override fun sendTextMessage(
      to: String?, sc: String?, text: String?, sent: PendingIntent?, delivery: PendingIntent?
    ) {
      // Throwing before super means nothing is recorded, and the module rejects with
      // ERR_DIRECT_SMS_SEND carrying this message, as rejectsASendThatWillNotStart checks.
      check(!off) { "Radio is off" }
      super.sendTextMessage(to, sc, text, sent, delivery)
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val module = hostModule(app)
  private val radio = shadowOf(SmsManager.getDefault()) as ShadowSwitchableRadio

  @Before
  fun grantSendSmsWithTheRadioOn() {
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
    // Reset before each test, since the shared shadow would otherwise keep off from an earlier
    // one.
    radio.off = false
  }

  private fun report(intent: PendingIntent, resultCode: Int = Activity.RESULT_OK) =
    intent.send(app, resultCode, null)

  private val looper = shadowOf(Looper.getMainLooper())

  private fun result(sentToCarrier: Boolean, deliveryStatus: String, partCount: Int) =
    mapOf("sentToCarrier" to sentToCarrier, "deliveryStatus" to deliveryStatus, "partCount" to partCount)

  @Test
  fun isSupportedUnderItsModuleName() {
    assertEquals("ExpoDirectSms", module.name)
    assertEquals(true, module.functions.getValue("isSupported")())
  }

  @Test
  fun onePartSentAndDeliveredResolvesDelivered() {
    val promise = sendTextMessage(module, "(555) 123-4567", "Hello there")
    val sent = radio.lastSentTextMessageParams
    // Only the digits of the recipient reach the radio: "(555) 123-4567" becomes "5551234567".
    assertEquals("5551234567", sent.destinationAddress)
    assertEquals("Hello there", sent.text)
    report(sent.sentIntent)
    report(sent.deliveryIntent)
    looper.idle()
    assertEquals(result(true, "DELIVERED", 1), promise.value)
  }

  @Test
  fun severalPartsGoOutTogetherAndResolveWithTheirCount() {
    // 400 characters are more than one SMS holds, so the text goes out as several parts whose
    // joined text equals the original.
    val promise = sendTextMessage(module, "5551234567", "a".repeat(400))
    val sent = radio.lastSentMultipartTextMessageParams
    assertEquals("a".repeat(400), sent.parts.joinToString(""))
    (sent.sentIntents + sent.deliveryIntents).forEach { report(it) }
    looper.idle()
    assertEquals(result(true, "DELIVERED", sent.parts.size), promise.value)
  }

  @Test
  fun failedReportsResolveFailed() {
    val delivery = sendTextMessage(module, "5551234567", "Hello there")
    report(radio.lastSentTextMessageParams.sentIntent)
    report(radio.lastSentTextMessageParams.deliveryIntent, Activity.RESULT_CANCELED)
    looper.idle()
    // The carrier took the message but delivery failed, so sentToCarrier stays true.
    assertEquals(result(true, "FAILED", 1), delivery.value)

    // A part that fails before the others have reported still fails the whole message at once.
    val parts = sendTextMessage(module, "5551234567", "a".repeat(400))
    val sentIntents = radio.lastSentMultipartTextMessageParams.sentIntents
    report(sentIntents.first(), Activity.RESULT_CANCELED)
    sentIntents.drop(1).forEach { report(it) }
    looper.idle()
    // The delivery intents are never fired, yet the promise has already settled with sentToCarrier
    // false.
    assertEquals(result(false, "FAILED", sentIntents.size), parts.value)
  }

  @Test
  fun withoutReportsResolvesUnknownAfter45Seconds() {
    val promise = sendTextMessage(module, "5551234567", "Hello there")
    // idleFor advances the looper clock; at 44 seconds the timeout has not run, so the promise is
    // still unsettled.
    looper.idleFor(Duration.ofSeconds(44))
    assertNull(promise.value)
    looper.idleFor(Duration.ofSeconds(1))
    assertEquals(result(true, "UNKNOWN", 1), promise.value)

    report(radio.lastSentTextMessageParams.sentIntent)
    report(radio.lastSentTextMessageParams.deliveryIntent)
    looper.idle()
    // Reports after the timeout do not resolve again with DELIVERED; the stub Promise would keep
    // the later value if they did.
    assertEquals(result(true, "UNKNOWN", 1), promise.value)
  }

  @Test
  fun refusesWhatItCannotSend() {
    // Refusals are read without idling the looper, so each settles during the call; every case
    // breaks only one check.
    assertEquals("ERR_DIRECT_SMS_CONTEXT", sendTextMessage(hostModule(null), "5551234567", "Hi").code)
    assertEquals("ERR_DIRECT_SMS_RECIPIENT", sendTextMessage(module, "call me", "Hi").code)
    assertEquals("ERR_DIRECT_SMS_BODY", sendTextMessage(module, "5551234567", " \n ").code)
    shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
    assertEquals("ERR_DIRECT_SMS_PERMISSION", sendTextMessage(module, "5551234567", "Hi").code)
  }

  @Test
  fun rejectsASendThatWillNotStart() {
    radio.off = true
    val promise = sendTextMessage(module, "5551234567", "Hello there")
    assertEquals("ERR_DIRECT_SMS_SEND", promise.code)
    assertEquals("Radio is off", promise.message)
  }
}
