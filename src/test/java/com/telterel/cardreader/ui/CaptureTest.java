/*
 * Checks how Home hands a picture to the card editor by three routes: the in-app camera activity,
 * the system capture intent, and the gallery picker. Each test signs in an account with no cards
 * used, builds Home and waits until its remaining-scans count matches the server. It then clicks a
 * button and follows the started intents by hand, feeding results back with receiveResult.
 * editor() checks the final intent for every route, and the last test fills the quota and checks
 * that nothing opens.
 */
package com.telterel.cardreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home's camera and gallery buttons: a picture reaches the card editor. */
public class CaptureTest extends ShellTestCase {

    private static final String EMAIL = "cam@example.com";
    /**
     * The extra Home puts on the editor intent, read directly by this key.
     */
    private static final String EXTRA_GALLERY = "com.telterel.cardreader.EXTRA.picture.taken.from.gallery";

    private Preferences mPreferences;
    private StandInServer mServer;

    @Before
    public void signIn() throws Exception {
        mServer = server();
        mServer.users.put(EMAIL, new String[]{"secret", "Cam", "Era"});
        // Clears any used count for this account, so the remaining scans equal the full quota.
        mServer.cardsUsed.remove(EMAIL);
        // Registers the provider below under the media authority so the framework's calls reach
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        AccountUtils.addFullContactAccount(mApp, EMAIL, mServer.newToken(EMAIL));
        mPreferences = new Preferences(mApp);
    }

    /**
     * Stands for the device's media provider, which the framework asks to scan the file a camera
     * app is to write (old target SDK).
     */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every call with a file URI built from arg as a path, under EXTRA_STREAM; method
         * and extras are ignored.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The remaining operations do nothing, returning null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Home after its account tasks have stored the scans left. */
    private HomeActivity home() throws Exception {
        // Waits for the account tasks to finish before any button is used.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> text(home, R.id.cards_remaining_count).equals(
                Integer.toString(mServer.cardQuota - (mServer.cardsUsed.containsKey(EMAIL) ? mServer.cardsUsed.get(EMAIL) : 0))));
        return home;
    }

    /** The editor Home opened for the picture. */
    private static Intent editor(Activity home, Uri picture, boolean fromGallery) {
        // Home must have started the editor with the picture's URI under EXTRA_STREAM.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditCardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(picture, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The default is the opposite of the expected value, so an intent missing the extra fails
        // this check.
        assertEquals(fromGallery, intent.getBooleanExtra(EXTRA_GALLERY, !fromGallery));
        return intent;
    }

    @Test
    public void inAppCameraTakesThePictureForTheEditor() throws Exception {
        // One back-facing camera with auto, on and off flash and continuous-picture focus is
        // registered. It is opened only to set its parameters and released before CameraActivity
        // is built.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera device = Camera.open(0);
        shadowOf(device.getParameters()).setSupportedFlashModes("auto", "on", "off");
        shadowOf(device.getParameters()).setSupportedFocusModes("continuous-picture");
        device.release();

        HomeActivity home = home();
        home.findViewById(R.id.camera).performClick();
        Intent cameraIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // The URI Home chose for the picture, which later checks expect back unchanged.
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // The flash button cycles auto, on, off and remembers the mode
        ImageView flash = (ImageView) camera.findViewById(R.id.btn_flash);
        assertEquals(R.drawable.ic_flash_auto, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // One click moves the flash from auto to on and stores "on" in preferences.
        flash.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals("on", mPreferences.getCameraFlashMode());

        camera.findViewById(R.id.btn_shutter).performClick();
        // The shutter finishes with RESULT_OK, the output URI as data, and the file written at
        // that path.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(output, result.getData());
        assertTrue(new File(output.getPath()).exists());

        shadowOf(home).receiveResult(cameraIntent, Activity.RESULT_OK, result);
        editor(home, output, false);
    }

    @Test
    public void nativeCameraShowsTheOrientationTipFirstAndTheGalleryIsFlagged() throws Exception {
        // Native mode sends Home through the system capture intent instead of CameraActivity.
        mPreferences.setCameraModeNative(true);
        HomeActivity home = home();

        home.findViewById(R.id.camera).performClick();
        // The first click only shows the tip; the capture intent starts after got it is pressed.
        assertNull("the tip comes before the camera", shadowOf(home).getNextStartedActivity());
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.got_it).performClick();
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture result has no data intent, and Home still passes on the EXTRA_OUTPUT URI it
        // chose.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        editor(home, output, false);

        // The tip is shown once
        home.findViewById(R.id.camera).performClick();
        // On the second click the tip is skipped and capture starts at once.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home).getNextStartedActivity().getAction());

        View gallery = home.findViewById(R.id.home_choose_gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        gallery.performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picked content URI reaches the editor unchanged, with the gallery flag true.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        editor(home, picked, true);
    }

    @Test
    public void noScansLeftShowsTheToastAndOpensNothing() throws Exception {
        // Filling the quota makes home() wait for a count of 0; the camera then shows a toast and
        // starts nothing.
        mServer.cardsUsed.put(EMAIL, mServer.cardQuota);
        HomeActivity home = home();
        home.findViewById(R.id.camera).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Cardscans left!"));
    }
}
