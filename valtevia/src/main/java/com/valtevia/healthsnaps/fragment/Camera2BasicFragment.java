/*
 * Keeps one camera2 device, one capture session and at most one MediaRecorder, all driven from a
 * background HandlerThread that lives from onResume to onPause. onResume opens the camera. The
 * preview starts once both the device and the TextureView's surface exist, whichever comes last.
 * startRecordingVideo replaces the preview session with one that feeds the recorder (and the
 * preview, if shown). stopRecordingVideo closes that session, finishes the file and passes its
 * path, through the hosting activity, to the screen named by overlayScreen. The device, session
 * and recorder fields are the shared state that each step checks before acting.
 */
package com.valtevia.healthsnaps.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.valtevia.healthsnaps.view.OverlayView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview and video recording with camera2 and MediaRecorder. A stopped recording is
 * handed to OverlayView.
 */
public class Camera2BasicFragment extends Fragment {

    private static final String TAG = Camera2BasicFragment.class.getSimpleName();
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    /**
     * Passed to the activity's requestPermissions, so the result goes to the activity, not to this
     * fragment.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_OVERLAY = 2;

    private TextureView mTextureView;
    private HandlerThread mThread;
    /**
     * Exists only between onResume and onPause. Camera callbacks, session setup and the surface
     * callback's posted work all run on mThread.
     */
    private Handler mHandler;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    /**
     * Non-null from prepare until stop or release. startPreview checks it, so a surface callback
     * cannot replace the recording session.
     */
    private MediaRecorder mRecorder;
    /**
     * Set by openCamera and shared by the recorder and the preview buffer, so both get frames of
     * the same size.
     */
    private Size mVideoSize;
    private Integer mSensorOrientation;
    private String mVideoPath;
    private boolean mFrontFacing;

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the user is asked now, the permission dialog pauses the activity, so the next
        // onResume calls openCamera again with the answer.
        if (!hasPermissions()) {
            getActivity().requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mTextureView = new TextureView(getActivity());
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // mHandler is null when the surface comes up while the fragment is paused. In that
                // case onResume opens the camera and onOpened starts the preview instead.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPreview();
                        }
                    });
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        return mTextureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is made on each resume, since onPause quits and joins the old one.
        mThread = new HandlerThread("CameraBackground");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        openCamera();
    }

    @Override
    public void onPause() {
        // The camera is closed while its handler thread still runs. join then waits for queued
        // callbacks to finish before the fields are cleared.
        closeCamera();
        mThread.quitSafely();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Camera thread interrupted", e);
        }
        mThread = null;
        mHandler = null;
        super.onPause();
    }

    /**
     * Switches to the front (true) or back (false) camera and reopens it.
     */
    public void setFrontFacing(boolean frontFacing) {
        mFrontFacing = frontFacing;
        // While the fragment is paused only the flag changes, and the next onResume opens the
        // chosen camera.
        if (isResumed()) {
            closeCamera();
            openCamera();
        }
    }

    /**
     * Starts recording to a new .mp4 file in the app's external files folder.
     */
    public void startRecordingVideo() throws CameraAccessException, IOException {
        if (mCamera == null) {
            return;
        }
        // A device has one active session at a time, so the preview's session is closed before the
        // recording's is built.
        closeSession();
        // The name comes from the current time in milliseconds, so each recording gets a new file.
        mVideoPath = new File(getActivity().getExternalFilesDir(null),
                System.currentTimeMillis() + ".mp4").getAbsolutePath();
        final MediaRecorder recorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then file, rates, size and
        // encoders, and prepare last. The bit rate is 10 Mbit/s at 30 frames per second.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(mVideoPath);
        recorder.setVideoEncodingBitRate(10000000);
        recorder.setVideoFrameRate(30);
        recorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        if (mSensorOrientation != null) {
            // The sensor's angle in degrees goes into the file as its rotation hint; with no
            // value, no hint is written.
            recorder.setOrientationHint(mSensorOrientation);
        }
        // The recorder's surface only exists after prepare.
        recorder.prepare();
        // Set before the session exists, so any startPreview call from now on returns early.
        mRecorder = recorder;

        final CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        List<Surface> surfaces = new ArrayList<>();
        Surface recorderSurface = recorder.getSurface();
        surfaces.add(recorderSurface);
        builder.addTarget(recorderSurface);
        // The preview target is optional; without a surface, the session feeds only the recorder.
        Surface previewSurface = previewSurface();
        if (previewSurface != null) {
            surfaces.add(previewSurface);
            builder.addTarget(previewSurface);
        }
        mCamera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                mSession = session;
                try {
                    session.setRepeatingRequest(builder.build(), null, mHandler);
                    // The recorder starts on the camera thread only after frames are requested.
                    // Failures here are only logged.
                    recorder.start();
                } catch (CameraAccessException | IllegalStateException e) {
                    Log.e(TAG, "Could not start recording", e);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                Log.e(TAG, "Record session configuration failed");
            }
        }, mHandler);
    }

    /**
     * Ends the recording and opens OverlayView with the file path and the caller's name.
     */
    public void stopRecordingVideo(String from) {
        if (mRecorder == null) {
            return;
        }
        // Closing the session first stops frames from reaching the recorder's surface before stop
        // is called.
        closeSession();
        MediaRecorder recorder = mRecorder;
        mRecorder = null;
        try {
            // release runs even when stop throws. The exception still reaches the caller, and then
            // no overlay screen opens.
            recorder.stop();
        } finally {
            recorder.release();
        }

        Activity activity = getActivity();
        Intent intent = new Intent(activity, overlayScreen());
        intent.putExtra("path", mVideoPath);
        intent.putExtra("overlayFrom", from);
        // Started through the activity, so the result comes back to the activity under
        // REQUEST_OVERLAY.
        activity.startActivityForResult(intent, REQUEST_OVERLAY);
    }

    /** The screen a stopped recording opens; the other app's fragment opens its own. */
    protected Class<?> overlayScreen() {
        return OverlayView.class;
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the camera facing the chosen way (or the first one), if the permissions are granted.
     */
    private void openCamera() {
        if (!hasPermissions()) {
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                return;
            }
            // Falls back to the first listed camera when none faces the chosen way.
            String cameraId = ids[0];
            int facing = mFrontFacing ? CameraCharacteristics.LENS_FACING_FRONT
                    : CameraCharacteristics.LENS_FACING_BACK;
            for (String id : ids) {
                Integer lensFacing = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING can be missing, and unboxing null would throw.
                if (lensFacing != null && lensFacing == facing) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Used when the map is missing or lists nothing larger within 1920x1080.
            mVideoSize = new Size(1280, 720);
            StreamConfigurationMap map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // The largest recorder size up to 1080p.
                for (Size size : map.getOutputSizes(MediaRecorder.class)) {
                    // Take the sizes 3840x2160, 1920x1080 and 1440x1080. The first is over the
                    // cap. The second has 2073600 pixels against 921600 and is taken. The third
                    // has only 1555200, so 1920x1080 wins whatever the order.
                    if (size.getWidth() <= 1920 && size.getHeight() <= 1080
                            && size.getWidth() * size.getHeight()
                            > mVideoSize.getWidth() * mVideoSize.getHeight()) {
                        mVideoSize = size;
                    }
                }
            }
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCamera = camera;
                    // Starts the preview now if the TextureView's surface is already there;
                    // otherwise the surface listener starts it.
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // With mCamera null, startRecordingVideo and startPreview do nothing until the
                    // camera is opened again.
                    mCamera = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "Camera error " + error);
                    camera.close();
                    mCamera = null;
                }
            }, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Could not open the camera", e);
        }
    }

    /**
     * Shows the preview, once both the camera and the TextureView's surface are there.
     */
    private void startPreview() {
        Surface surface = previewSurface();
        // Any missing piece ends the call here. Whichever of onOpened and
        // onSurfaceTextureAvailable comes second gets past this check.
        if (mCamera == null || surface == null || mRecorder != null) {
            return;
        }
        closeSession();
        try {
            final CaptureRequest.Builder builder =
                    mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(surface);
            mCamera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    try {
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "Could not start the preview", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "Preview session configuration failed");
                }
            }, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Could not start the preview", e);
        }
    }

    /**
     * Returns a surface on the TextureView, or null while its SurfaceTexture is not available.
     */
    private Surface previewSurface() {
        SurfaceTexture texture = mTextureView == null ? null : mTextureView.getSurfaceTexture();
        if (texture == null || mVideoSize == null) {
            return null;
        }
        // The buffer takes the recorder's size, so the preview shows the same frame as the
        // recording. Each call wraps the texture in a new Surface.
        texture.setDefaultBufferSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        return new Surface(texture);
    }

    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    private void closeCamera() {
        closeSession();
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mRecorder != null) {
            // A recorder still running is released without stop. Its file is not passed on, and
            // stopRecordingVideo later finds mRecorder null and does nothing.
            mRecorder.release();
            mRecorder = null;
        }
    }
}
