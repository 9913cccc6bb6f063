package androidx.media3.ui.compose.indicators

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.compose.state.ProgressStateWithTickCount
import androidx.media3.ui.compose.state.rememberProgressStateWithTickCount
import kotlinx.coroutines.CoroutineScope

/**
 * A composable that displays the progress of a [Player].
 *
 * @param player The [Player] to observe.
 * @param totalTickCount The total number of ticks that should be used to represent the entire
 *   duration.
 * @param scope The [CoroutineScope] used to launch the jobs.
 * @param content The composable content that takes a [ProgressStateWithTickCount] as input and
 *   displays the progress indicator UI.
 */
@Composable
@UnstableApi
public fun ProgressIndicator(
  player: Player,
  totalTickCount: Int = 0,
  scope: CoroutineScope = rememberCoroutineScope(),
  content: @Composable (ProgressStateWithTickCount) -> Unit,
) {
  // The default rememberCoroutineScope is cancelled when this composable leaves composition, which
  // also cancels any jobs the state launched in it.
  val progressState: ProgressStateWithTickCount =
    rememberProgressStateWithTickCount(
      player = player,
      totalTickCount = totalTickCount,
      scope = scope,
    )
  // totalTickCount defaults to 0 and is passed through unchanged.
  content(progressState)
}
