/*
 * Covers the video call area. Before each test a front camera is registered, then call messages
 * such as createPeer, signal and destroyPeer are posted. The tests check view visibility, audio
 * mode, and the ReactEvent and AppEvent scripts sent to the page. The answerer test reads
 * SimplePeer's private pendingCandidates through reflection, and the button test finds capture
 * threads by name to prove that destroyPeer ends them.
 */
package com.renrevex.lovemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class VideoCallTest extends AppHost {
    /**
     * One ICE server in the JSON form placed inside createPeer's iceServers list.
     */
    static final String ICE = "{url:'turn:turn.example',username:'u',credential:'p'}";
    AudioManager audio;

    @Before
    public void startWithACamera() {
        // The camera is added before startAgain so it already exists when the activity starts; the
        // AudioManager is kept for the mode checks.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("1", front);
        audio = context.getSystemService(AudioManager.class);
        startAgain(new Intent(Intent.ACTION_MAIN));
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Reads the field by its name from activity.Peer, so renaming it in SimplePeer breaks these
     * tests, and a null Peer makes get throw.
     */
    List<?> pendingCandidates() throws Exception {
        Field field = SimplePeer.class.getDeclaredField("pendingCandidates");
        field.setAccessible(true);
        return (List<?>) field.get(activity.Peer);
    }

    @Test
    public void permissionsAreAskedAndAnswered() throws Exception {
        post("callStarted", null);
        post("requestPermissions", "5");
        // Request code 1 with CAMERA denied must give a NotAllowedError and keep the call area
        // hidden. Once both permissions are granted, request 6 is answered at once.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(sent("window.AppEvent('mediaError',{name:'NotAllowedError'})"));
        assertEquals(View.GONE, visibility(R.id.videosContainer));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        post("requestPermissions", "6");
        assertTrue(sent("window.AppEvent('AVPermissionsGranted',{id:'6'})"));
    }

    @Test
    public void initiatorSendsAnOfferAndShowsTheAnswer() throws Exception {
        post("createPeer", new JSONObject("{initiator:true,iceServers:[" + ICE + "]}"));
        assertEquals(View.VISIBLE, visibility(R.id.videosContainer));
        assertEquals(View.VISIBLE, visibility(R.id.local_view));
        // Only the start of each signal is matched: an offer SDP and a UDP candidate. The remote
        // view stays hidden until an answer comes.
        assertTrue(sent("window.ReactEvent({'type':'signal','signal':{\"type\":\"offer\",\"sdp\":\"v=0"));
        assertTrue(sent("window.ReactEvent({'type':'signal','signal':{\"candidate\":{\"candidate\":\"candidate:1 1 udp"));
        assertEquals(View.GONE, visibility(R.id.remote_view));

        // The answer must show the remote view and switch audio to in-communication mode with the
        // speakerphone on.
        post("signal", new JSONObject("{type:'answer',sdp:'v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\n'}"));
        assertEquals(View.VISIBLE, visibility(R.id.remote_view));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void answererAnswersAnOfferAndAppliesEarlyCandidates() throws Exception {
        post("createPeer", new JSONObject("{initiator:false,iceServers:[" + ICE + "]}"));
        // A candidate that arrives before any offer waits in pendingCandidates, and a
        // non-initiator sends no offer. The offer is then answered and the queue emptied.
        post("signal", new JSONObject("{candidate:{candidate:'candidate:1 1 udp 1 10.0.0.1 5000 typ host',sdpMid:'0',sdpMLineIndex:0}}"));
        assertEquals(1, pendingCandidates().size());
        assertTrue(!sent("\"type\":\"offer\""));

        post("signal", new JSONObject("{type:'offer',sdp:'v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\n'}"));
        assertTrue(sent("window.ReactEvent({'type':'signal','signal':{\"type\":\"answer\",\"sdp\":\"v=0"));
        assertEquals(0, pendingCandidates().size());
    }

    /**
     * The caller subtracts threads seen before createPeer, so capture threads left by earlier
     * tests don't count.
     */
    List<Thread> captureThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CaptureThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void buttonsAndCallEventsDriveTheCallArea() throws Exception {
        List<Thread> earlier = captureThreads();
        post("createPeer", new JSONObject("{initiator:true,iceServers:[]}"));
        List<Thread> capture = captureThreads();
        capture.removeAll(earlier);
        assertEquals(1, capture.size());
        // The same LayoutParams object is read after each click: expanding sets MATCH_PARENT, and
        // compressing restores the height saved first.
        ViewGroup.LayoutParams size = activity.findViewById(R.id.videosContainer).getLayoutParams();
        int compressed = size.height;
        activity.findViewById(R.id.expand_call_button).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, size.height);
        assertEquals(View.VISIBLE, visibility(R.id.compress_call_button));
        activity.findViewById(R.id.compress_call_button).performClick();
        assertEquals(compressed, size.height);
        assertEquals(View.VISIBLE, visibility(R.id.expand_call_button));
        // Close only notifies the page; after that, callRejected and callStarted hide and show the
        // container.
        activity.findViewById(R.id.close_call_button).performClick();
        idle();
        assertTrue(sent("window.AppEvent('closeActiveCall')"));

        post("callRejected", null);
        assertEquals(View.GONE, visibility(R.id.videosContainer));
        post("callStarted", null);
        assertEquals(View.VISIBLE, visibility(R.id.videosContainer));
        // After an answer, destroyPeer must null Peer, hide the area, restore normal audio and end
        // the capture thread within five seconds.
        post("signal", new JSONObject("{type:'answer',sdp:'v=0'}"));
        post("destroyPeer", null);
        assertNull(activity.Peer);
        assertEquals(View.GONE, visibility(R.id.videosContainer));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        capture.get(0).join(5000);
        assertFalse(capture.get(0).isAlive());
    }
}
