/*
 * Stand-in for the WebRTC Android library: a peer connection without network. Offers/answers are
 * SDP built from the added local streams; a local description yields one loopback host candidate
 * per m= section; the first remote description yields the remote side's stream (one audio and one
 * video track). Callbacks are synchronous.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * No signaling, gathering or ICE connection state is tracked, so the observer's state-change
 * callbacks never fire, as the library's do.
 */
public class PeerConnection {
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String url;
        public String username = "";
        public String password = "";

        private IceServer(String url) {
            this.url = url;
        }

        public static Builder builder(String url) {
            return new Builder(new IceServer(url));
        }

        public static class Builder {
            private final IceServer server;

            Builder(IceServer server) {
                this.server = server;
            }

            public Builder setUsername(String username) {
                server.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                server.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return server;
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final AtomicLong nextSessionId = new AtomicLong(1000);

    private final Observer observer;
    private final long sessionId = nextSessionId.getAndIncrement();
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return !localStreams.contains(stream) && localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
    }

    /**
     * Succeeds even with no remote offer set, where the library calls onCreateFailure; both create
     * methods ignore their constraints.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
    }

    /**
     * Any description is accepted without parsing or state checks, so onSetFailure is never
     * called; the candidates arrive synchronously, after onSetSuccess.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        List<String> mids = mids(description.description);
        for (int i = 0; i < mids.size(); i++) {
            String sdp = "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host";
            observer.onIceCandidate(new IceCandidate(mids.get(i), i, sdp));
        }
    }

    /** Only the first remote description reports a remote stream. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        boolean first = remoteDescription == null;
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        if (first) {
            // The remote stream is fixed and not read from the description's SDP.
            MediaStream remote = new MediaStream("remote");
            remote.addTrack(new AudioTrack("remote-audio"));
            remote.addTrack(new VideoTrack("remote-video"));
            observer.onAddStream(remote);
        }
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && remoteCandidates.add(candidate);
    }

    /**
     * Only clears the local streams; the object stays usable, unlike the library's, whose native
     * connection is freed.
     */
    public void dispose() {
        localStreams.clear();
    }

    private String buildSdp() {
        StringBuilder head = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=msid-semantic: WMS");
        StringBuilder media = new StringBuilder();
        int mid = 0;
        for (MediaStream stream : localStreams) {
            head.append(' ').append(stream.getId());
            List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                boolean audio = track instanceof AudioTrack;
                media.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                        .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid++).append("\r\na=sendrecv\r\n")
                        .append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n")
                        .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
            }
        }
        return head.append("\r\n").append(media).toString();
    }

    /** The mid of each m= section, in order; a section without a=mid gets its index. */
    private static List<String> mids(String sdp) {
        List<String> mids = new ArrayList<String>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                mids.add(String.valueOf(mids.size()));
            } else if (line.startsWith("a=mid:") && !mids.isEmpty()) {
                mids.set(mids.size() - 1, line.substring(6).trim());
            }
        }
        return mids;
    }
}
