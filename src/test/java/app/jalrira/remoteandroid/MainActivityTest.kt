/*
 * Drives MainActivity through its toggle button against a MockWebServer, then exercises Signaling
 * directly with a listener that records every callback. Each test enqueues responses in the order
 * the client asks for them: the pairing body first, then the websocket upgrade that hands the
 * agent's socket to a ServerSide. The Robolectric main looper is paused, so anything posted with
 * runOnUiThread shows on screen only when await idles it. ServerSide queues the frames the agent
 * sends, which tests poll, and exposes its open socket so tests can push frames back to the agent.
 */
package app.jalrira.remoteandroid

import android.os.Looper.getMainLooper
import android.widget.TextView
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate

/** What MainActivity's button does, then Signaling's own rules, against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private val agent = ServerSide()
    /**
     * The URL without its trailing slash, so that paths such as /api/pair/create can be appended
     * to it.
     */
    private val base = server.url("").toString().trimEnd('/')
    /**
     * Built as a field, so each test method gets a fresh activity pointed at its own server.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        findViewById<TextView>(R.id.server).text = base
    }

    @After fun tearDown() = server.shutdown()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tapToggle() = activity.findViewById<TextView>(R.id.toggle).performClick()

    /** Runs the paused main looper until the view [id] shows [expected]. */
    private fun await(id: Int, expected: String) {
        val deadline = System.currentTimeMillis() + 10_000
        // Idling runs the posted UI tasks, and sleeping lets the background signaling threads post
        // more, until the text matches or 10 seconds pass.
        while (text(id) != expected && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(expected, text(id))
    }

    private fun enqueuePairing() {
        // The code and secret from this body must reappear in the websocket query that
        // startSharing checks.
        server.enqueue(MockResponse().setBody("""{"code":"123456","secret":"s3"}"""))
        server.enqueue(MockResponse().withWebSocketUpgrade(agent))
    }

    private fun startSharing() {
        enqueuePairing()
        tapToggle()
        await(R.id.code, "123456")
        // takeRequest returns requests in arrival order, so the pairing POST must come before the
        // socket request.
        assertEquals("/api/pair/create", server.takeRequest().path)
        assertEquals("/ws?code=123456&role=agent&secret=s3", server.takeRequest().path)
    }

    @Test fun startShowsTheCodeAndStopSaysBye() {
        startSharing()
        // Waits until the socket is open, so that stopping has a live connection on which to say
        // bye.
        agent.socket()
        tapToggle()
        assertEquals("""{"type":"bye"}""", agent.frames.poll(5, SECONDS))
        // ServerSide records the agent's close as it arrives and answers it, so bye is followed by
        // a normal close with code 1000.
        assertEquals("close 1000", agent.frames.poll(5, SECONDS))
        assertEquals("" to "Start", text(R.id.code) to text(R.id.toggle))
    }

    @Test fun refusedPairingEndsTheSession() {
        // A refused pairing reaches onFailed, so the whole session stops and its reason becomes
        // the status.
        server.enqueue(MockResponse().setResponseCode(500))
        tapToggle()
        await(R.id.status, "pairing failed (500)")
        assertEquals("Start", text(R.id.toggle))
    }

    @Test fun viewerJoinsAndLeaves() {
        startSharing()
        // This 503 answers the ICE fetch that onPeerJoined makes on the signaling thread.
        server.enqueue(MockResponse().setResponseCode(503))
        agent.socket().send("""{"type":"peer-joined"}""")
        assertEquals("/api/ice", server.takeRequest(5, SECONDS)?.path)
        // WebRTC's native engine is built for phones: negotiation starts and fails to load it here.
        assertThrows(UnsatisfiedLinkError::class.java) { await(R.id.status, "Viewer joined") }
        // The status was set before negotiate threw, because the posted block sets the text first.
        assertEquals("Viewer joined", text(R.id.status))
        agent.socket().send("""{"type":"peer-left"}""")
        await(R.id.status, "Viewer left; waiting for the next one")
        // onPeerLeft only drops the peer, so the pairing code stays on screen for the next viewer.
        assertEquals("123456", text(R.id.code))
    }

    @Test fun droppedSocketReconnects() {
        startSharing()
        // The second upgrade answers the reconnect that follows the server closing with 1001.
        server.enqueue(MockResponse().withWebSocketUpgrade(ServerSide()))
        agent.socket().close(1001, "restart")
        await(R.id.status, "signaling closed (1001) - reconnecting in 2s")
        assertEquals("/ws?code=123456&role=agent&secret=s3", server.takeRequest(5, SECONDS)?.path)
    }

    /** Signaling's callbacks as "name arguments"; a candidate reads mid:index:sdp:url:adapter. */
    private val events = LinkedBlockingQueue<String>()

    private fun pairedSignaling(): Signaling {
        enqueuePairing()
        // The proxy implements every Listener method as "name args" and returns null, so no real
        // listener class is needed.
        val signaling = Signaling(base, Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(Signaling.Listener::class.java)
        ) { _, method, args -> events.add("${method.name} ${args?.joinToString() ?: ""}".trim()); null } as Signaling.Listener)
        signaling.start()
        assertEquals("onCode 123456", events.poll(5, SECONDS))
        agent.socket()
        // Drains the pairing and socket requests, so the next takeRequest in a test sees only its
        // own request.
        repeat(2) { server.takeRequest() }
        return signaling
    }

    @Test fun framesGoBothWays() {
        val signaling = pairedSignaling()
        listOf(
            """{"type":"welcome","peerPresent":false}""",
            """{"type":"welcome","peerPresent":true}""",
            """{"type":"peer-joined"}""",
            "not json",
            """{"type":"answer","sdp":"v=0"}""",
            """{"type":"ice","candidate":{"candidate":"c1","sdpMid":null}}""",
            """{"type":"peer-left"}""",
            """{"type":"bye"}""",
        ).forEach(agent.socket()::send)
        // A welcome that has a viewer counts as a join, and bye counts as a leave. A candidate
        // with a null sdpMid and no index reads null:0 with an empty url.
        val expected = listOf("onPeerJoined", "onPeerJoined", "onAnswer v=0", "onRemoteIce null:0:c1::UNKNOWN",
            "onPeerLeft", "onPeerLeft")
        assertEquals(expected, List(expected.size) { events.poll(5, SECONDS) })
        // Nothing more: the welcome without a viewer and "not json" were dropped.
        assertEquals(null, events.poll(200, MILLISECONDS))

        signaling.sendOffer("v=0")
        signaling.sendIce(IceCandidate("0", 1, "c1"))
        assertEquals("""{"type":"offer","sdp":"v=0"}""", agent.frames.poll(5, SECONDS))
        assertEquals("""{"type":"ice","candidate":{"candidate":"c1","sdpMid":"0","sdpMLineIndex":1}}""",
            agent.frames.poll(5, SECONDS))
        signaling.close()
    }

    @Test fun iceServersComeFromTheServerOrFallBackToStun() {
        val signaling = pairedSignaling()
        server.enqueue(MockResponse().setBody("""{"iceServers":[{"urls":"stun:a"},
            {"urls":["turn:b","turns:c"],"username":"u","credential":"p"}]}"""))
        // Destructuring takes the first two servers in the order the response lists them.
        val (stun, turn) = signaling.fetchIceServers()
        assertEquals(listOf("stun:a"), stun.urls)
        assertEquals(listOf("turn:b", "turns:c", "u", "p"), turn.urls + turn.username + turn.password)
        // The ICE request identifies the agent by the same code and secret that pairing returned.
        assertEquals("""{"code":"123456","role":"agent","secret":"s3"}""", server.takeRequest().body.readUtf8())

        // A failed fetch and a server entry with no urls both fall back to the single STUN
        // address.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"iceServers":[{"username":"u"}]}"""))
        repeat(2) {
            assertEquals(listOf("stun:stun.cloudflare.com:3478"), signaling.fetchIceServers().single().urls)
        }
        signaling.close()
    }
}

/** The server's end of the agent's socket: records what arrives and answers the agent's close. */
class ServerSide : WebSocketListener() {
    val frames = LinkedBlockingQueue<String>()
    private val opened = CompletableFuture<WebSocket>()

    /**
     * Blocks for up to 5 seconds until onOpen has delivered the socket.
     */
    fun socket(): WebSocket = opened.get(5, SECONDS)

    override fun onOpen(webSocket: WebSocket, response: Response) {
        opened.complete(webSocket)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        frames.add(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        frames.add("close $code")
        // Answering the close completes the closing handshake, so the agent's side can finish.
        webSocket.close(1000, null)
    }
}
