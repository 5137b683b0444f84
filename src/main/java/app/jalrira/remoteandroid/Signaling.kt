/*
 * Runs the agent side of a pairing handshake: a POST gets a code and secret, then a WebSocket
 * keyed by them carries the SDP offer, the answer and ICE candidates in both directions. Pairing
 * and every reconnect run on one scheduled worker thread, while socket callbacks arrive on
 * OkHttp's threads. createPairing must have stored code and secret before openSocket or
 * fetchIceServers read them. The volatile closed flag, set by close, stops later reconnects and
 * most listener callbacks.
 */
package app.jalrira.remoteandroid

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection.IceServer

/**
 * Thin signaling client.
 *
 * Lifecycle: create a pairing (POST /api/pair/create) -> got a code ->
 * open <base>/ws?code=CODE&role=agent&secret=SECRET -> send offer,
 * receive answer + trickled ICE.
 *
 * Resilience: if the socket drops, we reconnect with exponential backoff,
 * giving up after MAX_RECONNECTS attempts.
 */
class Signaling(
    private val serverBase: String,
    private val listener: Listener
) {
    interface Listener {
        fun onCode(code: String)
        fun onPeerJoined()
        fun onPeerLeft()
        fun onAnswer(sdp: String)
        fun onRemoteIce(candidate: IceCandidate)
        /** Transient signaling trouble (e.g. reconnecting) while we may still pair. */
        fun onDegraded(reason: String)
        /** Unrecoverable; session must stop. */
        fun onFailed(reason: String)
    }

    // OkHttp lifts the read timeout once a WebSocket is upgraded.
    private val http = OkHttpClient.Builder()
        .readTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * A single thread means the initial pairing and every scheduled reconnect run one at a time,
     * never overlapping.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @Volatile private var code: String? = null
    @Volatile private var secret: String? = null

    @Volatile private var socket: WebSocket? = null
    @Volatile private var closed = false

    /**
     * Counts consecutive reconnect attempts; onOpen resets it, so backoff starts over after any
     * successful connection.
     */
    @Volatile private var reconnects = 0

    fun start() {
        worker.execute {
            try {
                createPairing()
                // close() may have run during the blocking POST, in which case no socket is
                // opened.
                if (!closed) openSocket()
            } catch (e: Exception) {
                Log.e(TAG, "signaling start failed", e)
                // Any failure of the POST, a non-2xx status, malformed JSON or a missing key lands
                // here and ends the session from the worker thread.
                listener.onFailed(e.message ?: "could not reach the server")
            }
        }
    }

    private fun createPairing() {
        val resp = http.newCall(
            Request.Builder()
                .url("$serverBase/api/pair/create")
                .post(ByteArray(0).toRequestBody())
                .build()
        ).execute()
        resp.use { r ->
            val body = r.body?.string() ?: ""
            if (!r.isSuccessful) throw IllegalStateException("pairing failed (${r.code})")
            // JSONObject and getString throw on a malformed body or missing key, and the exception
            // propagates to start's catch.
            val json = JSONObject(body)
            code = json.getString("code")
            secret = json.getString("secret")
        }
        if (!closed) listener.onCode(code!!)
    }

    private fun openSocket() {
        val rawWs = "$serverBase/ws?code=${code}&role=agent&secret=${secret}"
        val wsUrl = rawWs.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val req = Request.Builder().url(wsUrl).build()
        socket = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnects = 0
            }
            override fun onMessage(webSocket: WebSocket, text: String) = onSignal(text)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (closed) return
                Log.w(TAG, "socket failure", t)
                // Called on an OkHttp thread; the reconnect itself is handed to the worker.
                scheduleReconnect(t.message ?: "signaling connection lost")
            }
            // OkHttp calls onClosed only once both sides have sent a close.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal 1000 close so that onClosed then fires.
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (closed) return
                // A server-initiated close counts toward the same reconnect limit as a failure.
                scheduleReconnect("signaling closed ($code)")
            }
        })
    }

    private fun scheduleReconnect(reason: String) {
        if (closed) return
        // With MAX_RECONNECTS at 8, the ninth consecutive drop without a successful open reports
        // failure instead of retrying.
        if (reconnects >= MAX_RECONNECTS) {
            listener.onFailed("$reason (gave up after $reconnects attempts)")
            return
        }
        // The shift is capped at 5, so reconnects 0..7 wait 2, 4, 8, 16, 32, 64, 64 and 64
        // seconds.
        val delay = BACKOFF_MS shl reconnects.coerceAtMost(5)
        reconnects++
        listener.onDegraded("$reason - reconnecting in ${delay / 1000}s")
        Log.i(TAG, "reconnecting in ${delay}ms (attempt $reconnects)")
        // Delayed tasks still run after worker.shutdown(), so this check of closed is what stops a
        // reconnect scheduled before close().
        worker.schedule({
            if (closed) return@schedule
            try {
                openSocket()
            } catch (e: Exception) {
                // Synchronous errors, such as an invalid URL rejected by Request.Builder, count as
                // another attempt.
                scheduleReconnect(e.message ?: "reconnect failed")
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    private fun onSignal(text: String) {
        // Messages that are not JSON are dropped silently.
        val msg = try { JSONObject(text) } catch (e: Exception) { return }
        // A missing or unknown type is ignored; "welcome" reports a peer only when peerPresent is
        // true.
        when (msg.optString("type")) {
            "welcome" -> if (msg.optBoolean("peerPresent")) listener.onPeerJoined()
            "peer-joined" -> listener.onPeerJoined()
            "peer-left" -> listener.onPeerLeft()
            "answer" -> listener.onAnswer(msg.optString("sdp"))
            "ice" -> parseCandidate(msg.optJSONObject("candidate"))?.let(listener::onRemoteIce)
            "bye" -> listener.onPeerLeft()
            else -> { /* ignore */ }
        }
    }

    private fun parseCandidate(json: JSONObject?): IceCandidate? {
        json ?: return null
        // A candidate whose line is absent or empty is dropped rather than passed on.
        val sdp = json.optString("candidate").takeIf { it.isNotEmpty() } ?: return null
        // The isNull check keeps a JSON null sdpMid from being turned into text; a missing
        // sdpMLineIndex defaults to 0.
        val mid = if (json.isNull("sdpMid")) null else json.optString("sdpMid")
        return IceCandidate(mid, json.optInt("sdpMLineIndex", 0), sdp)
    }

    /**
     * Fetch short-lived TURN credentials from the server.
     * Falls back to a public STUN server on any failure.
     */
    fun fetchIceServers(): List<IceServer> {
        // Blocking network call, so it must run off the main thread; code and secret are still
        // null if pairing has not completed.
        val req = JSONObject()
            .put("code", code)
            .put("role", "agent")
            .put("secret", secret)
        val request = Request.Builder()
            .url("$serverBase/api/ice")
            .post(req.toString().toRequestBody(JSON_MEDIA))
            .build()
        // Any exception, including a missing iceServers array or bad JSON, falls back to the STUN
        // list.
        return try {
            val resp = http.newCall(request).execute()
            resp.use { r ->
                if (!r.isSuccessful) {
                    Log.w(TAG, "TURN unavailable (${r.code}); falling back to STUN")
                    // This return leaves fetchIceServers from inside the inline use block, which
                    // still closes the response.
                    return fallbackServers()
                }
                val json = JSONObject(r.body!!.string())
                val servers = json.getJSONArray("iceServers")
                // If every entry was skipped, the STUN fallback is used instead of an empty list.
                buildServers(servers).ifEmpty { fallbackServers() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "TURN request failed; falling back to STUN", e)
            fallbackServers()
        }
    }

    private fun buildServers(array: JSONArray): List<IceServer> {
        val out = mutableListOf<IceServer>()
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            val urls = mutableListOf<String>()
            // urls may be a single string or an array; any other type leaves the list empty and
            // the entry is skipped.
            when (val u = entry.opt("urls")) {
                is String -> urls.add(u)
                is JSONArray -> for (j in 0 until u.length()) urls.add(u.getString(j))
            }
            if (urls.isEmpty()) continue
            val builder = IceServer.builder(urls)
            // Blank username and credential are not set, so plain STUN entries without credentials
            // still build.
            entry.optString("username").takeIf { it.isNotEmpty() }?.let { builder.setUsername(it) }
            entry.optString("credential").takeIf { it.isNotEmpty() }?.let { builder.setPassword(it) }
            out.add(builder.createIceServer())
        }
        return out
    }

    private fun fallbackServers(): List<IceServer> = listOf(
        IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()
    )

    fun sendOffer(sdp: String) = send(JSONObject().put("type", "offer").put("sdp", sdp))

    fun sendIce(candidate: IceCandidate) = send(
        JSONObject().put("type", "ice").put(
            "candidate", JSONObject()
                .put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
        )
    )

    private fun send(json: JSONObject) {
        // While no socket exists, before openSocket or after close, the message is silently
        // dropped.
        socket?.send(json.toString())
    }

    fun close() {
        // Set first so that the callbacks triggered by closing the socket do not schedule a
        // reconnect.
        closed = true
        // Sent before close() so the bye is queued ahead of the close frame.
        send(JSONObject().put("type", "bye"))
        socket?.close(1000, "session ended")
        socket = null
        worker.shutdown()
    }

    companion object {
        private const val TAG = "Signaling"
        private const val MAX_RECONNECTS = 8
        private const val BACKOFF_MS = 2_000L
        private val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
