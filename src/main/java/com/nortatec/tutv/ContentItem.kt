/*
 * Describes one content entry with its image, stream URL and playable flag.
 */
package com.nortatec.tutv

data class ContentItem(
    val id: String,
    val name: String,
    val image: String,
    val streamUrl: String,
    val playable: Boolean
)
