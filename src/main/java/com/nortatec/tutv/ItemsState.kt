package com.nortatec.tutv

sealed interface ItemsState {
    data object Idle : ItemsState
    data object Loading : ItemsState
    /**
     * Ready holds the loaded items; the list may be empty.
     */
    data class Ready(val items: List<ContentItem>) : ItemsState
    data class Error(val message: String) : ItemsState
}
