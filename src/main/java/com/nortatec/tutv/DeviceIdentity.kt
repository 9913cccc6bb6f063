/*
 * Pairs a device code with its secret, as saved by DeviceIdentityStore.
 */
package com.nortatec.tutv

data class DeviceIdentity(
    val code: String,
    val secret: String
)
