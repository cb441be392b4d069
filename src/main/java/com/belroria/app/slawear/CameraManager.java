package com.belroria.app.slawear;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Camera preview scene modes and DVR recording into the "speedlimit" folder. Each video gets a
 * matching .dat record info file.
 */
public class CameraManager {

    private final String TAG = "CameraManager";

    /**
     * Static, so camera and recorder are shared by every instance. The two-argument constructor
     * replaces the camera for all of them.
     */
    private static Camera mCamera = null;
    private CameraPreview mPreview = null;
    protected boolean isRecording = false;
    private static MediaRecorder mMediaRecorder = null;
    /**
     * Compared with getSizeOfFolder, which returns MB: 64 * 64 = 4096 MB.
     */
    public static final float MAX_DVR_FOLDER_SIZE = 64 * 64; // 4GB Max size of
                                                             // DVR folder
    public static final int MAX_VIDO_FILE_SIZE = 50 * 1024 * 1024; // 50MB Max
                                                                   // file size
    public static final int MAX_VIDO_DURATION_SIZE = 10 * 60 * 1000; // 10Min Max
                                                                     // file duration
    private static final int MAX_DVR_FILES_LIMIT = 10;

	private SurfaceHolder mSurfaceHolder = null;

    private static final int MEDIA_TYPE_IMAGE = 0;
    private static final int MEDIA_TYPE_VIDEO = 1;

    BufferedWriter bwRecordInfoFile = null;

    public CameraManager() {
    }

    public CameraManager(Camera camera, SurfaceHolder holder) {
        mCamera = camera;
        mSurfaceHolder =  holder;
    }

    /**
     * Opens the camera again on every call and overwrites the shared field; may return null.
     */
    public Camera getCamera() {
        mCamera = getCameraInstance();
        return mCamera;
    }

    /**
     * mode indexes the list below (0 = auto ... 6 = snow) and must not be negative; 7 or more is
     * ignored.
     */
    public void setSceneMode(Context mContext, int mode) {
        String[] mSceneModeName = { Camera.Parameters.SCENE_MODE_AUTO,
                Camera.Parameters.SCENE_MODE_NIGHT, Camera.Parameters.SCENE_MODE_SUNSET,
                Camera.Parameters.SCENE_MODE_LANDSCAPE, 
                Camera.Parameters.SCENE_MODE_PORTRAIT ,
                Camera.Parameters.SCENE_MODE_FIREWORKS ,
                Camera.Parameters.SCENE_MODE_SNOW
        };

        Camera.Parameters camParams = mCamera.getParameters();
        if (mode < mSceneModeName.length) {
            try {
                camParams.setSceneMode(mSceneModeName[mode]);
                mCamera.setParameters(camParams);
                // Preview is restarted so the new scene mode takes effect.
                mCamera.startPreview();
            } catch (RuntimeException e) {
                // An unsupported mode makes setParameters throw, so the user only sees a toast.
                Toast.makeText(mContext, "Your device doesn't supports " + mSceneModeName[mode] + " mode", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(mContext, "Your device doesn't supports " + mSceneModeName[mode] + " mode", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /** Check if this device has a camera */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Opens camera id 0. Returns null if it cannot be opened, so callers must check.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(0); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Only valid after prepareVideoRecorder returned true.
     */
    public void startRecording() {
        mMediaRecorder.start();
        isRecording = true;
    }

    public void stopRecording() {

        // Stop comes before release. releaseMediaRecorder also relocks the camera, and the
        // explicit lock follows it.
        mMediaRecorder.stop(); // stop the recording
        releaseMediaRecorder(); // release the MediaRecorder object
        mCamera.lock(); // take camera access back from MediaRecorder

        // The record info file is closed only after the video stops, so both files cover the same
        // span.
        if(bwRecordInfoFile != null) {
            try {
                bwRecordInfoFile.close();
                Log.d(TAG, "Closed bw");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        isRecording = false;
    }

    /**
     * MediaRecorder needs this order: unlock and attach the camera, set sources, then profile,
     * output file and preview, and prepare last. Returns false after releasing the recorder if
     * prepare fails.
     */
    public boolean prepareVideoRecorder() {
        boolean isPrepareSuccess = true;
        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

        // Step 4: Set the output file
        mMediaRecorder.setOutputFile(getOutputMediaFile(CameraManager.MEDIA_TYPE_VIDEO).toString());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

        // 10 minutes
        mMediaRecorder.setMaxDuration(MAX_VIDO_DURATION_SIZE);
        mMediaRecorder.setMaxFileSize(MAX_VIDO_FILE_SIZE);
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // continue recording into a new file once a limit is reached
                switch (what) {
                    // Restarts only while recording, so a deliberate stop does not start a new
                    // file.
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        if (isRecording) {
                            restartRecording();
                        }
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                        if (isRecording) {
                            restartRecording();
                        }
                        break;
                }
            }
        });

        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "media recorder error! " + what + ", " + extra);
            }
        });

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: "
                    + e.getMessage());
            releaseMediaRecorder();
            isPrepareSuccess = false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            isPrepareSuccess = false;
        }

        return isPrepareSuccess;
    }

    /**
     * Ends the current file and starts a new timestamped one, which gives fixed-length segments.
     */
    public void restartRecording() {
        stopRecording();
        boolean status = prepareVideoRecorder();
        if(status) {
            startRecording();
            isRecording = true;
        }
        else {
            releaseMediaRecorder();
            isRecording = false;
        }
    }

    public void releaseMediaRecorder() {
        // Safe to call repeatedly; later calls do nothing.
        if (mMediaRecorder != null) {
            // Reset must come before release.
            mMediaRecorder.reset(); // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock(); // lock camera for later use
        }
    }

    public void releaseCamera() {
        // Safe to call when no camera is held.
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile2(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(
                Environment
                        .getExternalStorageDirectory(),
                "speedlimit");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        Date currentTime = Calendar.getInstance().getTime();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(currentTime);
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /** Create a File for saving a video and open its record info file */
    private File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        // Create a media file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_VIDEO) {
            File mediaStorageDir = new File(
                    Environment
                            .getExternalStorageDirectory(),
                    "speedlimit");
            if (!mediaStorageDir.exists())
            {
                mediaStorageDir.mkdir();
                Log.d("DVR", "Created DVR folder.");
            }

            File[] files = mediaStorageDir.listFiles();
            if (files != null)
                Log.d("DVR Files", "Size: " + files.length);


            float dvrFolderSize = getSizeOfFolder(mediaStorageDir);

            boolean outOfDVRMaxSize = false;

            if (dvrFolderSize > MAX_DVR_FOLDER_SIZE) {
                outOfDVRMaxSize = true;
                Log.d("DVR", "Out of DVR limit size");
            }

            if (outOfDVRMaxSize) {
                Log.d("DVR", "Removed Old DVR file.");
                // Oldest recordings first, each with its record info, until the folder fits
                File[] videos = mediaStorageDir.listFiles((dir, name) -> name.startsWith("VID_") && name.endsWith(".mp4"));
                Arrays.sort(videos);
                for (int i = 0; i < videos.length && getSizeOfFolder(mediaStorageDir) > MAX_DVR_FOLDER_SIZE; i++) {
                    videos[i].delete();
                    new File(videos[i].getPath().replace(".mp4", ".dat")).delete();
                }
            }

            mediaFile = new File(
                    Environment
                            .getExternalStorageDirectory()
                            + File.separator
                            + "speedlimit"
                            + File.separator + "VID_" + timeStamp + ".mp4");

            // Same base name as the video, with ".dat" instead of ".mp4". PlaybackActivity finds
            // it by swapping the extension.
            File fRecordInfo = new File(Environment.getExternalStorageDirectory() + File.separator + "speedlimit" + File.separator + "VID_" + timeStamp + ".dat");

            try {
                FileOutputStream fop = new FileOutputStream(fRecordInfo);
                // Assigned only when the file opens.
                bwRecordInfoFile = new BufferedWriter(new OutputStreamWriter(fop));
                Log.d(TAG, "Opened bw");
            } catch (FileNotFoundException e) {
                bwRecordInfoFile = null;
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return mediaFile;
    }


    /**
     * Null until the first prepareVideoRecorder. PlaybackActivity reads one
     * "timestamp;lat;lon;roadName;speed;speedUnit" line per second of video.
     */
    public BufferedWriter getBwRecordInfoFile() {
        return bwRecordInfoFile;
    }

    /** Total size of the files in the folder, in MB */
    float getSizeOfFolder(File f_folder) {
        File[] files = f_folder.listFiles();
        float total = 0;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                float length = (files[i].length() / 1024.0f / 1024.0f);
                total += length;
            }
        }
        return total;
    }
}
