/*
 * Season-list states: idle, loading, ready holding the seasons, or error holding a message.
 */
package com.nortatec.tutv

sealed interface SeasonsState {
    data object Idle : SeasonsState
    data object Loading : SeasonsState
    data class Ready(val seasons: List<SeriesSeason>) : SeasonsState
    data class Error(val message: String) : SeasonsState
}
