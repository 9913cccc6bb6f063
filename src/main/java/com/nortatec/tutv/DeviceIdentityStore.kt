/*
 * Returns the device's code and secret from private shared preferences, creating and saving a
 * random pair whenever either value is missing.
 */
package com.nortatec.tutv

import android.content.Context
import java.security.SecureRandom

object DeviceIdentityStore {
    private const val PREFS = "tutv_device"
    private const val CODE = "code"
    private const val SECRET = "secret"
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    fun loadOrCreate(context: Context): DeviceIdentity {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val savedCode = prefs.getString(CODE, null)
        val savedSecret = prefs.getString(SECRET, null)
        // If only one value was saved, both are regenerated and overwritten.
        if (savedCode != null && savedSecret != null) {
            return DeviceIdentity(savedCode, savedSecret)
        }

        // Five two-symbol groups joined by colons give a 14-character code.
        val code = (1..5).joinToString(":") {
            (1..2).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        }
        // 32 random bytes become 64 lowercase hex characters.
        val secret = ByteArray(32).also(random::nextBytes)
            .joinToString("") { "%02x".format(it) }
        val identity = DeviceIdentity(code, secret)
        // apply() saves in the background, so the identity returns without waiting for the write.
        prefs.edit()
            .putString(CODE, identity.code)
            .putString(SECRET, identity.secret)
            .apply()
        return identity
    }
}
