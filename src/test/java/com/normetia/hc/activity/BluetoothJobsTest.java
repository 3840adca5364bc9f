/*
 * Robolectric tests that drive the main screen and the Bluetooth treatment screens against a
 * BleMassager object, which advertises, takes command packets and sends reports when told to tick.
 * Before each test, switchOn logs in, grants the Bluetooth and location permissions, enables the
 * default adapter, picks the "blue" device and builds a fresh massager. connect launches the main
 * screen, has the massager advertise, and waits for the success toast. treat then opens a
 * treatment screen, and send clicks a button and waits for the resulting write. After each step
 * the tests check the massager's fields, app.bluetoothManager, the saved preferences and the
 * McuDataDao record.
 */
package com.normetia.hc.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.normetia.hc.AppTest;
import com.normetia.hc.R;
import com.normetia.hc.dialog.AddCustomizeTreatDialog;
import com.normetia.hc.dialog.ScanDialog;
import com.normetia.hc.model.FavoriteVo;
import com.normetia.hc.model.FavoriteVoDao;
import com.normetia.hc.model.McuDataDao;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.stubs.BleMassager;
import com.normetia.hc.stubs.Massager;
import com.normetia.hc.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth jobs: scan and connect, the treatment screens, resume and disconnect, each against
 * the BLE massager stand-in.
 */
public class BluetoothJobsTest extends AppTest {

    /**
     * The massager advertises this address, and the scan tests compare the saved
     * KEY_BLUETOOTH_DEVICE preference with it to tell which device was connected.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Rebuilt in switchOn for every test, so the command list and the running, paused and
     * remaining-time fields never carry over from another test.
     */
    private BleMassager massager;

    @Before
    public void switchOn() {
        logIn("ann", 1);
        // All three permissions are granted up front. The tests then check scanning and connection
        // state, not any request for permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Bluetooth is on by default. The test that covers a disabled adapter turns it off again
        // before it launches.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the "blue" choice the main screen builds app.bluetoothManager and scans.
        // MainScreenTest sets "usb" to get the wired path.
        PrefsUtils.putStringPref("KEY_SELECT_DEVICE", "blue");
        massager = new BleMassager(ADDRESS);
    }

    /** The main screen, scanning, and the massager found and connected. */
    private MainActivity connect() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Advertising starts only after the launch, while the scan begun by the main screen is
        // running.
        massager.advertise();
        // The success toast is the only sign of a finished connection, so await polls the latest
        // toast text until it matches.
        await(() -> app.getString(R.string.successful_connection).equals(ShadowToast.getTextOfLatestToast()));
        return main;
    }

    @Test
    public void scanFindsTheMassagerConnectsAndSubscribes() throws Exception {
        connect();
        // After a connection the manager still holds the scan dialog, which is hidden by then.
        ScanDialog dialog = app.bluetoothManager.scanDialog;
        assertFalse(dialog.isShowing());
        assertTrue(app.bluetoothManager.connected);
        assertFalse(app.bluetoothManager.scanning);
        assertEquals(ADDRESS, PrefsUtils.getStringPref("KEY_BLUETOOTH_DEVICE"));
    }

    /** The controller's scan timeout reads the clock that the test moves on. */
    @Test
    @Config(instrumentedPackages = {"pl.droidsonroids.gif", "com.normetia.hc.activity.bluetooth"})
    public void anotherSavedDeviceIsPassedOverUntilTheScanTimesOutAndARetryFindsTheMassager() throws Exception {
        // A different saved address makes the scan pass over the advertising massager. The empty
        // GATT list checked below shows that no connection was even tried.
        PrefsUtils.putStringPref("KEY_BLUETOOTH_DEVICE", "66:77:88:99:AA:BB");
        launch(MainActivity.class, new Intent());
        ScanDialog dialog = app.bluetoothManager.scanDialog;
        assertTrue(dialog.isShowing());
        massager.advertise();
        assertTrue(shadowOf(massager.device).getBluetoothGatts().isEmpty());

        // Moves the shadow clock 31 seconds, which the test takes to be past the scan timeout. The
        // retry button shows only once that timeout has fired.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        View retry = dialog.findViewById(R.id.retry);
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.bluetooth_device_not_found), ((TextView) dialog.findViewById(R.id.txt_push_con)).getText().toString());
        // The timeout clears the saved address, so the retry below accepts any massager that
        // advertises.
        assertEquals("", PrefsUtils.getStringPref("KEY_BLUETOOTH_DEVICE"));

        retry.performClick();
        // The massager advertises again after the retry click, because the first advertisement
        // came before the restarted scan.
        massager.advertise();
        await(() -> app.getString(R.string.successful_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ADDRESS, PrefsUtils.getStringPref("KEY_BLUETOOTH_DEVICE"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndThenScans() {
        // Turned off before the launch, so the main screen asks for Bluetooth to be enabled
        // instead of building a manager and scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = launch(MainActivity.class, new Intent());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable result comes back under this request code. The test sends its answer back
        // through the same IntentForResult.
        assertEquals(17, request.requestCode);
        assertEquals(null, app.bluetoothManager);

        // The adapter is switched on before RESULT_OK is delivered, so the screen finds Bluetooth
        // enabled when it handles the result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Runs the main-looper work that the result handler posted. Only after this do the scan
        // dialog and the scanning flag show.
        idle();
        assertTrue(app.bluetoothManager.scanDialog.isShowing());
        assertTrue(app.bluetoothManager.scanning);
    }

    /** A treatment screen, past the set-up it posts for 500 ms on. */
    private TreatBluetoothActivity treat(Intent extras) {
        TreatBluetoothActivity screen = launch(TreatBluetoothActivity.class, extras);
        // idleFor runs the main-looper tasks that fall due within 500 ms. Without it, clicks would
        // land on the screen before that set-up has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return screen;
    }

    /** Clicks, and waits for the massager to take the command that the click writes. */
    private void send(Activity screen, int id) throws Exception {
        // The wait below compares array references with !=. It ends as soon as lastCommand returns
        // a different array object, even one with equal bytes.
        byte[] before = massager.lastCommand();
        screen.findViewById(id).performClick();
        // idle first runs the main-looper work that the click posted. await then polls until a new
        // command shows up at the massager.
        idle();
        await(() -> massager.lastCommand() != before);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void treatmentStartPauseResumeLevelTypeAndStopReachTheMassager() throws Exception {
        connect();
        TreatBluetoothActivity screen = treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "back"));
        send(screen, R.id.but_start);
        assertEquals(1, massager.program);            // knead
        assertEquals(1, massager.step);
        assertEquals(600, massager.remainingSeconds);  // relax: 10 minutes
        // Start is enabled again and reads Pause only once the massager's report has reached the
        // screen. Later clicks rely on that.
        await(() -> screen.findViewById(R.id.but_start).isEnabled() && app.getString(R.string.pause).equals(text(screen, R.id.but_start)));
        massager.tick(60);
        // One tick of 60 seconds takes the 600 seconds down to 540, and the report carries that to
        // the manager.
        await(() -> app.bluetoothManager.getRemainingSeconds() == 540);

        // Start toggles: a click while running pauses and shows Resume, and the next click
        // resumes.
        send(screen, R.id.but_start);
        assertTrue(massager.paused);
        assertEquals(app.getString(R.string.resume), text(screen, R.id.but_start));
        send(screen, R.id.but_start);
        assertFalse(massager.paused);
        send(screen, R.id.but_level_plus);
        assertEquals(2, massager.step);
        // The thump tap on a running session changes the massager's program to 3 without a Start
        // click.
        send(screen, R.id.img_treat_type_thump);
        assertEquals(3, massager.program);

        send(screen, R.id.but_stop);
        assertFalse(massager.running);
        // Stopping saves the session under id "1". Its modeTreatType of 4 is checked apart from
        // the massager's program 3, so the two numberings differ.
        McuDataVo record = McuDataDao.getInstance().findById("1");
        assertEquals("back", record.modePosition);
        assertEquals(4, record.modeTreatType);
        assertEquals(2, record.currentLevel);
        assertTrue(record.isRecover);
    }

    /** The idle report that answers a stop leaves the screen's time, and a type tap waits for Start. */
    @Test
    public void afterAStopTypeTapsWaitAndStartSendsTheScreensTime() throws Exception {
        connect();
        TreatBluetoothActivity screen = treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "back"));
        send(screen, R.id.but_start);
        send(screen, R.id.but_stop);
        // The command count is taken after the stop, so the unchanged count below shows that the
        // press tap wrote nothing while stopped.
        int count = massager.commands.size();
        screen.findViewById(R.id.img_treat_type_press).performClick();
        Thread.sleep(100);                            // the stop's report, and any command, are in
        idle();
        assertEquals(count, massager.commands.size());
        assertFalse(massager.running);

        send(screen, R.id.but_start);
        assertEquals(2, massager.program);            // press
        // The restart sends press with the screen's own 600 seconds, not with whatever time the
        // idle report after the stop carried.
        assertEquals(600, massager.remainingSeconds);
        assertTrue(massager.running);
    }

    /** A stop before the massager's first report leaves Start usable. */
    @Test
    public void aStopBeforeTheFirstReportEnablesStartAgain() throws Exception {
        connect();
        TreatBluetoothActivity screen = treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "back"));
        // Start and Stop are clicked one after the other, without send, so the stop goes out
        // before any report for the start comes back.
        int count = massager.commands.size();
        screen.findViewById(R.id.but_start).performClick();
        screen.findViewById(R.id.but_stop).performClick();
        // Both writes must arrive, which is two commands past the count taken before the clicks.
        await(() -> massager.commands.size() == count + 2);
        Thread.sleep(100);                            // the reports of both are in
        idle();
        assertFalse(massager.running);
        assertTrue(screen.findViewById(R.id.but_start).isEnabled());
    }

    /** Without a connection the screen closes, Start says so, and no user is needed to open it. */
    @Test
    public void theTreatmentScreenWithoutAConnectionOrAUser() throws Exception {
        // No connection yet, so the treatment screen finishes itself while it opens.
        assertTrue(treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "back")).isFinishing());

        connect();
        // Clearing the user and the temporary user name shows that the screen opens without anyone
        // logged in.
        app.currentUser = null;
        PrefsUtils.putStringPref("KEY_USER_NAME_TEMP", "");
        TreatBluetoothActivity screen = treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "back"));
        // The manager is dropped only after the screen has opened, so the Start click takes the
        // branch for no connection and shows the toast.
        app.bluetoothManager = null;
        screen.findViewById(R.id.but_start).performClick();
        idle();
        assertEquals(app.getString(R.string.please_check_the_connection_of_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactFaultReportedThreeTimesPausesAndAsks() throws Exception {
        connect();
        TreatBluetoothActivity screen = treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "shoulder"));
        send(screen, R.id.but_start);
        // After faultContact, each tick sends a report that carries the fault. The dialog is
        // awaited only after the third one.
        massager.faultContact();
        massager.tick(1);
        massager.tick(1);
        massager.tick(1);
        await(() -> ShadowDialog.getLatestDialog() instanceof AddCustomizeTreatDialog);
        // A state of 3, together with the button reading Resume, shows that the fault left the
        // session paused.
        assertEquals(3, app.bluetoothManager.getState());
        assertEquals(app.getString(R.string.resume), text(screen, R.id.but_start));
    }

    @Test
    public void theEndResetsTheScreenAndStopsTheMassager() throws Exception {
        connect();
        TreatBluetoothActivity screen = treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "waist"));
        send(screen, R.id.but_start);
        // One tick of 600 seconds uses up the whole 10-minute session, so the massager reports the
        // end.
        massager.tick(600);
        await(() -> app.bluetoothManager.getState() == 1);
        assertEquals(app.getString(R.string.start), text(screen, R.id.but_start));
        // Masking with 0xff turns the signed first byte into 0 to 255 before it is compared with
        // the STOP constant. The screen sends this stop itself after the end.
        await(() -> (massager.lastCommand()[0] & 0xff) == Massager.STOP);
        assertFalse(massager.finished);
    }

    @Test
    public void favoriteSavedAndRunAndBuiltInSceneRunAsOnUsb() throws Exception {
        connect();
        TreatBluetoothActivity screen = treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "back"));
        // The massage tap and then the title bar's right button save the current choice as a
        // favorite for the logged-in user.
        screen.findViewById(R.id.img_treat_type_massage).performClick();
        screen.findViewById(R.id.txt_titlebar_right).performClick();
        idle();
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        FavoriteVo favorite = FavoriteVoDao.getInstance().findLatestByUserName("ann");
        assertEquals(2, favorite.mode_treat_type);
        // The favorite stores 10, and the run below gives 600 seconds, so 10 minutes times 60.
        assertEquals(10, favorite.duration);
        screen.finish();

        // modeSelectNub 5 with a favoriteVo extra runs the saved favorite instead of a body part.
        TreatBluetoothActivity again = treat(new Intent().putExtra("modeSelectNub", 5).putExtra("favoriteVo", favorite));
        send(again, R.id.but_start);
        assertEquals(4, massager.program);            // massage
        assertEquals(600, massager.remainingSeconds);
        await(() -> app.getString(R.string.pause).equals(text(again, R.id.but_start)));   // its report is in
        // Each screen is finished before the next one opens, so only one treatment screen handles
        // the massager's reports.
        again.finish();

        // modeSelectNub 6 with scenePosition 2 opens a built-in scene by its index.
        TreatBluetoothActivity scene = treat(new Intent().putExtra("modeSelectNub", 6).putExtra("scenePosition", 2));
        send(scene, R.id.but_start);
        assertEquals(18, massager.program);           // the third scene
        // 15 minutes times 60 gives the 900 seconds that the scene sends.
        assertEquals(15 * 60, massager.remainingSeconds);
    }

    @Test
    public void customSceneRunsItsStepsOverBluetooth() throws Exception {
        connect();
        saveEveningScene();
        // The scene screen loads its steps from the database by the name in the sceneName extra.
        TreatBluetoothSceneActivity screen = launch(TreatBluetoothSceneActivity.class, new Intent().putExtra("sceneName", "Evening"));
        send(screen, R.id.but_start);
        byte[] packet = massager.lastCommand();
        // The first byte, masked to 0 to 255, marks a scene packet. The step bytes begin at index
        // 4.
        assertEquals(Massager.SCENE, packet[0] & 0xff);
        assertEquals(0x11, packet[4]);                // knead, 2 minutes
        assertEquals(0x21, packet[5]);                // press, 2 minutes
        // Two steps of 2 minutes each give 4 minutes, or 240 seconds.
        assertEquals(240, massager.remainingSeconds);

        send(screen, R.id.but_start);
        assertTrue(massager.paused);
        send(screen, R.id.but_start);
        assertFalse(massager.paused);

        // One tick of 240 seconds finishes both steps.
        massager.tick(240);
        await(() -> screen.findViewById(R.id.text_hint_completed).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.completed), text(screen, R.id.text_hint_completed));
        assertEquals(app.getString(R.string.start), text(screen, R.id.but_start));
        await(() -> (massager.lastCommand()[0] & 0xff) == Massager.STOP);
        Thread.sleep(100);                            // the idle report that answers the stop
        idle();
        // A second run after the completed one sends the full 240 seconds again, not the 0 that
        // was left.
        send(screen, R.id.but_start);
        assertEquals(240, massager.remainingSeconds);
    }

    @Test
    public void aSessionRunningOnConnectIsResumedOnItsScreen() throws Exception {
        // A saved record with isRecover set, together with a massager that is already running with
        // 300 seconds left, is the case the connect step picks up.
        McuDataVo record = new McuDataVo();
        record.modeSelect = 1;
        record.modePosition = "waist";
        record.modeTreatType = 1;
        record.currentLevel = 3;
        record.isRecover = true;
        McuDataDao.getInstance().save(record);
        massager.program = 4;                          // the massager kept running while the app was away
        massager.remainingSeconds = 300;
        massager.running = true;

        launch(MainActivity.class, new Intent());
        massager.advertise();
        // A one-element array lets the lambda store the intent it finds, because a lambda may only
        // capture effectively final locals.
        Intent[] modes = new Intent[1];
        // Polls until the main screen starts its next activity, which it does only after the
        // connection and the massager's first report.
        await(() -> (modes[0] = nextStarted()) != null);
        assertEquals(ModePositionActivity.class.getName(), modes[0].getComponent().getClassName());
        // The intent is launched by hand to follow the chain. ModePositionActivity then starts the
        // treatment screen at once, with no click.
        launch(ModePositionActivity.class, modes[0]);
        Intent treat = nextStarted();
        assertEquals(TreatBluetoothActivity.class.getName(), treat.getComponent().getClassName());
        TreatBluetoothActivity screen = treat(treat);
        // A state of 2 and a Pause button show that the screen joined the running session instead
        // of waiting for Start.
        assertEquals(2, app.bluetoothManager.getState());
        assertEquals(app.getString(R.string.pause), text(screen, R.id.but_start));
    }

    @Test
    public void aDroppedConnectionClosesTheTreatmentScreen() throws Exception {
        connect();
        TreatBluetoothActivity screen = treat(new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "back"));
        send(screen, R.id.but_start);
        massager.disconnect();
        // A dropped connection finishes the screen. The manager's flag and the toast are checked
        // once isFinishing turns true.
        await(screen::isFinishing);
        assertFalse(app.bluetoothManager.connected);
        assertEquals(app.getString(R.string.bluetooth_disconnected), ShadowToast.getTextOfLatestToast());
    }
}
