package com.nortatec.tutv

/**
 * A category of one section, as the catalog lists it; id is what loadItems sends back.
 */
data class ContentCategory(
    val id: String,
    val name: String
)
