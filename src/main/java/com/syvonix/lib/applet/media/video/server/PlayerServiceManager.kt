/*
 * Keeps one bound connection to PlayerService and hands out one PlayerContext per page id and
 * player id pair. Calls that need the service go through runWithPlayer: they run at once when
 * bound, and otherwise wait in pendingTasks until onServiceConnected stores the service, starts
 * the heartbeat and runs them. The heartbeat runs on its own thread. playerContexts holds an empty
 * Wrapper while a player is being created. Binder death clears the contexts, the service reference
 * and the heartbeat, so the next request binds again.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import com.syvonix.lib.applet.extensions.collection.forEachItem
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.StorageConfig
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.utils.StorageUtil
import java.util.LinkedList

object PlayerServiceManager {

    private var playerService: IPlayerService? = null
    private var heartBeatActive = false
    private val deathRecipient = DeathListener
    private val pendingTasks = LinkedList<Runnable>()
    private val heartBeatThread = HandlerThread("heart-beat").apply {
        start()
    }
    private val heartBeatHandler = Handler(heartBeatThread.looper)
    private val heartBeatRunnable = object : Runnable {

        override fun run() {
            // Checking the flag here means a run already scheduled stops rescheduling itself once
            // stopHeartBeat clears it.
            if (heartBeatActive) {
                playerService?.heartBeat()
                heartBeatHandler.postDelayed(this, 3_000L)
            }
        }
    }

    private val playerContexts = hashMapOf<Key, Wrapper>()

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceDisconnected(name: ComponentName?) {
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val player = IPlayerService.Stub.asInterface(service)
            player.asBinder().linkToDeath(deathRecipient, 0)
            // playerService must be set before the queued tasks run, because every queued task
            // reads it with !!. With it set, a create call made from inside a task sees isBound
            // and runs at once instead of queueing again.
            playerService = player
            startHeartBeat()
            // Run the tasks that waited for the service connection
            pendingTasks.forEachItem { it.run() }
            pendingTasks.clear()
        }
    }

    val isBound: Boolean
        get() = playerService != null

    private val hasPendingTasks: Boolean
        get() = pendingTasks.isNotEmpty()

    private fun startHeartBeat() {
        if (heartBeatActive) {
            return
        }
        // The first heartbeat comes 15 seconds after connecting, and each one after that comes 3
        // seconds later.
        heartBeatHandler.postDelayed(heartBeatRunnable, 15_000L)
        heartBeatActive = true
    }

    private fun stopHeartBeat() {
        if (heartBeatActive) {
            heartBeatHandler.removeCallbacks(heartBeatRunnable)
            heartBeatActive = false
        }
    }

    private fun runWithPlayer(context: Context, onReady: (IPlayerService) -> Unit) {
        when {
            isBound -> {
                onReady(playerService!!)
            }
            // Queued tasks mean a bind has already been requested, so this call only waits for it
            // instead of binding a second time.
            hasPendingTasks -> {
                pendingTasks.add(OnPlayerReadyTask(onReady))
            }
            else -> {
                val intent = Intent(context, PlayerService::class.java)
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                // Also starting the service keeps it running under Android's started-service
                // rules, not only while the binding lasts.
                context.startService(intent)
                pendingTasks.add(OnPlayerBoundTask(onReady))
            }
        }
    }

    private fun createPlayer(context: Context, pageId: Int, playerId: String, onCreated: (IPlayer) -> Unit) {
        runWithPlayer(context) { service ->
            val player = service.getPlayer(pageId, playerId).apply {
                setStorageConfig(StorageConfig(StorageUtil.getImageLoaderPath(context)))
            }
            onCreated(player)
        }
    }

    fun getPlayerContext(pageId: Int, playerId: String): PlayerContext? =
        playerContexts[Key(pageId, playerId)]?.player

    fun createPlayerContext(
        context: Context,
        pageId: Int,
        playerId: String,
        onGet: (PlayerContext) -> Unit
    ) {
        val key = Key(pageId, playerId)
        val wrapper = playerContexts[key]
        if (wrapper == null) {
            // The empty Wrapper marks creation as in progress. A second call for the same key
            // before the player arrives finds it and calls onGet zero times; obtainPlayerContext
            // is the way to wait for it.
            playerContexts[key] = Wrapper()
            createPlayer(context, pageId, playerId) { player ->
                val playerContext = PlayerContext(context, player)
                // If the key was released while the player was being created, the context is not
                // stored, but onGet still gets it.
                playerContexts[key]?.player = playerContext
                onGet(playerContext)
            }
        } else {
            wrapper.player?.let { onGet(it) }
        }
    }

    fun obtainPlayerContext(pageId: Int, playerId: String, onGet: (PlayerContext) -> Unit) {
        val key = Key(pageId, playerId)
        val wrapper = playerContexts[key]
            ?: throw IllegalStateException("You need call createPlayerContext before obtainPlayerContext")
        if (wrapper.player == null) {
            // The task joins the queue behind the bind task that creates this player, so the
            // context exists by the time the task runs.
            pendingTasks.add(PlayerObtainTask(pageId, playerId, onGet))
        } else {
            getPlayerContext(pageId, playerId)?.let(onGet)
        }
    }

    fun releasePlayerContext(pageId: Int, playerId: String) {
        // remove returns null for an unknown key, so releasing twice does nothing.
        playerContexts.remove(Key(pageId, playerId))?.release()
    }

    /**
     * Data-class equality lets a new Key with the same values find an existing map entry.
     */
    private data class Key(val pageId: Int, val playerId: String)

    private data class Wrapper(var player: PlayerContext? = null) {

        fun release() {
            player?.release()
            player = null
        }
    }

    private class OnPlayerReadyTask(private val onReady: (IPlayerService) -> Unit) : Runnable {

        override fun run() {
            onReady(PlayerServiceManager.playerService!!)
        }
    }

    private class OnPlayerBoundTask(private val onReady: (IPlayerService) -> Unit) : Runnable {

        override fun run() {
            onReady(PlayerServiceManager.playerService!!)
        }
    }

    private object DeathListener : IBinder.DeathRecipient {

        override fun binderDied() {
            // Called on a binder thread; the state below belongs to the main thread.
            Handler(Looper.getMainLooper()).post {
                PlayerServiceManager.stopHeartBeat()
                // The contexts are dropped without release(), and later calls must create them
                // again.
                PlayerServiceManager.playerContexts.clear()
                PlayerServiceManager.playerService = null
            }
        }

    }

    private class PlayerObtainTask(
        private val pageId: Int,
        private val playerId: String,
        private val onGet: (PlayerContext) -> Unit
    ) : Runnable {

        override fun run() {
            PlayerServiceManager.getPlayerContext(pageId, playerId)?.let(onGet)
        }
    }

}
