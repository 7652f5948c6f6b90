/*
 * Pairs a context with a player binder; release goes straight to the player.
 */
package com.syvonix.lib.applet.media.video.client

import android.content.Context
import com.syvonix.lib.applet.media.video.IPlayer

/**
 * The client's handle on a player that PlayerService hosts.
 */
class PlayerContext(val context: Context, private val player: IPlayer) {

    fun release() {
        player.release()
    }
}
