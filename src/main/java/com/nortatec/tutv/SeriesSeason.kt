/*
 * Value-compared season record holding an id, name and episode count.
 */
package com.nortatec.tutv

data class SeriesSeason(
    val id: String,
    val name: String,
    val episodeCount: Int
)
