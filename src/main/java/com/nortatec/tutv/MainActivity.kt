/*
 * Keeps every piece of screen state in Compose mutable state and passes it, along with callbacks,
 * into `TuTvApp`. Each user action runs one of the private methods here, which change that state
 * so the UI recomposes. Navigation drills down from group to category to series to season to
 * player, and `back` unwinds those steps in reverse. Network calls go through `TuTvApi` on
 * `Dispatchers.IO` inside `lifecycleScope`. Results for categories, seasons and episodes are
 * applied only while the same selection is still current.
 */
package com.nortatec.tutv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Set in `onCreate` before `setContent` and before any request starts; every API call reads
     * it, so it must be assigned first.
     */
    private lateinit var identity: DeviceIdentity
    private val api = TuTvApi()

    /**
     * These fields are read inside `setContent`, so each assignment recomposes `TuTvApp`. They
     * must be written on the main thread, which is why the network work switches to IO and then
     * returns before assigning.
     */
    private var status by mutableStateOf<DeviceStatus>(DeviceStatus.Loading)
    private var selectedGroup by mutableStateOf<ContentGroup?>(null)
    private var selectedCategory by mutableStateOf<ContentCategory?>(null)
    private var selectedSeries by mutableStateOf<ContentItem?>(null)
    private var selectedSeason by mutableStateOf<SeriesSeason?>(null)
    private var itemsState by mutableStateOf<ItemsState>(ItemsState.Idle)
    private var seasonsState by mutableStateOf<SeasonsState>(SeasonsState.Idle)
    private var episodesState by mutableStateOf<ItemsState>(ItemsState.Idle)
    private var playerItem by mutableStateOf<ContentItem?>(null)
    private var previewItem by mutableStateOf<ContentItem?>(null)
    /**
     * Reset to true whenever the player opens or closes, so the next playback starts full screen.
     */
    private var fullScreenPlayer by mutableStateOf(true)
    private var appUpdate by mutableStateOf<AppUpdate?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the stored identity, or creates one, before the UI and the startup requests use
        // it.
        identity = DeviceIdentityStore.loadOrCreate(this)
        setContent {
            MaterialTheme {
                TuTvApp(
                    identity = identity,
                    status = status,
                    selectedGroup = selectedGroup,
                    selectedCategory = selectedCategory,
                    selectedSeries = selectedSeries,
                    selectedSeason = selectedSeason,
                    itemsState = itemsState,
                    seasonsState = seasonsState,
                    episodesState = episodesState,
                    playerItem = playerItem,
                    previewItem = previewItem,
                    fullScreenPlayer = fullScreenPlayer,
                    appUpdate = appUpdate,
                    onRefresh = ::refresh,
                    onGroupClicked = ::openGroup,
                    onCategoryClicked = ::openCategory,
                    onSeriesClicked = ::openSeries,
                    onSeasonClicked = ::openSeason,
                    onPlay = ::play,
                    onPreview = ::preview,
                    onClosePlayer = ::closePlayer,
                    onToggleFullScreenPlayer = ::toggleFullScreenPlayer,
                    onInstallUpdate = ::installUpdate,
                    onDismissUpdate = ::dismissUpdate,
                    onBack = ::back,
                )
            }
        }
        // Both coroutines start at once and run independently, so a failed registration does not
        // block the update offer.
        registerAndRefresh()
        checkForUpdate()
    }

    /**
     * Clears every selection and the player, then registers and refreshes in sequence. A failure
     * in either call becomes `DeviceStatus.Error`, using the fixed text when the exception has no
     * message.
     */
    private fun registerAndRefresh() {
        selectedGroup = null
        selectedCategory = null
        selectedSeries = null
        selectedSeason = null
        itemsState = ItemsState.Idle
        seasonsState = SeasonsState.Idle
        episodesState = ItemsState.Idle
        playerItem = null
        previewItem = null
        fullScreenPlayer = true
        status = DeviceStatus.Loading
        // `lifecycleScope` cancels this work when the activity is destroyed, so no state is
        // written afterwards.
        lifecycleScope.launch {
            status = runCatching {
                withContext(Dispatchers.IO) {
                    api.register(identity)
                    api.refresh(identity)
                }
            }.getOrElse { error ->
                DeviceStatus.Error(error.message ?: "No se pudo conectar")
            }
        }
    }

    /**
     * Does the same reset and register-then-refresh sequence as at startup, so a manual refresh
     * also re-registers the device.
     */
    private fun refresh() {
        selectedGroup = null
        selectedCategory = null
        selectedSeries = null
        selectedSeason = null
        itemsState = ItemsState.Idle
        seasonsState = SeasonsState.Idle
        episodesState = ItemsState.Idle
        playerItem = null
        previewItem = null
        fullScreenPlayer = true
        status = DeviceStatus.Loading
        lifecycleScope.launch {
            status = runCatching {
                withContext(Dispatchers.IO) {
                    api.register(identity)
                    api.refresh(identity)
                }
            }.getOrElse { error ->
                DeviceStatus.Error(error.message ?: "No se pudo conectar")
            }
        }
    }

    /**
     * Only changes the selection; no request is made here. Every deeper selection and the player
     * are cleared, so no stale category or series remains under the new group.
     */
    private fun openGroup(group: ContentGroup) {
        selectedGroup = group
        selectedCategory = null
        selectedSeries = null
        selectedSeason = null
        itemsState = ItemsState.Idle
        seasonsState = SeasonsState.Idle
        episodesState = ItemsState.Idle
        playerItem = null
        previewItem = null
        fullScreenPlayer = true
    }

    private fun openCategory(category: ContentCategory) {
        // A category opens only inside a selected group; otherwise the click is ignored.
        val group = selectedGroup ?: return
        selectedCategory = category
        selectedSeries = null
        selectedSeason = null
        playerItem = null
        previewItem = null
        itemsState = ItemsState.Loading
        seasonsState = SeasonsState.Idle
        episodesState = ItemsState.Idle
        lifecycleScope.launch {
            // The result, success or failure, lands only while its group and category are still
            // the selected ones, so an earlier, slower request cannot overwrite a later pick.
            runCatching {
                withContext(Dispatchers.IO) {
                    api.loadItems(identity, group, category.id)
                }
            }.takeIf { selectedGroup == group && selectedCategory == category }?.onSuccess { items ->
                previewItem = items.firstOrNull { item -> item.playable && item.streamUrl.isNotBlank() }
                itemsState = ItemsState.Ready(items)
            }?.onFailure { error ->
                itemsState = ItemsState.Error(error.message ?: "No se pudo cargar")
            }
        }
    }

    /**
     * Undoes one level per press, in priority order. For example, when an episode is playing full
     * screen, the first press shrinks the player, the second closes it, and the third leaves the
     * season.
     */
    private fun back() {
        when {
            playerItem != null && fullScreenPlayer -> fullScreenPlayer = false
            playerItem != null -> {
                playerItem = null
                fullScreenPlayer = true
            }
            selectedSeason != null -> {
                selectedSeason = null
                episodesState = ItemsState.Idle
                previewItem = null
            }
            selectedSeries != null -> {
                selectedSeries = null
                seasonsState = SeasonsState.Idle
            }
            selectedCategory != null -> {
                selectedCategory = null
                itemsState = ItemsState.Idle
                previewItem = null
            }
            else -> selectedGroup = null
        }
    }

    private fun play(item: ContentItem) {
        // Also setting the preview keeps this item shown once the player is closed.
        previewItem = item
        playerItem = item
        fullScreenPlayer = true
    }

    private fun openSeries(series: ContentItem) {
        selectedSeries = series
        selectedSeason = null
        // The previous seasons are replaced by a loading state right away, so the old series'
        // seasons never appear under the new one.
        seasonsState = SeasonsState.Loading
        episodesState = ItemsState.Idle
        previewItem = null
        lifecycleScope.launch {
            // Seasons load on IO; a failure keeps the series selected and shows an error state
            // instead of throwing. It lands only while its series is still the selected one.
            runCatching {
                withContext(Dispatchers.IO) {
                    api.loadSeriesSeasons(identity, series.id)
                }
            }.takeIf { selectedSeries == series }?.fold(
                onSuccess = { seasons -> SeasonsState.Ready(seasons) },
                onFailure = { error -> SeasonsState.Error(error.message ?: "No se pudo cargar temporadas") },
            )?.let { seasonsState = it }
        }
    }

    private fun openSeason(season: SeriesSeason) {
        // A season can only open while a series is selected, since the episodes request needs the
        // series id.
        val series = selectedSeries ?: return
        selectedSeason = season
        episodesState = ItemsState.Loading
        previewItem = null
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    api.loadSeriesEpisodes(identity, series.id, season.id)
                }
            }.takeIf { selectedSeries == series && selectedSeason == season }?.onSuccess { episodes ->
                previewItem = episodes.firstOrNull { item -> item.playable && item.streamUrl.isNotBlank() }
                episodesState = ItemsState.Ready(episodes)
            }?.onFailure { error ->
                episodesState = ItemsState.Error(error.message ?: "No se pudo cargar episodios")
            }
        }
    }

    private fun preview(item: ContentItem) {
        // Items that can't play, or that have no URL, leave the current preview unchanged.
        if (item.playable && item.streamUrl.isNotBlank()) previewItem = item
    }

    private fun closePlayer() {
        // The selection path is kept, so the user returns to the list the item was started from.
        playerItem = null
        fullScreenPlayer = true
    }

    private fun toggleFullScreenPlayer() {
        // Only switches the mode; `back` and `play` decide what the mode means when no item is
        // playing.
        fullScreenPlayer = !fullScreenPlayer
    }

    private fun checkForUpdate() {
        lifecycleScope.launch {
            appUpdate = runCatching {
                // Any failure yields null, so no update offer appears and no error is shown.
                withContext(Dispatchers.IO) { api.checkUpdate() }
            }.getOrNull()
        }
    }

    private fun installUpdate(update: AppUpdate) {
        // Hands the APK URL to whichever app handles ACTION_VIEW; this activity neither downloads
        // nor installs the file itself. With no such app the offer stays on screen.
        try {
            // If no app handles the view intent, the exception is swallowed and `appUpdate` stays
            // set, so the offer remains on screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl)))
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun dismissUpdate() {
        // Hides the offer for this activity instance only; `checkForUpdate` runs again each time
        // `onCreate` runs.
        appUpdate = null
    }
}
