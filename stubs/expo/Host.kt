// Stands in for Expo's host API (expo-modules-core), which builds only inside a React Native app:
// what the host hands a module, an app context and a promise that keeps what the module settles.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

class Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  fun resolve(value: Any?) {
    this.value = value
  }

  /**
   * Drops the cause, which Expo's reject passes on to JS.
   */
  fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
  }
}
