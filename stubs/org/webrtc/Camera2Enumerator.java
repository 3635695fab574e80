/*
 * Stand-in for the WebRTC Android library: lists cameras from Android's CameraManager and makes
 * camera capturers. Every known camera reports the same small fixed set of capture formats.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Camera2Enumerator {
    private final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    /** Camera ids from CameraManager; empty if camera access fails. */
    public String[] getDeviceNames() {
        try {
            return manager().getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = manager().getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    private CameraManager manager() {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** Accepts any name, null included; nothing is checked until formats are asked for. */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is dropped, so it never hears of camera events, unlike the library,
        // which reports them to it.
        return new CameraVideoCapturer(deviceName);
    }

    /** 640x480, 1280x720 and 320x240 at 30 fps for a listed camera; empty for null or an unknown name. */
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<CameraEnumerationAndroid.CaptureFormat>();
        if (deviceName != null && Arrays.asList(getDeviceNames()).contains(deviceName)) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(640, 480, 30));
            formats.add(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 30));
            formats.add(new CameraEnumerationAndroid.CaptureFormat(320, 240, 30));
        }
        return formats;
    }
}
