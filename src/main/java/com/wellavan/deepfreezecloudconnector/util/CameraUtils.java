/*
 * Static helpers for the legacy android.hardware.Camera API. One opens a camera, preferring a
 * back-facing one; the others ask PackageManager which camera features the device declares.
 */
package com.wellavan.deepfreezecloudconnector.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class CameraUtils{
    /**
     * obj must be an int[] of length at least 1; the chosen camera id is written to obj[0].
     * Returns null when no camera is found or when open throws.
     */
    public static Camera getCameraInstance(Object obj){
        Camera camera = null;
        try{
            // Find the camera
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int backCameraId = -1;
            int frontCameraId = -1;
            // The first back camera wins and ends the loop. Front cameras keep overwriting, so the
            // last one seen is the fallback; e.g. front cameras 0 and 1 with no back camera open
            // id 1.
            for(int i =0; i<numberOfCameras; i++){
                Camera.getCameraInfo(i, cameraInfo);
                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                    break;
                }else if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                    frontCameraId = i;
                }
            }
            if(backCameraId != -1){
                camera = Camera.open(backCameraId);
                ((int[]) obj)[0] = backCameraId;
            }else if(frontCameraId != -1){
                camera = Camera.open(frontCameraId);
                ((int[]) obj)[0] = frontCameraId;
            }
        }catch(Exception ex){
            // Camera is not available (in use or does not exist)
        }
        return camera;
    }

    // Is flash supported or not?
    public static boolean isFlashSupported(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static boolean hasCameraAutoFocusSupport(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }
    // Check if this device has a camera
    public static boolean hasCameraSupport(Context context) {
        PackageManager pm = context.getPackageManager();
        // FEATURE_CAMERA covers only a back-facing camera, so the front feature is checked as
        // well.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
