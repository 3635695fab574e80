/*
 * Wraps one WebRTC peer connection for a video call. The constructor sets up the factory, opens a
 * camera and the microphone into a local stream shown on the given renderer, and creates an offer
 * if this side is the initiator. Outgoing offers, answers and ICE candidates are serialized as
 * JSON and passed to the delegate's onSignal. Incoming ones arrive through onOfferReceived,
 * onAnswerReceived and onCandidateReceived. The object observes its own connection and SDP calls,
 * so their results come back to it, and remote candidates are queued until a remote description
 * exists. onDestroy releases the native resources.
 */
package com.renrevex.lovemix;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class SimplePeer implements SdpObserver, PeerConnection.Observer {
    private MediaStream localStream;
    private PeerConnection connection;
    private PeerConnectionFactory factory;
    private SurfaceViewRenderer renderer;
    private Boolean initiator;
    private Context appContext;
    private EglBase eglBase;
    private SimplePeerDelegate delegate;
    private MediaConstraints constraints;
    private VideoCapturer localVideoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource localVideoSource;
    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private MediaConstraints audioConstraints;
    /**
     * Remote candidates that arrived before any remote description was set. They are added and
     * cleared in onSetSuccess.
     */
    private List<IceCandidate> pendingCandidates;
    private String TAG = "Lovemix";

    /**
     * Does all setup synchronously, including starting camera capture and calling
     * delegate.onLocalStream, so the delegate must be ready before construction.
     */
    public SimplePeer(boolean _initiator, List<PeerConnection.IceServer> iceServers, EglBase _eglBase, Context context, SurfaceViewRenderer _renderer, SimplePeerDelegate _delegate) {
        constraints = new MediaConstraints();
        audioConstraints = new MediaConstraints();
        pendingCandidates = new ArrayList<IceCandidate>();
        initiator = _initiator;
        appContext = context;
        renderer = _renderer;
        eglBase = _eglBase;
        delegate = _delegate;
        VideoDecoderFactory decoderFactory;
        VideoEncoderFactory encoderFactory;
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(true)
                        .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                        .createInitializationOptions();
        // Global WebRTC library initialization, run again on every construction.
        PeerConnectionFactory.initialize(initializationOptions);
        decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        // The two flags enable the Intel VP8 encoder and H.264 high profile. The latter matches
        // the field trial set above.
        encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(),
                true,
                true);
        factory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(decoderFactory)
                .setVideoEncoderFactory(encoderFactory)
                .createPeerConnectionFactory();
        // DTLS-SRTP key agreement is requested as an optional constraint for both the connection
        // and the audio source.
        this.constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        this.audioConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        // All media shares one transport, and RTCP must be multiplexed with RTP.
        rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        connection = factory.createPeerConnection(rtcConfiguration, this.constraints, this);
        // The local stream must exist before addStream, and both must come before createOffer, so
        // that the offer describes the local audio and video.
        setLocalStream();
        connection.addStream(localStream);

        if (this.initiator) {
            // Only the initiator offers; the other side waits for onOfferReceived. The created
            // offer comes back in onCreateSuccess.
            connection.createOffer(this, this.constraints);
        }
    }

    /**
     * Applies the remote offer and then creates the answer. Both calls are asynchronous and report
     * back to this object, the answer through onCreateSuccess.
     */
    public void onOfferReceived(SessionDescription.Type type, String data) {
        Log.v(TAG, "offer received");
        SessionDescription offer = new SessionDescription(type, data);
        connection.setRemoteDescription(this, offer);
        connection.createAnswer(this, this.constraints);
    }

    /**
     * Used by the initiator. The onSetSuccess that follows flushes any queued candidates.
     */
    public void onAnswerReceived(SessionDescription.Type type, String data) {
        Log.v(TAG, "answer received");
        SessionDescription answer = new SessionDescription(type, data);
        connection.setRemoteDescription(this, answer);
    }

    /**
     * Expects the keys sdpMid, sdpMLineIndex and candidate, the same ones onIceCandidate writes. A
     * missing key throws JSONException, which is only printed, and the candidate is dropped.
     */
    public void onCandidateReceived(JSONObject candidateData) {
        try {
            IceCandidate candidate = new IceCandidate(candidateData.getString("sdpMid"), candidateData.getInt("sdpMLineIndex"), candidateData.getString("candidate"));
            // A candidate cannot be applied before a remote description exists, so it is held
            // until onSetSuccess.
            if (connection.getRemoteDescription() != null) {
                connection.addIceCandidate(candidate);
            } else {
                pendingCandidates.add(candidate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The renderer is initialized before the video track is created, because the track adds it as
     * a sink. The view is mirrored, as suits a front camera. The audio and video tracks are both
     * added to one stream with the id ARDAMS.
     */
    private void setLocalStream() {
        renderer.setMirror(true);
        renderer.setEnableHardwareScaler(true);
        renderer.init(eglBase.getEglBaseContext(), null);
        localVideoTrack = createVideoTrack();

        localStream = factory.createLocalMediaStream("ARDAMS");
        localAudioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack("ARDAMSa0", localAudioSource);
        localAudioTrack.setEnabled(true);
        localStream.addTrack(localAudioTrack);

        localStream.addTrack(localVideoTrack);

        // Runs inside the constructor, before the stream is added to the connection and before any
        // offer exists.
        delegate.onLocalStream();
    }


    /**
     * Picks a camera, starts capture at its tallest supported format at 30 frames per second, and
     * sends the frames to the renderer.
     */
    private VideoTrack createVideoTrack() {
        Camera2Enumerator enumerator = new Camera2Enumerator(appContext);
        String cameraDevice = getFrontCamera(enumerator);
        localVideoCapturer = enumerator.createCapturer(cameraDevice, null);

        // Captured frames are delivered on a thread named CaptureThread that shares the renderer's
        // EGL context.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        localVideoSource = factory.createVideoSource(localVideoCapturer.isScreencast());
        // The capturer must be initialized with the source's observer before startCapture, so that
        // frames reach the video source.
        localVideoCapturer.initialize(surfaceTextureHelper, appContext, localVideoSource.getCapturerObserver());

        CameraEnumerationAndroid.CaptureFormat captureFormat = bestCameraFormat(enumerator.getSupportedFormats(cameraDevice));
        localVideoCapturer.startCapture(captureFormat.width, captureFormat.height, 30);
        VideoTrack _localVideoTrack = factory.createVideoTrack("local-video-track", localVideoSource);
        _localVideoTrack.setEnabled(true);
        _localVideoTrack.addSink(renderer);
        return _localVideoTrack;
    }

    /**
     * Caps the width at 100 and scales the height by the same factor, with integer division
     * truncating. For example, 1280x720 becomes 100x56, since 720*100/1280 = 56.25. The new layout
     * is posted to the main looper because views are changed on the UI thread.
     */
    private void updateRendererLayout(CameraEnumerationAndroid.CaptureFormat captureFormat) {
        ConstraintLayout.LayoutParams layout = (ConstraintLayout.LayoutParams) renderer.getLayoutParams();
        int width = captureFormat.width, height = captureFormat.height;
        // scale down to a width of at most 100, keeping the aspect ratio
        if (captureFormat.width > 100) {
            height = captureFormat.height * 100 / captureFormat.width;
            width = 100;
        }
        layout.height = height;
        layout.width = width;
        Handler mainHandler = new Handler(appContext.getMainLooper());
        mainHandler.post(() -> {
            renderer.setLayoutParams(layout);
        });
    }

    /**
     * Returns the first format with the greatest height; ties keep the earlier index. For example,
     * heights 480, 720 and 720 give index 1. An empty list makes get(0) throw.
     */
    private CameraEnumerationAndroid.CaptureFormat bestCameraFormat(List<CameraEnumerationAndroid.CaptureFormat> formats) {
        int highestHeight = 0;
        int highestHeightIndex = 0;
        for (int index = 0; index < formats.size(); index++) {
            if (highestHeight < formats.get(index).height) {
                highestHeight = formats.get(index).height;
                highestHeightIndex = index;
            }
        }
        return formats.get(highestHeightIndex);
    }

    /**
     * Makes two passes: the first front-facing device wins, otherwise the first non-front one.
     * Returns null when no device is listed.
     */
    private String getFrontCamera(Camera2Enumerator enumerator) {
        for (String deviceName : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(deviceName)) {
                return deviceName;
            }
        }
        for (String deviceName : enumerator.getDeviceNames()) {
            if (!enumerator.isFrontFacing(deviceName)) {
                return deviceName;
            }
        }
        return null;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        try {
            JSONObject signal = new JSONObject();
            signal.put("type", sessionDescription.type.canonicalForm());
            signal.put("sdp", sessionDescription.description);
            delegate.onSignal(signal.toString());
            connection.setLocalDescription(this, sessionDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetSuccess() {
        Log.v(TAG, "setting pending candidates");
        for (IceCandidate candidate : pendingCandidates) {
            connection.addIceCandidate(candidate);
        }
        pendingCandidates.clear();
    }

    @Override
    public void onSetFailure(String s) {

    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.v(TAG, "got ice candidate");
        try {
            JSONObject candidate = new JSONObject();
            candidate.put("candidate", iceCandidate.sdp);
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            candidate.put("sdpMid", iceCandidate.sdpMid);
            JSONObject signal = new JSONObject();
            signal.put("candidate", candidate);
            delegate.onSignal(signal.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        delegate.onRemoteStream(mediaStream);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onCreateFailure(String s) {

    }

    /**
     * Disposes the connection first, then the renderer, capturer, texture helper, video source and
     * audio source. The factory goes last, because the other objects were created from it.
     */
    public void onDestroy() {
        this.connection.dispose();
        if (this.renderer != null) {
            this.renderer.release();
        }
        if (this.localVideoCapturer != null) {
            this.localVideoCapturer.dispose();
        }
        if (this.surfaceTextureHelper != null) {
            this.surfaceTextureHelper.dispose();
        }
        if (this.localVideoSource != null) {
            this.localVideoSource.dispose();
        }
        if (this.localAudioSource != null) {
            this.localAudioSource.dispose();
        }
        this.factory.dispose();
    }


    /**
     * Callbacks to the owner: onLocalStream once local media is ready, onRemoteStream with the
     * peer's stream, and onSignal with JSON text for each offer, answer or candidate to be relayed
     * to the other peer.
     */
    public interface SimplePeerDelegate {
        void onLocalStream();
        void onRemoteStream(MediaStream mediaStream);
        void onSignal(String data);
    }
}
