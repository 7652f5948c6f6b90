/*
 * Tests PlayerServiceManager's client side against a real PlayerService running in one process.
 * RemoteBinder wraps the service's binder so that calls pass through transact and death recipients
 * are kept. Its die() stands for the death of the service's process. The init block makes
 * bindService return that wrapper, and @After kills it, so each test ends with the manager
 * unbound. idle() drains the main looper, then the heart-beat thread's looper, then the main
 * looper again, so heartbeats and the replies posted back are all handled.
 */
package com.syvonix.lib.applet.media.video

import android.content.ComponentName
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** PlayerService's binder as the client's process holds it: calls cross by transact, and the host reports the service process's death. */
class RemoteBinder(private val local: IBinder) : Binder() {
    private val recipients = mutableListOf<IBinder.DeathRecipient>()

    /**
     * Forwarding through transact sends each call as Parcels, the way a call from another process
     * arrives.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = local.transact(code, data, reply, flags)

    /**
     * Recipients are only recorded, and none runs until die().
     */
    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
        recipients.add(recipient)
    }

    /**
     * The list is copied and cleared before notifying, so each recipient runs once per death. A
     * recipient that links again inside binderDied neither breaks the loop nor runs twice.
     */
    fun die() = recipients.toList().also { recipients.clear() }.forEach { it.binderDied() }
}

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val serviceController = Robolectric.buildService(PlayerService::class.java).create()
    private val service: PlayerService = serviceController.get()
    private val remote = RemoteBinder(service.onBind(null))

    init {
        // From here on, bindService for PlayerService connects to the wrapper rather than to the
        // service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), remote)
    }

    /**
     * Killing the binder after each test leaves PlayerServiceManager unbound, because its state
     * outlives the test instance.
     */
    @After
    fun serviceDies() {
        remote.die()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idle(duration: Duration = Duration.ZERO) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        // first() throws unless the manager has started a thread named heart-beat; draining the
        // main looper afterwards handles replies that thread posted back.
        shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "heart-beat" }).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The list gets each context the callback delivers and stays empty while none has arrived.
     */
    private fun create(pageId: Int, playerId: String): MutableList<PlayerContext> =
        mutableListOf<PlayerContext>().also { got -> PlayerServiceManager.createPlayerContext(app, pageId, playerId) { got.add(it) } }

    @Test
    fun createPlayerContextBindsTheServiceWhichMakesOnePlayerPerKey() {
        val first = create(1, "v1")
        // A second create for the same key before binding completes gets no callback, and the
        // service holds one player per (pageId, playerId) pair.
        val repeated = create(1, "v1")
        idle()
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(PlayerServiceManager.isBound)
        assertEquals(1, first.size)
        assertTrue(repeated.isEmpty())
        assertEquals(1, service.players.size)
        assertEquals(StorageUtil.getImageLoaderPath(app), service.players[1 to "v1"]!!.storage!!.path)

        // Once the service is bound, a create for a known key answers at once with the same
        // context and makes no new player.
        val again = create(1, "v1")
        assertSame(first.single(), again.single())
        assertEquals(1, service.players.size)
    }

    @Test
    fun obtainThrowsBeforeCreateWaitsWhilePendingAndAnswersWhenReady() {
        // obtain throws IllegalStateException before any create, waits while a create is pending,
        // and answers without idling once the context is ready.
        assertTrue(runCatching { PlayerServiceManager.obtainPlayerContext(2, "v2") {} }.exceptionOrNull() is IllegalStateException)
        val created = create(2, "v2")
        val obtained = mutableListOf<PlayerContext>()
        PlayerServiceManager.obtainPlayerContext(2, "v2") { obtained.add(it) }
        assertTrue(obtained.isEmpty())
        idle()
        assertSame(created.single(), obtained.single())
        PlayerServiceManager.obtainPlayerContext(2, "v2") { obtained.add(it) }
        assertEquals(2, obtained.size)
    }

    @Test
    fun releasePlayerContextReleasesTheServicesPlayer() {
        create(3, "v3")
        idle()
        // No idle is needed: the manager's record and the service's player are both gone as soon
        // as release returns.
        PlayerServiceManager.releasePlayerContext(3, "v3")
        assertNull(PlayerServiceManager.getPlayerContext(3, "v3"))
        assertTrue(service.players.isEmpty())
    }

    @Test
    fun heartbeatsKeepTheServiceUntilItsClientDiesThenItStops() {
        create(4, "v4")
        idle()
        // Forty one-second steps with heartbeats running never make the service stop itself.
        for (second in 1..40) idle(Duration.ofSeconds(1))
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertEquals(1, service.players.size)

        // die() runs the recipient the manager linked, which unbinds and drops the manager's
        // contexts; with no more heartbeats, the service stops itself and clears its players
        // within eleven more seconds.
        remote.die()
        idle()
        assertFalse(PlayerServiceManager.isBound)
        assertNull(PlayerServiceManager.getPlayerContext(4, "v4"))
        for (second in 1..11) idle(Duration.ofSeconds(1))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(service.players.isEmpty())
    }

    @Test
    fun afterTheServiceDiesTheNextCreateBindsAgain() {
        create(5, "v5")
        idle()
        remote.die()
        idle()
        // Clearing the started services means nextStartedService can show only the start made by
        // the new create.
        shadowOf(app).clearStartedServices()
        val again = create(5, "v5")
        idle()
        assertNotNull(shadowOf(app).nextStartedService)
        assertEquals(1, again.size)
        assertTrue(PlayerServiceManager.isBound)
    }
}
