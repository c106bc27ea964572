/*
 * Sends an SMS directly through SmsManager from an Expo module and settles a JavaScript promise
 * with the send and delivery outcome. The call checks context, permission, recipient and body,
 * then splits the body into parts. It registers one receiver for sent reports and one for delivery
 * reports, builds a pending intent per part for each, starts a timeout and sends. Atomic counters
 * and flags captured by the closures hold the per-call state. The `completed` flag lets exactly
 * one of the sent-failure path, the delivery path, the timeout or the send exception settle the
 * promise.
 */
package app.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class DirectSmsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoDirectSms")

    Function("isSupported") { true }

    AsyncFunction("sendTextMessage") { recipientPhoneNumber: String, body: String, promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        promise.reject("ERR_DIRECT_SMS_CONTEXT", "React context is unavailable", null)
        return@AsyncFunction
      }

      if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
        promise.reject("ERR_DIRECT_SMS_PERMISSION", "SEND_SMS permission is not granted", null)
        return@AsyncFunction
      }

      // Keeps only digits and plus signs, so "+1 (555) 010-0000" becomes "+15550100000"; input
      // made only of punctuation becomes empty and is rejected.
      val normalizedRecipient = recipientPhoneNumber.replace(Regex("[^\\d+]"), "")
      if (normalizedRecipient.isBlank()) {
        promise.reject("ERR_DIRECT_SMS_RECIPIENT", "Recipient phone number is empty", null)
        return@AsyncFunction
      }

      if (body.isBlank()) {
        promise.reject("ERR_DIRECT_SMS_BODY", "Message body is empty", null)
        return@AsyncFunction
      }

      val smsManager = SmsManager.getDefault()
      val messageParts = smsManager.divideMessage(body)
      // The nanoTime suffix gives each call its own actions, so receivers from concurrent sends
      // never count each other's reports.
      val sentAction = "${context.packageName}.EXPO_DIRECT_SMS_SENT.${System.nanoTime()}"
      val deliveredAction =
        "${context.packageName}.EXPO_DIRECT_SMS_DELIVERED.${System.nanoTime()}"
      // Each part reports once per counter, and the counter reaching zero means all parts have
      // reported, e.g. three parts need three sent callbacks.
      val pendingSentParts = AtomicInteger(messageParts.size)
      val pendingDeliveredParts = AtomicInteger(messageParts.size)
      val sentFailed = AtomicBoolean(false)
      val deliveryFailed = AtomicBoolean(false)
      val completed = AtomicBoolean(false)
      val handler = Handler(Looper.getMainLooper())
      var sentReceiver: BroadcastReceiver? = null
      var deliveredReceiver: BroadcastReceiver? = null

      // Unregistering twice throws IllegalArgumentException, which happens when the sent receiver
      // removed itself after full success and completion later unregisters both receivers.
      fun unregisterReceiverSafely(receiver: BroadcastReceiver) {
        try {
          context.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
          // The receiver may already have been unregistered during completion.
        }
      }

      fun unregisterReceivers() {
        // Cancels the pending timeout so it cannot run after another path has settled the promise.
        handler.removeCallbacksAndMessages(null)
        sentReceiver?.let(::unregisterReceiverSafely)
        deliveredReceiver?.let(::unregisterReceiverSafely)
      }

      fun completeOnce(sentToCarrier: Boolean, deliveryStatus: String) {
        // Later callers return here, so the promise is resolved at most once even when several
        // broadcasts race.
        if (!completed.compareAndSet(false, true)) {
          return
        }
        unregisterReceivers()
        promise.resolve(
          mapOf(
            "sentToCarrier" to sentToCarrier,
            "deliveryStatus" to deliveryStatus,
            "partCount" to messageParts.size
          )
        )
      }

      sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(callbackContext: Context, intent: Intent?) {
          // Ignores broadcasts that arrive after the promise has already been settled.
          if (intent?.action != sentAction || completed.get()) {
            return
          }

          // `resultCode` is the result the platform attaches to the sent broadcast; anything but
          // RESULT_OK marks the part as failed.
          if (resultCode != Activity.RESULT_OK) {
            sentFailed.set(true)
          }

          // A single failed part fails the whole message, but only after all parts have
          // reported, whichever part failed.
          if (pendingSentParts.decrementAndGet() == 0) {
            if (sentFailed.get()) {
              completeOnce(sentToCarrier = false, deliveryStatus = "FAILED")
            } else {
              // With every part sent, only delivery reports or the timeout can finish the call, so
              // this receiver stops listening.
              unregisterReceiverSafely(this)
            }
          }
        }
      }

      deliveredReceiver = object : BroadcastReceiver() {
        override fun onReceive(callbackContext: Context, intent: Intent?) {
          if (intent?.action != deliveredAction || completed.get()) {
            return
          }

          if (resultCode != Activity.RESULT_OK) {
            deliveryFailed.set(true)
          }

          // The delivery status is FAILED if any part failed, e.g. two parts with one failure give
          // FAILED with sentToCarrier still true.
          if (pendingDeliveredParts.decrementAndGet() == 0) {
            completeOnce(
              sentToCarrier = !sentFailed.get(),
              deliveryStatus = if (deliveryFailed.get()) "FAILED" else "DELIVERED"
            )
          }
        }
      }

      // Fires when the callbacks never finish, resolving with UNKNOWN delivery and the sent flag
      // as it stands at that moment.
      val timeout = Runnable {
        if (completed.compareAndSet(false, true)) {
          unregisterReceivers()
          promise.resolve(
            mapOf(
              "sentToCarrier" to !sentFailed.get(),
              "deliveryStatus" to "UNKNOWN",
              "partCount" to messageParts.size
            )
          )
        }
      }

      // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps from delivering these
      // actions to the receivers.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(
          sentReceiver!!,
          IntentFilter(sentAction),
          Context.RECEIVER_NOT_EXPORTED
        )
        context.registerReceiver(
          deliveredReceiver!!,
          IntentFilter(deliveredAction),
          Context.RECEIVER_NOT_EXPORTED
        )
      } else {
        @Suppress("DEPRECATION")
        context.registerReceiver(sentReceiver!!, IntentFilter(sentAction))
        @Suppress("DEPRECATION")
        context.registerReceiver(deliveredReceiver!!, IntentFilter(deliveredAction))
      }

      // FLAG_ONE_SHOT lets each pending intent fire once, and FLAG_IMMUTABLE stops the sender from
      // changing its intent.
      val piFlags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
      val sentPendingIntents = ArrayList<PendingIntent>(messageParts.size)
      messageParts.forEachIndexed { index, _ ->
        val intent = Intent(sentAction).setPackage(context.packageName).putExtra("partIndex", index)
        sentPendingIntents.add(
          PendingIntent.getBroadcast(context, (System.nanoTime() + index).toInt(), intent, piFlags)
        )
      }

      val deliveredPendingIntents = ArrayList<PendingIntent>(messageParts.size)
      messageParts.forEachIndexed { index, _ ->
        val intent =
          Intent(deliveredAction).setPackage(context.packageName).putExtra("partIndex", index)
        deliveredPendingIntents.add(
          PendingIntent.getBroadcast(context, (System.nanoTime() + index).toInt(), intent, piFlags)
        )
      }

      // The timeout is started before sending, so a send that never reports back still settles the
      // promise.
      handler.postDelayed(timeout, SEND_RESULT_TIMEOUT_MS)

      try {
        // A single part goes through sendTextMessage with the original body and the first pending
        // intent of each list.
        if (messageParts.size > 1) {
          smsManager.sendMultipartTextMessage(
            normalizedRecipient,
            null,
            messageParts,
            sentPendingIntents,
            deliveredPendingIntents
          )
        } else {
          smsManager.sendTextMessage(
            normalizedRecipient,
            null,
            body,
            sentPendingIntents.firstOrNull(),
            deliveredPendingIntents.firstOrNull()
          )
        }
      } catch (error: Exception) {
        // A synchronous send failure rejects rather than resolves, but only if nothing else has
        // settled the promise first.
        if (completed.compareAndSet(false, true)) {
          unregisterReceivers()
          promise.reject(
            "ERR_DIRECT_SMS_SEND",
            error.message ?: "Android could not start SMS sending",
            error
          )
        }
      }
    }
  }

  companion object {
    /**
     * Forty-five seconds to wait for all sent and delivery reports before resolving with UNKNOWN
     * delivery.
     */
    private const val SEND_RESULT_TIMEOUT_MS = 45_000L
  }
}
