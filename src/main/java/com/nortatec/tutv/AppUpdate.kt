/*
 * Holds one app update offer: version, APK link, message and required flag.
 */
package com.nortatec.tutv

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val message: String,
    val required: Boolean
)
