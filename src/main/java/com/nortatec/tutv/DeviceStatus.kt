/*
 * Sealed states for a device: loading, pending, error with a message, or active with its name and
 * three category lists.
 */
package com.nortatec.tutv

sealed interface DeviceStatus {
    data object Loading : DeviceStatus
    data object Pending : DeviceStatus
    data class Active(
        val deviceName: String,
        val liveCategories: List<ContentCategory>,
        val movieCategories: List<ContentCategory>,
        val seriesCategories: List<ContentCategory>
    ) : DeviceStatus
    data class Error(val message: String) : DeviceStatus
}
