package com.wellavan.deepfreezecloudconnector;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.wellavan.deepfreezecloudconnector.parser.ComputerDetails;
import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;
import com.wellavan.deepfreezecloudconnector.util.CameraUtils;
import com.wellavan.deepfreezecloudconnector.util.ConnectionDetector;
import com.wellavan.deepfreezecloudconnector.util.DataManager;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;
import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequest;
import com.wellavan.deepfreezecloudconnector.webapi.AsyncWebRequestListener;
import com.wellavan.deepfreezecloudconnector.webapi.WebRequestParams;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows the camera preview and decodes its frames for a QR code. The first code is kept as the
 * unique id (DataManager key 4) and looked up with GetComputerDetailsEx in the selected site: a
 * known computer opens ManageOptionsActivity, an unknown one InstallOptionsActivity. The camera
 * is opened in onResume and released in onPause; frames are decoded from the moment the preview
 * callback is set, the preview itself starts once the surface exists.
 */
public class QRCScannerActivity extends SliderBaseActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, AsyncWebRequestListener, MessageDialogFragment.MessageDialogListener {
    private static final String TAG = "QRCScannerActivity";
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    Camera mCamera = null;
    private SurfaceView mSurfaceView;
    private ToggleButton mFlashToggle;
    private boolean mHasSurface = false;
    private boolean mPreviewing = false;
    private boolean mPermissionAsked = false;
    // Set once a code is read; frames are ignored until the scanner resumes
    private boolean mScanned = false;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrc_scanner_layout);
        setActionBarTitle(getWindow().getContext(), R.string.lbl_scan_qr_code);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        mReader.setHints(hints);

        mSurfaceView = (SurfaceView) findViewById(R.id.svCameraPreview);
        mSurfaceView.getHolder().addCallback(this);

        mFlashToggle = (ToggleButton) findViewById(R.id.tbFlash);
        if (CameraUtils.isFlashSupported(getApplicationContext())) {
            mFlashToggle.setVisibility(View.VISIBLE);
            mFlashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mCamera != null) {
                        try {
                            Camera.Parameters params = mCamera.getParameters();
                            params.setFlashMode(isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                            mCamera.setParameters(params);
                        } catch (Exception e) {
                            DeepFreezeLogger.LogE(TAG, e.getMessage());
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScanned = false;
        startCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void startCamera() {
        if (mCamera != null)
            return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked once; the answer comes in onRequestPermissionsResult
            if (!mPermissionAsked) {
                mPermissionAsked = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }

        int[] cameraId = new int[1];
        mCamera = CameraUtils.getCameraInstance(cameraId);
        if (mCamera == null) {
            showNoCameraMessage();
            return;
        }

        try {
            // The screen is portrait: turn the preview by the sensor's orientation
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId[0], info);
            mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation);

            Camera.Parameters params = mCamera.getParameters();
            if (CameraUtils.hasCameraAutoFocusSupport(getApplicationContext())) {
                List<String> focusModes = params.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (mFlashToggle.isChecked())
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);

            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;

            mCamera.setPreviewCallback(this);
            if (mHasSurface)
                startPreview();
        } catch (Exception e) {
            DeepFreezeLogger.LogE(TAG, e.getMessage());
        }
    }

    private void startPreview() {
        if (mCamera == null || mPreviewing)
            return;
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
            mPreviewing = true;
        } catch (Exception e) {
            DeepFreezeLogger.LogE(TAG, e.getMessage());
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
    }

    private void showNoCameraMessage() {
        DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_error),
                getResources().getString(R.string.scanner_no_camera), 0, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When granted, onResume (which follows) opens the camera
        if (requestCode == REQUEST_CAMERA_PERMISSION
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            showNoCameraMessage();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mScanned || data == null)
            return;

        try {
            // The luminance plane leads the preview frame (NV21)
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
                    0, 0, mPreviewWidth, mPreviewHeight, false);
            com.google.zxing.Result rawResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            onCodeScanned(rawResult.getText());
        } catch (Exception e) {
            // No code in this frame
        } finally {
            mReader.reset();
        }
    }

    private void onCodeScanned(String uniqueId) {
        mScanned = true;
        DataManager.getInstance().setData(DataManager._KEY_UNIQUEID, uniqueId);

        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.IsConnectedtoInternet()) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.accumulate("UserEmail", SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_USERNAME_KEY, ""));
                jsonObj.accumulate("PasswordHash", SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_LOGIN_PASSWORD_KEY, ""));
                jsonObj.accumulate("AppType", "DMC");
                jsonObj.accumulate("Version", BuildConfig.APP_VERSION);
                SiteInfo s = SecurityMgr.getFromPrefsSiteInfo(getApplicationContext());
                if (s != null)
                    jsonObj.accumulate("SiteID", s.getSiteID());
                jsonObj.accumulate("UniqueID", uniqueId);

                String webApiUrl = SecurityMgr.getFromPrefs(getApplicationContext(), SecurityMgr.PREFS_WEB_API_URL, "");
                WebRequestParams requestParams = DeepFreezeUtils.createWebRequestParam(webApiUrl, "/GetComputerDetailsEx", jsonObj.toString());
                AsyncWebRequest task = new AsyncWebRequest(this);
                task.setOnTaskCompleteListener(this);
                task.execute(requestParams);
            } catch (Exception e) {
                DeepFreezeLogger.LogE(TAG, e.getMessage());
                mScanned = false;
            }
        } else {
            DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed), getResources().getString(R.string.err_no_internet_connection), 0, this);
        }
    }

    @Override
    public void onTaskCompleted(WebResponseResult result) {
        try {
            boolean isDetailsRequest = result.getWebApiUrl().contains("/GetComputerDetailsEx");

            if (result.getResultId() == WebResponseResult.EResult.OK) {
                ArrayList<WebResponseData> wsData = result.getWebResponseData();

                if (isDetailsRequest) {
                    for (WebResponseData item : wsData) {
                        if (item.getClass() == ComputerDetails.class) {
                            // Known computer: its actions
                            Intent intent = new Intent(getApplicationContext(), ManageOptionsActivity.class);
                            intent.putExtra("ComputerDetails", item.toJson());
                            startActivity(intent);
                            return;
                        }
                    }
                    startActivity(new Intent(getApplicationContext(), InstallOptionsActivity.class));
                }

                // A web API URL ending in "/" means the answer carries the site list (updateSiteList)
                if (result.getWebApiUrl().trim().endsWith("/")) {
                    Collections.sort(wsData, new DeepFreezeUtils().new WebResponseDataComparator());
                    String selectedSiteId = ((SiteInfo) wsData.get(0)).getSiteID();
                    for (WebResponseData item : wsData) {
                        if (((SiteInfo) item).isDefaultSite()) {
                            selectedSiteId = ((SiteInfo) item).getSiteID();
                            break;
                        }
                    }
                    SecurityMgr.saveToPrefsSiteInfos(getApplicationContext(), wsData);
                    SecurityMgr.saveToPrefs(getApplicationContext(), SecurityMgr.PREFS_SELECTED_SITE_KEY, selectedSiteId);
                    updateSiteList(false);
                    mScanned = false;
                }
                return;
            }

            int errid = result.getResult().getErrorId();
            int dialogAction = 0;
            if (DeepFreezeUtils.needLogout(errid)) {
                dialogAction = 1;
            } else if (errid == 70) {
                // current site is not available
                DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_error),
                        getResources().getString(R.string.err_current_site_not_available), 2, this);
                return;
            } else if (isDetailsRequest && errid > 0) {
                // The console does not know this computer: offer to install the agent
                startActivity(new Intent(getApplicationContext(), InstallOptionsActivity.class));
                return;
            }
            DeepFreezeUtils.showMessageDialog(DeepFreezeUtils.getMessageTitle(result), DeepFreezeUtils.getMessageFromResult(
                    getApplicationContext(), result), dialogAction, this);
        } catch (Exception e) {
            DeepFreezeLogger.LogE(TAG, e.getMessage());
            mScanned = false;
        }
    }

    @Override
    public void onDialogPositiveClick(int data) {
        switch (data) {
            case 1: // Logout
                DeepFreezeUtils.performLogOut(this);
                break;
            case 2: // Site not available: fetch the site list again
                if (!DeepFreezeUtils.updateSiteList(this, TAG, this)) {
                    DeepFreezeUtils.showMessageDialog(getResources().getString(R.string.lbl_failed),
                            getResources().getString(R.string.err_no_internet_connection), 0, this);
                }
                break;
            default: // Scan again
                mScanned = false;
                break;
        }
    }

    @Override
    public void onDialogCancelClick(int data) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
