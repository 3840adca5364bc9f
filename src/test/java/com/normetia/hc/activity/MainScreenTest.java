/*
 * Robolectric tests for the main screen's navigation drawer, device-choice dialog, category tiles
 * by country, and the profile screen with its portrait flows. openMain logs in, stores the device
 * choice and launches the main screen. select fires a drawer menu item and idles. The portrait
 * tests follow the album or camera intent, then the crop intent, delivering each result through
 * the shadow's receiveResult. writePng puts a real PNG where the screen will read one. Then they
 * check the saved user record or the views that show the portrait.
 */
package com.normetia.hc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.normetia.hc.AppTest;
import com.normetia.hc.R;
import com.normetia.hc.dialog.DeviceSelectDialog;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.stubs.UsbMassager;
import com.normetia.hc.util.BitmapUtils;
import com.normetia.hc.util.PrefsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: the drawer, the device choice, the category tiles, and the profile.
 */
public class MainScreenTest extends AppTest {

    /**
     * The device choice is written before the launch, because the main screen reads it while it
     * starts. "usb" takes the wired path, and an empty value brings up the device dialog.
     */
    private MainActivity openMain(String device) {
        logIn("ann", 1);
        PrefsUtils.putStringPref("KEY_SELECT_DEVICE", device);
        return launch(MainActivity.class, new Intent());
    }

    /**
     * performIdentifierAction runs the item's listener as a tap on it would. idle then runs
     * whatever work the handler posted.
     */
    private void select(MainActivity screen, int item) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLogOutEndsTheSession() {
        new UsbMassager().attach(app);
        MainActivity screen = openMain("usb");
        // The seventh drawer item's title shows the app version.
        assertEquals("Ver 1.0", ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().getItem(6).getTitle().toString());
        select(screen, R.id.nav_about_us);
        assertEquals(AboutUsActivity.class.getName(), nextStarted().getComponent().getClassName());
        select(screen, R.id.nav_terms);
        assertEquals(ClauseActivity.class.getName(), nextStarted().getComponent().getClassName());
        select(screen, R.id.nav_manage);
        assertEquals(UserUpdateActivity.class.getName(), nextStarted().getComponent().getClassName());

        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // Opening the drawer without animation means the back press below finds it already open.
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back closes the drawer instead of finishing the screen, as the two
        // checks after the slide confirm.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();                      // Robolectric draws nothing: the drawer's slide is moved on here
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(screen.isFinishing());

        select(screen, R.id.device_change);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceSelectDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.but_hee_pad).performClick();
        assertEquals("usb", PrefsUtils.getStringPref("KEY_SELECT_DEVICE"));

        // The name is stored first, so that log out clearing it to an empty string can be seen.
        PrefsUtils.putStringPref("KEY_USER_NAME", "ann");
        select(screen, R.id.log_out);
        assertNull(app.currentUser);
        assertEquals("", PrefsUtils.getStringPref("KEY_USER_NAME"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstEntryAsksForTheDevice() {
        // An empty device choice makes the main screen open the device dialog as it starts.
        openMain("");
        DeviceSelectDialog dialog = (DeviceSelectDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A volume key is sent to the dialog to show that keys do not close it.
        dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(dialog.isShowing());               // only a choice closes it
        dialog.findViewById(R.id.but_hee_pad).performClick();
        assertEquals("usb", PrefsUtils.getStringPref("KEY_SELECT_DEVICE"));
        // Choosing the pad stores "usb" and switches the app to wired mode.
        assertTrue(app.wiredMode);
    }

    /** Restored with nobody logged in, the main screen closes instead of crashing. */
    @Test
    public void withoutAUserTheMainScreenCloses() {
        // No logIn here, so the launch finds no current user.
        PrefsUtils.putStringPref("KEY_SELECT_DEVICE", "usb");
        assertTrue(launch(MainActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void tilesFollowTheCountryAndOpenTheirScreens() {
        new UsbMassager().attach(app);
        MainActivity screen = openMain("usb");
        assertEquals("Relax", ((TextView) screen.findViewById(R.id.txt_title_one)).getText().toString());
        assertEquals("Body shaping", ((TextView) screen.findViewById(R.id.txt_title_two)).getText().toString());
        // With the default country, the sixth tile is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_six).getVisibility());

        screen.findViewById(R.id.ll_two).performClick();
        Intent next = nextStarted();
        assertEquals(ModePositionActivity.class.getName(), next.getComponent().getClassName());
        // The second tile opens the body-part screen with mode 3, so tile order and mode number
        // differ.
        assertEquals(3, next.getIntExtra("modeSelectNub", 0));
        screen.findViewById(R.id.ll_four).performClick();
        assertEquals(FavoriteActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.findViewById(R.id.ll_five).performClick();
        assertEquals(SceneActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void usAndJapanGetTheirOwnTiles() {
        // The country code is set before openMain, so the US tiles are laid out as the screen
        // starts: the third reads Scene and the fourth is hidden.
        app.language = "US";
        MainActivity us = openMain("usb");
        assertEquals("Scene", ((TextView) us.findViewById(R.id.txt_title_three)).getText().toString());
        assertEquals(View.GONE, us.findViewById(R.id.ll_four).getVisibility());
        resetSingletons();

        app.language = "JP";
        MainActivity jp = launch(MainActivity.class, new Intent());
        // The Japanese title is read from the mode_select_ja array, so the check holds for
        // whatever that resource says.
        assertEquals(app.getResources().getStringArray(R.array.mode_select_ja)[0],
                ((TextView) jp.findViewById(R.id.txt_title_one)).getText().toString());
    }

    @Test
    public void withoutTheDeviceATileSaysSo() {
        // No massager is attached, so a tile click shows the connection toast and starts no
        // activity.
        MainActivity screen = openMain("usb");
        screen.findViewById(R.id.ll_one).performClick();
        idle();
        assertEquals(app.getString(R.string.please_check_the_connection_of_device), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    /** The drawer's Settings opens the profile; a portrait saved there shows in the header and on the tiles' screen. */
    @Test
    public void aPortraitChangedOnTheProfileReachesTheMainScreen() {
        new UsbMassager().attach(app);
        MainActivity screen = openMain("usb");
        select(screen, R.id.nav_manage);
        ShadowActivity.IntentForResult profile = shadowOf(screen).getNextStartedActivityForResult();
        // The new 7 by 7 portrait is put on the current user before the profile result is
        // delivered, as if the profile screen had saved it.
        app.currentUser.bitmap_head_portrait = BitmapUtils.toPngBytes(app, Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        shadowOf(screen).receiveResult(profile.intent, 1, new Intent());
        View header = ((NavigationView) screen.findViewById(R.id.nav_view)).getHeaderView(0);
        for (View portrait : new View[]{header.findViewById(R.id.img_user_head_portrait), screen.findViewById(R.id.user_head_portrait)}) {
            // The views keep their bitmap in a private field named mSrc, read by reflection. A
            // width of 7 shows that the new bitmap is drawn, not the earlier one.
            assertEquals(7, ((Bitmap) ReflectionHelpers.getField(portrait, "mSrc")).getWidth());
        }
    }

    @Test
    public void profileSavesPasswordQuestionAnswerAndAPortraitFromTheAlbum() throws Exception {
        logIn("ann", 2);
        UserUpdateActivity screen = launch(UserUpdateActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.EditTextPwd)).setText("new");
        ((EditText) screen.findViewById(R.id.EditTextPwdConfirm)).setText("new");
        ((EditText) screen.findViewById(R.id.EditTextQuestion)).setText("city?");
        ((EditText) screen.findViewById(R.id.EditTextAnswer)).setText("Oslo");
        // The join button saves the new password, question and answer. The lookup with the new
        // password below shows that the credentials changed.
        screen.findViewById(R.id.buttonJoin).performClick();
        idle();
        assertEquals(app.getString(R.string.save), ShadowToast.getTextOfLatestToast());
        assertEquals("city?", UserDao.getInstance().findByCredentials("ann", "new").question);

        screen.findViewById(R.id.but_head_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_album).performClick();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Picking the album option opens the system document picker for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, album.getAction());

        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        writePng(picked);
        // A real PNG is written, and its file URI comes back as the picked item. The screen then
        // starts a crop on it.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop goes through the app's FileProvider authority, not the file URI that was
        // picked.
        assertEquals("com.normetia.hc.fileprovider", crop.getData().getAuthority());

        // The crop's output file is written by hand, as the crop app would write it, before
        // RESULT_OK is delivered. The portrait is then saved from that file.
        writePng(new File(((Uri) crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        assertNotNull(UserDao.getInstance().findByUserName("ann").bitmap_head_portrait);

        // a photo cancelled in the camera is not cropped
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.but_head_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_photograph).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled camera result must start nothing, so the next started activity is null.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void profileOpensWithNobodyLoggedIn() {
        UserUpdateActivity screen = launch(UserUpdateActivity.class, new Intent());
        // With nobody logged in, the profile opens with an empty name field instead of failing.
        assertEquals("", ((EditText) screen.findViewById(R.id.EditTextNameID)).getText().toString());
    }

    /** The header's portrait: a crop that returns after the screen was recreated is still saved. */
    @Test
    public void aCropThatReturnsToARecreatedMainScreenIsSaved() throws Exception {
        new UsbMassager().attach(app);
        logIn("ann", 1);
        PrefsUtils.putStringPref("KEY_SELECT_DEVICE", "usb");
        // buildActivity and setup are used instead of launch, so that recreate can replace the
        // screen later while the shadow keeps the pending crop request.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View portrait = ((NavigationView) controller.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.img_user_head_portrait);
        portrait.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_photograph).performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The photo is written where the camera result is read from, before that result is
        // delivered. The crop then has a file to open.
        writePng(new File(Environment.getExternalStorageDirectory(), "CameraCache/head_portrait.jpg"));
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());

        // The screen is recreated between starting the crop and getting its result. The result
        // then goes to the new instance, which still saves the portrait.
        controller.recreate();
        idle();
        shadowOf(controller.get()).receiveResult(crop, Activity.RESULT_OK, null);
        assertNotNull(UserDao.getInstance().findByUserName("ann").bitmap_head_portrait);
    }

    private static void writePng(File file) throws Exception {
        // mkdirs creates missing parent folders, such as CameraCache, before the stream opens the
        // file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap is written as PNG. PNG is lossless, so the quality of 100 has no
            // effect.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
