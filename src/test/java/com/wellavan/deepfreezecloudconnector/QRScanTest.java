/*
 * Drives QR scanning with a simulated camera frame. scan() registers a back camera with
 * ShadowCamera, builds QRCScannerActivity, draws the code into a frame the size of the preview,
 * and pushes it through the preview callback. next() then polls for the screen the scanner starts.
 * KNOWN and UNKNOWN are the codes the tests expect to be answered as a listed computer and an
 * unlisted one, and both are sent as UniqueID. Also covered are the tag editor's handling of empty
 * names and the message shown without a camera.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellavan.deepfreezecloudconnector.view.ParcelableTagItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scan a computer's QR code. */
@RunWith(RobolectricTestRunner.class)
public class QRScanTest {

	static final String KNOWN = "C0FFEE00112233445566778899AABBCC-3f9c2a1000004a008b00000000000001-D1";
	static final String UNKNOWN = "C0FFEE00112233445566778899AABBCC-ffffffffffffffffffffffffffffffff-D0";

	@Before
	public void setUp() throws Exception {
		Console.reset();
		Console.signIn(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** Starts the scanner with a back camera and lets that camera deliver one NV21 frame showing this code. */
	private static QRCScannerActivity scan(String code) throws Exception {
		// The camera info has to exist before the activity is built, because mCamera is read right
		// after setup.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		QRCScannerActivity scanner = Robolectric.buildActivity(QRCScannerActivity.class).setup().get();
		Camera.Size size = scanner.mCamera.getParameters().getPreviewSize();
		// The code is drawn at the preview's own width and height, so the frame needs no scaling
		// to decode.
		BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is a full-size Y plane of width × height bytes followed by half as many
		// chroma bytes. At 640 × 480, for example, that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma. Filling the whole array first leaves the chroma part gray, and
		// the loop below then overwrites only the Y plane.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luma 0 and light ones 255. BitMatrix.get takes the column
				// first, then the row.
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(scanner.mCamera).invokePreviewCallback(frame);
		return scanner;
	}

	private static Intent next(Activity activity, Class<?> expected) throws Exception {
		// A one-element array lets the lambda hand out the intent it polled.
		Intent[] started = new Intent[1];
		// Each poll takes the intent off the queue, so the one that ends the wait is kept in
		// started[0].
		Console.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	@Test
	public void knownComputerOpensItsOptionsWhoseRebootIsRegistered() throws Exception {
		Intent intent = next(scan(KNOWN), ManageOptionsActivity.class);
		assertEquals("LAB-A-01", new JSONObject(intent.getStringExtra("ComputerDetails")).getString("MachineName"));

		ManageOptionsActivity options = Robolectric.buildActivity(ManageOptionsActivity.class, intent).setup().get();
		Button reboot = options.findViewById(R.id.btn_reboot);
		// For this computer the reboot button shows the thawed label.
		assertEquals(options.getString(R.string.btn_reboot_thawed), reboot.getText().toString());
		reboot.performClick();
		Intent scanner = next(options, QRCScannerActivity.class);
		// Flags are compared exactly, so the scanner must be started with just these two, which
		// clear the task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, scanner.getFlags());
		JSONObject body = Console.last("RegisterMobileAction");
		assertEquals(KNOWN, body.getString("UniqueID"));
		assertEquals(2002, body.getInt("ActionID"));
	}

	@Test
	public void tagEntriesLeaveOutEmptyNames() throws Exception {
		AddTagDialog tags = Robolectric.buildActivity(AddTagDialog.class).setup().get();
		EditText editor = tags.findViewById(R.id.etTagEditor);
		// Split at commas, this input holds five pieces: Lab, a space, Spare, nothing and Room.
		// Only the three names may come back.
		editor.setText("Lab, ,Spare,,Room");
		// The Done action runs before OK, as it would from the keyboard.
		tags.onEditorAction(editor, EditorInfo.IME_ACTION_DONE, null);
		tags.onOkBtnClicked(null);
		List<String> names = new ArrayList<>();
		for (ParcelableTagItem tag : shadowOf(tags).getResultIntent().<ParcelableTagItem>getParcelableArrayListExtra(
				"com.wellavan.deepfreezecloudconnector.TagList")) {
			names.add(tag.getTagItem().getTagName());
		}
		assertEquals(Arrays.asList("Lab", "Spare", "Room"), names);
	}

	@Test
	public void unknownComputerOffersInstallWhichLeadsToTheAgentScreen() throws Exception {
		next(scan(UNKNOWN), InstallOptionsActivity.class);
		assertEquals(UNKNOWN, Console.last("GetComputerDetailsEx").getString("UniqueID"));

		// Built without the intent the scanner started; the install click alone must lead to the
		// agent screen.
		InstallOptionsActivity install = Robolectric.buildActivity(InstallOptionsActivity.class).setup().get();
		install.findViewById(R.id.btn_install).performClick();
		next(install, InstallDFAgentActivity.class);
		JSONObject body = Console.last("RegisterMobileAction");
		assertEquals(UNKNOWN, body.getString("UniqueID"));
		assertEquals(1, body.getInt("ActionID"));
	}

	@Test
	public void noCameraShowsAMessage() throws Exception {
		// No camera info is added in this test, so the scanner has no camera to open.
		QRCScannerActivity scanner = Robolectric.buildActivity(QRCScannerActivity.class).setup().get();
		// The error dialog is looked up by the lbl_error string as its fragment tag.
		Console.waitFor(() -> scanner.getSupportFragmentManager().findFragmentByTag(scanner.getString(R.string.lbl_error)) != null);
		DialogFragment dialog = (DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag(scanner.getString(R.string.lbl_error));
		assertEquals(scanner.getString(R.string.scanner_no_camera),
				((TextView) dialog.getDialog().findViewById(R.id.textview_dialog_text)).getText().toString());
	}
}
