/*
 * getPlayer makes a player on first use of a key and hands the same one back after; a player's
 * release removes it from the shared map. Binder threads and the main-thread timeout both touch
 * that map, so every access holds its lock. heartBeat keeps exactly one timeout pending.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.StorageConfig

/**
 * Hosts the pages' video players, one per (pageId, playerId). Once heartbeats have begun, a
 * silence of HEART_BEAT_TIMEOUT releases every player and stops the service.
 */
class PlayerService : Service() {

    internal val players = hashMapOf<Pair<Int, String>, Player>()
    private val handler = Handler(Looper.getMainLooper())
    private val heartBeatTimeout = Runnable {
        // Copies the players under the lock and releases them outside it, as each release takes
        // the same lock to remove itself.
        synchronized(players) { players.values.toList() }.forEach { it.release() }
        stopSelf()
    }

    private val binder = object : IPlayerService.Stub() {

        override fun getPlayer(pageId: Int, playerId: String): IPlayer = synchronized(players) {
            // A repeated (pageId, playerId) returns the existing Player, so callers asking for one
            // key share it.
            players.getOrPut(pageId to playerId) { Player(pageId to playerId) }
        }

        override fun heartBeat() {
            // Removing first leaves one pending timeout, pushed 10 s past the latest beat.
            handler.removeCallbacks(heartBeatTimeout)
            handler.postDelayed(heartBeatTimeout, HEART_BEAT_TIMEOUT)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        handler.removeCallbacks(heartBeatTimeout)
        super.onDestroy()
    }

    internal inner class Player(private val key: Pair<Int, String>) : IPlayer.Stub() {

        var storage: StorageConfig? = null
            private set

        override fun setStorageConfig(config: StorageConfig?) {
            storage = config
        }

        override fun release() {
            // Removes only its own key; a second release finds nothing to remove.
            synchronized(players) { players.remove(key) }
        }
    }

    companion object {
        /** Beats come every 3 s; this many ms without one means the client is gone. */
        const val HEART_BEAT_TIMEOUT = 10_000L
    }
}
