/*
 * Plays one video from the app assets in an endless loop through ExoPlayer. The constructor only
 * stores the view. initializePlayer then builds the player, attaches its output, wires an
 * asset-backed progressive media source and starts playback.
 */
package com.pelnorex.poseestimation

import android.app.Activity
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.AssetDataSource
import com.google.android.exoplayer2.upstream.DataSource

class ExoPlayerHelper(playerView: PlayerView) {

  private var playerView: PlayerView? = playerView
  private var surfaceTexture: SurfaceTexture? = null

  private var exoPlayer: SimpleExoPlayer? = null

  /**
   * Each call builds a new player and replaces the stored reference. Playback begins once
   * preparation finishes, because playWhenReady is set to true.
   */
  fun initializePlayer(activity:Activity){
    exoPlayer = SimpleExoPlayer.Builder(activity).build()
    exoPlayer!!.apply {
      repeatMode = Player.REPEAT_MODE_ALL
      addListener(playerListener)
      // The player view takes priority. A raw Surface over the texture is used only when there is
      // no view and a texture exists.
      if (playerView != null) {
        playerView!!.player = exoPlayer
      } else if (surfaceTexture != null) {
        exoPlayer!!.setVideoSurface(Surface(surfaceTexture))
      }
    }
    // Every data source the factory creates reads from the app assets, so the URI below must name
    // a file bundled there.
    val dataSourceFactory: DataSource.Factory = object : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return AssetDataSource(activity)
        }
    }

    val extractorsFactory = DefaultExtractorsFactory()
    val source: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
      .createMediaSource(MediaItem.fromUri(Uri.parse("assets:///42SvoGdhmBM_cropped.mp4")))

    // resetPosition is true and resetState is false, so playback starts from the default position
    // and the rest of the player state is kept.
    exoPlayer!!.prepare(source, true, false)
    exoPlayer!!.playWhenReady = true
    exoPlayer!!.repeatMode = Player.REPEAT_MODE_ALL
  }
  private val playerListener: Player.Listener = object : Player.Listener {

  }
}
