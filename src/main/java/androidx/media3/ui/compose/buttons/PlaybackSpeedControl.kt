package androidx.media3.ui.compose.buttons

import androidx.compose.runtime.Composable
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.compose.state.PlaybackSpeedState
import androidx.media3.ui.compose.state.rememberPlaybackSpeedState

/**
 * A composable that allows to change the playback speed of a [Player].
 *
 * @param player The [Player] to control.
 * @param content The composable content that takes a [PlaybackSpeedState] as input and displays the
 *   speed control UI.
 */
@Composable
@UnstableApi
public fun PlaybackSpeedControl(player: Player, content: @Composable (PlaybackSpeedState) -> Unit) {
  // The state is remembered per composition and keyed to player, so recomposition reuses it
  // instead of building a new one.
  val playbackSpeedState: PlaybackSpeedState = rememberPlaybackSpeedState(player = player)
  // content runs on every recomposition with that same state object.
  content(playbackSpeedState)
}
