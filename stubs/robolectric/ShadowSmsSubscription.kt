// Stands in for the phone's SMS service under Robolectric, whose ShadowSmsManager is the radio: it
// supplies the default SMS subscription id, so that the real divideMessage splits text as Android does.
package stubs

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
open class ShadowSmsSubscription : ShadowSmsManager() {
  /**
   * Always the default id, even for a manager bound to another subscription.
   */
  @Implementation
  protected fun getSubscriptionId(): Int = SmsManager.getDefaultSmsSubscriptionId()
}
