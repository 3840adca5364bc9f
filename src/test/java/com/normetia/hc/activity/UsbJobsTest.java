/*
 * Drives the app's USB treatment screens end to end against a UsbMassager attached before each
 * test, then checks both the screens and the massager's decoded state: its program, step,
 * remaining seconds and the commands it received. Each tap goes through click(), which idles the
 * main looper so the command the tap caused has gone out before the asserts run. The massager only
 * advances when a test calls tick(), and the app learns of that from a later report, so checks on
 * the service or the screen after a tick go through await() rather than one idle. Records and
 * favorites the app writes are read back through their DAOs.
 */
package com.normetia.hc.activity;

import android.app.Notification;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Button;

import com.normetia.hc.AppTest;
import com.normetia.hc.R;
import com.normetia.hc.dialog.AddCustomizeTreatDialog;
import com.normetia.hc.dialog.MessageDialog;
import com.normetia.hc.model.FavoriteVo;
import com.normetia.hc.model.FavoriteVoDao;
import com.normetia.hc.model.McuDataDao;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.service.NotificationBroadcastReceiver;
import com.normetia.hc.stubs.Massager;
import com.normetia.hc.stubs.UsbMassager;
import com.normetia.hc.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The USB jobs: a treatment of one body position (TreatActivity bound to UsbTreatService),
 * favorites, scenes, resume, the notification, plug and unplug, the test screen; each against the
 * USB massager stand-in.
 */
public class UsbJobsTest extends AppTest {

    /**
     * A fresh massager for each test, so its command log and its state start empty.
     */
    private UsbMassager massager;

    /**
     * Every test starts logged in, with the massager attached and usbService() already called, so
     * each test begins plugged in.
     */
    @Before
    public void plugIn() {
        logIn("ann", 1);
        massager = new UsbMassager();
        massager.attach(app);
        usbService();
    }

    /** Start from idle, right after a report, so that the command is in before the next one. */
    private void start(android.app.Activity screen) throws InterruptedException {
        massager.awaitRead();
        click(screen, R.id.but_start);
    }

    private static void click(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs what the click posted, so the asserts that follow see the effects of the tap.
        idle();
    }

    private TreatActivity open(String position) {
        // Mode 1 with a body position is the intent that the single-position tests share.
        return launch(TreatActivity.class, new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", position));
    }

    @Test
    public void startPauseResumeLevelAndStopReachTheDevice() throws Exception {
        TreatActivity screen = open("shoulder");
        start(screen);
        assertTrue(massager.running);
        assertEquals(1, massager.program);          // knead
        assertEquals(1, massager.step);
        assertEquals(600, massager.remainingSeconds); // relax: 10 minutes

        // One minute passes on the device, 600 - 60 = 540. The service sees this only through a
        // later report, hence the wait.
        massager.tick(60);
        await(() -> usbService.getRemainingSeconds() == 540);

        // A second tap on Start while running sends PAUSE. The massager sets paused from running,
        // so the pause only takes because the treatment is running.
        click(screen, R.id.but_start);
        assertTrue(massager.paused);
        assertEquals(Massager.PAUSE, massager.lastCommand()[0] & 0xff);
        assertEquals(app.getString(R.string.resume), ((Button) screen.findViewById(R.id.but_start)).getText().toString());
        click(screen, R.id.but_start);
        assertFalse(massager.paused);

        // Level plus raises the step from 1 to 2 without a restart, and choosing thump switches
        // the program to 3 mid-run.
        click(screen, R.id.but_level_plus);
        assertEquals(2, massager.step);
        click(screen, R.id.img_treat_type_thump);
        assertEquals(3, massager.program);

        // Stop clears the device's state and leaves the McuDataVo with id 1 holding the position
        // and not marked for recovery.
        click(screen, R.id.but_stop);
        assertFalse(massager.running);
        McuDataVo record = McuDataDao.getInstance().findById("1");
        assertEquals("shoulder", record.modePosition);
        assertFalse(record.isRecover);
    }

    @Test
    public void contactFaultPausesAndAsks() throws Exception {
        TreatActivity screen = open("back");
        start(screen);
        // The fault makes each report carry 2 in byte 1 until a pause clears it. The screen
        // answers with the dialog, and the service's mode becomes 3, the same mode seen after the
        // unplug below.
        massager.faultContact();
        await(() -> ShadowDialog.getLatestDialog() instanceof AddCustomizeTreatDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, usbService.getMode());
    }

    @Test
    public void theEndResetsTheScreen() throws Exception {
        TreatActivity screen = open("waist");
        // Massage is chosen before starting, so the device runs program 4.
        click(screen, R.id.img_treat_type_massage);
        start(screen);
        assertEquals(4, massager.program);
        // All 600 seconds pass, so the device's count reaches 0 and it reports finished; the
        // service's mode then returns to 1 and the button to Start.
        massager.tick(600);
        await(() -> usbService.getMode() == 1);
        assertEquals(app.getString(R.string.start), ((Button) screen.findViewById(R.id.but_start)).getText().toString());
        // The app then sends STOP, which resets finished to false, so finished being false shows
        // that the STOP reached the device and not just that the countdown ended.
        await(() -> massager.commands.size() > 0 && (massager.lastCommand()[0] & 0xff) == Massager.STOP);
        assertFalse(massager.finished);
    }

    @Test
    public void favoriteSavedFromTheTitleBarRunsAgain() throws Exception {
        TreatActivity screen = open("back");
        click(screen, R.id.img_treat_type_press);
        // The title bar's right item saves the current choice as a favorite and shows a toast that
        // it was saved.
        click(screen, R.id.txt_titlebar_right);
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        FavoriteVo favorite = FavoriteVoDao.getInstance().findLatestByUserName("ann");
        assertEquals("back", favorite.mode_position);
        // Press is stored as treat type 3 but runs on the device as program 2, and the 10-minute
        // duration becomes 600 seconds on start.
        assertEquals(3, favorite.mode_treat_type);
        assertEquals(10, favorite.duration);
        screen.finish();

        // Mode 5 runs a saved favorite passed as an extra; the first screen is finished before
        // this one opens.
        TreatActivity again = launch(TreatActivity.class, new Intent().putExtra("modeSelectNub", 5).putExtra("favoriteVo", favorite));
        start(again);
        assertEquals(2, massager.program);           // press
        assertEquals(600, massager.remainingSeconds);
    }

    @Test
    public void builtInSceneRunsItsFixedMinutes() throws Exception {
        // Mode 6 picks a built-in scene by position, 2 being the third. Its length is fixed, so
        // time plus must not be clickable.
        TreatActivity screen = launch(TreatActivity.class, new Intent().putExtra("modeSelectNub", 6).putExtra("scenePosition", 2));
        assertFalse(screen.findViewById(R.id.but_time_plus).isClickable());
        start(screen);
        assertEquals(18, massager.program);          // the third scene
        assertEquals(15 * 60, massager.remainingSeconds);
    }

    @Test
    public void customSceneSendsItsStepsInOnePacketAndFollowsTheMinutes() throws Exception {
        saveEveningScene();
        TreatSceneActivity screen = launch(TreatSceneActivity.class, new Intent().putExtra("sceneName", "Evening"));
        start(screen);
        // A custom scene goes out as one SCENE packet listing its steps from byte 4 on, and the
        // device's remaining time is their total: 2 + 2 minutes = 240 seconds.
        byte[] packet = massager.lastCommand();
        assertEquals(Massager.SCENE, packet[0] & 0xff);
        assertEquals(0x11, packet[4]);               // knead, 2 minutes
        assertEquals(0x21, packet[5]);               // press, 2 minutes
        assertEquals(240, massager.remainingSeconds);

        click(screen, R.id.but_start);
        assertTrue(massager.paused);
        click(screen, R.id.but_start);
        assertFalse(massager.paused);

        // Running out the 240 seconds shows the completed hint, resets Start and ends with STOP
        // sent to the device.
        massager.tick(240);
        await(() -> screen.findViewById(R.id.text_hint_completed).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.start), ((Button) screen.findViewById(R.id.but_start)).getText().toString());
        assertEquals(Massager.STOP, massager.lastCommand()[0] & 0xff);
    }

    @Test
    public void aRunningSessionIsResumedOnTheScreenItBelongsTo() {
        // A record marked isRecover, plus a device already running program 4 at step 3 with 300
        // seconds left, make up the session the screens are expected to join.
        McuDataVo record = new McuDataVo();
        record.modeSelect = 1;
        record.modePosition = "waist";
        record.modeTreatType = 2;
        record.currentLevel = 3;
        record.isRecover = true;
        McuDataDao.getInstance().save(record);
        massager.program = 4;                        // the device kept running while the app was away
        massager.step = 3;
        massager.remainingSeconds = 300;
        massager.running = true;

        // With the USB device selected, MainActivity goes to ModePositionActivity with
        // isNewVersion set.
        PrefsUtils.putStringPref("KEY_SELECT_DEVICE", "usb");
        launch(MainActivity.class, new Intent());
        // Robolectric does not start the next activity by itself, so each started intent is taken
        // and launched by hand: MainActivity, then ModePositionActivity, then TreatActivity.
        Intent modes = nextStarted();
        assertEquals(ModePositionActivity.class.getName(), modes.getComponent().getClassName());
        assertTrue(modes.getBooleanExtra("isNewVersion", false));

        launch(ModePositionActivity.class, modes);
        Intent treat = nextStarted();
        assertEquals(TreatActivity.class.getName(), treat.getComponent().getClassName());
        TreatActivity screen = launch(TreatActivity.class, treat);
        // The screen joins the running session: the service is in mode 2 and the button offers
        // Pause, not Start.
        assertEquals(2, usbService.getMode());
        assertEquals(app.getString(R.string.pause), ((Button) screen.findViewById(R.id.but_start)).getText().toString());
    }

    @Test
    public void notificationWhileRunningAndUnplugEndsTheScreen() throws Exception {
        TreatActivity screen = open("back");
        start(screen);
        massager.tick(10);
        // await polls until the service has gone foreground after the tick; the notification's id
        // must be 111123 and it must carry a content intent.
        await(() -> shadowOf(usbService).getLastForegroundNotification() != null);
        Notification notification = shadowOf(usbService).getLastForegroundNotification();
        assertEquals(111123, shadowOf(usbService).getLastForegroundNotificationId());
        assertNotNull(notification.contentIntent);
        // Given the click action, the receiver leaves the app with no notifications.
        new NotificationBroadcastReceiver().onReceive(app, new Intent("notification_clicked"));
        assertTrue(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());

        // The massager is detached first, then the detach broadcast is sent, as the system would
        // send it once the cable is pulled.
        massager.detach(app);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertEquals(app.getString(R.string.toast_usb_device_pulled_out), ShadowToast.getTextOfLatestToast());
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, usbService.getMode());
        // Confirming the dialog finishes the screen and leaves record 1 no longer marked for
        // recovery.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(McuDataDao.getInstance().findById("1").isRecover);
    }

    @Test
    public void plugInBringsTheAppForwardAndUnplugClosesTheLists() {
        FavoriteActivity favorites = launch(FavoriteActivity.class, new Intent());
        // An attach broadcast is answered with a toast even on a list screen, and a detach then
        // finishes that list screen.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(app.getString(R.string.toast_usb_inserted_device), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertTrue(favorites.isFinishing());
    }

    @Test
    public void testScreenSendsTheTypeAndLevelOfItsSpinnersAndButtons() throws Exception {
        // Built through a controller rather than launch, so the test can drive pause, stop and
        // destroy at the end.
        org.robolectric.android.controller.ActivityController<MissileLauncherActivity> controller = org.robolectric.Robolectric
                .buildActivity(MissileLauncherActivity.class, new Intent(app, MissileLauncherActivity.class).putExtra("modeSelectNub", 1)).setup();
        MissileLauncherActivity screen = controller.get();
        android.widget.Spinner types = (android.widget.Spinner) screen.findViewById(R.id.spinner_treat_type);
        // Selection 3 is press, which the test screen sends as program code 4; time plus then
        // shows 2 minutes.
        types.setSelection(3);                       // press
        idle();
        click(screen, R.id.but_time_plus);
        assertEquals("2 ", ((android.widget.TextView) screen.findViewById(R.id.txt_time)).getText().toString());
        // Each 8-byte packet sums to 0 mod 256, for example 4 + 1 + 0x5A (90) = 95 and 95 + 0xA1
        // (161) = 256. These packets never reach massager.commands, which wants the mark at byte
        // 30 of 32, so they are read from received.
        click(screen, R.id.but_start);
        // program code, level, the 0x5A mark and a checksum: the bytes of each packet sum to 0
        assertArrayEquals(new byte[]{4, 1, 0, 0, 0, 0, 0x5A, (byte) 0xA1}, lastTestPacket());
        // 4 + 3 + 90 = 97, and 97 + 0x9F (159) = 256.
        click(screen, R.id.but_level_plus);
        assertArrayEquals(new byte[]{4, 3, 0, 0, 0, 0, 0x5A, (byte) 0x9F}, lastTestPacket());   // level 2 is sent as 3
        click(screen, R.id.but_start);               // pause
        // The type changes while paused, and resuming sends the new code 15 with the current
        // level: 15 + 3 + 90 + 0x94 (148) = 256.
        types.setSelection(5);                       // combine
        idle();
        click(screen, R.id.but_start);               // resume
        assertArrayEquals(new byte[]{15, 3, 0, 0, 0, 0, 0x5A, (byte) 0x94}, lastTestPacket());
        click(screen, R.id.but_stop);                // the level shown goes back to 1, and so does the one sent
        click(screen, R.id.but_start);
        assertArrayEquals(new byte[]{15, 1, 0, 0, 0, 0, 0x5A, (byte) 0x96}, lastTestPacket());

        // A contact fault turns Start into resume, compared as a literal rather than a string
        // resource.
        massager.faultContact();
        await(() -> "resume".contentEquals(((Button) screen.findViewById(R.id.but_start)).getText()));
        // After destroy, no registered receiver may belong to the screen or to any class nested in
        // it, because nested names start with the outer name followed by $.
        controller.pause().stop().destroy();
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver.getClass().getName().startsWith(MissileLauncherActivity.class.getName()));
        }
    }

    /** Other modes have no type spinner; the countdown reads the same in a half-hour time zone. */
    @Test
    public void testScreenOfAnotherModeStartsAndStops() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Kolkata is offset by five and a half hours, so a countdown formatted through a date in
        // the default zone would show its minutes shifted by 30. The zone is restored in finally
        // so later tests run in the usual zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            MissileLauncherActivity screen = launch(MissileLauncherActivity.class, new Intent().putExtra("modeSelectNub", 2));
            // Mode 2 has no type spinner: start shows a 01:00 countdown, and stop puts back the
            // literal start label.
            click(screen, R.id.but_start);
            assertEquals("01:00", ((android.widget.TextView) screen.findViewById(R.id.chronometer)).getText().toString());
            click(screen, R.id.but_stop);
            assertEquals("start", ((Button) screen.findViewById(R.id.but_start)).getText().toString());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aWakeLockTakenWhenTheScreenGoesOffEndsWithTheService() throws Exception {
        TreatActivity screen = open("back");
        start(screen);
        // Turning the screen off during a treatment takes a wake lock, and destroying the service
        // must release it; the latest wake lock is the one that was taken.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        usbService.onDestroy();
        assertFalse(lock.isHeld());
    }

    /** The last 8-byte packet of the test screen that carries the 0x5A mark. */
    private byte[] lastTestPacket() {
        // Locking the massager matches its synchronized receive, so the list is not read while a
        // transfer is being added.
        synchronized (massager) {
            // Searches from the end for the newest match, and the length check skips 32-byte
            // commands. If nothing matches it returns null, which makes the array assert fail.
            for (int i = massager.received.size() - 1; i >= 0; i--) {
                byte[] packet = massager.received.get(i);
                if (packet.length == 8 && packet[6] == 0x5A) {
                    return packet;
                }
            }
        }
        return null;
    }
}
