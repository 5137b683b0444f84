package app.jalrira.remoteandroid

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The start screen: starts and stops sharing, shows the pairing code and status, and negotiates
 * a peer connection with each viewer. Signaling calls back on background threads, so views and
 * [peer] are touched only on the UI thread.
 */
class MainActivity : Activity(), Signaling.Listener {
    private lateinit var server: EditText
    private lateinit var toggle: Button
    private lateinit var code: TextView
    private lateinit var status: TextView

    /** The running session, or null while stopped. */
    @Volatile private var signaling: Signaling? = null
    private var peer: PeerConnection? = null

    /** Made for the first viewer, so that starting needs no media engine. */
    private val factory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                .createInitializationOptions()
        )
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        server = findViewById(R.id.server)
        toggle = findViewById(R.id.toggle)
        code = findViewById(R.id.code)
        status = findViewById(R.id.status)
        server.setText(BuildConfig.DEFAULT_SERVER)
        // A null signaling means stopped, so the same button starts and stops.
        toggle.setOnClickListener { if (signaling == null) start() else stop("Stopped") }
    }

    private fun start() {
        toggle.text = "Stop"
        status.text = "Connecting..."
        signaling = Signaling(server.text.toString().trim(), this).also { it.start() }
    }

    /** Ends the session, showing [reason]. */
    private fun stop(reason: String) {
        signaling?.close()
        // With signaling cleared, an onPeerJoined that arrives late returns early and negotiates
        // nothing.
        signaling = null
        closePeer()
        code.text = ""
        toggle.text = "Start"
        status.text = reason
    }

    private fun closePeer() {
        peer?.dispose()
        peer = null
    }

    /**
     * Signaling calls back off the UI thread, so every view change is posted with runOnUiThread.
     */
    override fun onCode(code: String) = runOnUiThread {
        this.code.text = code
        status.text = "Waiting for a viewer"
    }

    override fun onPeerJoined() {
        // Stopped while the join was in flight: there is no session to send an offer on.
        val session = signaling ?: return
        // fetchIceServers blocks on the network, so it runs here on the signaling thread.
        val servers = session.fetchIceServers()
        runOnUiThread {
            status.text = "Viewer joined"
            negotiate(session, servers)
        }
    }

    private fun negotiate(session: Signaling, servers: List<PeerConnection.IceServer>) {
        // Only one viewer is served at a time, so a new join drops any earlier connection first.
        closePeer()
        val pc = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(servers), IceSender(session)
        ) ?: return
        peer = pc
        // ICE gathers only for media sections: the offer carries one send-only video section.
        pc.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
        )
        // The offer is sent as soon as it is created and does not wait for the local description
        // to be set.
        pc.createOffer(object : SdpCallback() {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(SdpCallback(), desc)
                session.sendOffer(desc.description)
            }
        }, MediaConstraints())
    }

    /**
     * Only the peer is closed; the session and its code stay up for the next viewer.
     */
    override fun onPeerLeft() = runOnUiThread {
        closePeer()
        status.text = "Viewer left; waiting for the next one"
    }

    override fun onAnswer(sdp: String) = runOnUiThread {
        peer?.setRemoteDescription(
            SdpCallback(), SessionDescription(SessionDescription.Type.ANSWER, sdp)
        )
    }

    override fun onRemoteIce(candidate: IceCandidate) = runOnUiThread {
        peer?.addIceCandidate(candidate)
    }

    override fun onDegraded(reason: String) = runOnUiThread { status.text = reason }

    /**
     * A failure ends the session just as Stop does, with the reason shown instead of "Stopped".
     */
    override fun onFailed(reason: String) = runOnUiThread { stop(reason) }

    /** Shows a failed offer or description; success needs nothing more. */
    private open inner class SdpCallback : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        /**
         * A failure to create and a failure to set are reported the same way.
         */
        override fun onCreateFailure(error: String?) = onSetFailure(error)
        override fun onSetFailure(error: String?) = runOnUiThread { status.text = "WebRTC: $error" }
    }

    /** Sends each local candidate to the viewer; other events need nothing. */
    private class IceSender(private val session: Signaling) : PeerConnection.Observer {
        /**
         * Each candidate is forwarded as soon as it is found, without waiting for gathering to
         * finish.
         */
        override fun onIceCandidate(candidate: IceCandidate) = session.sendIce(candidate)
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
