package com.normetia.hc.activity;

import android.content.Intent;
import android.widget.Button;

import com.normetia.hc.AppTest;
import com.normetia.hc.R;
import com.normetia.hc.dialog.AddCustomizeTreatDialog;
import com.normetia.hc.model.McuDataDao;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.stubs.Massager;
import com.normetia.hc.stubs.UsbMassager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A treatment of one body position over USB: TreatActivity bound to UsbTreatService, against the
 * USB massager stand-in.
 */
public class TreatActivityTest extends AppTest {

    private UsbMassager massager;
    private TreatActivity screen;

    @Before
    public void plugIn() {
        logIn("ann", 1);
        massager = new UsbMassager();
        massager.attach(app);
        usbService();
    }

    private TreatActivity open(String position) {
        return launch(TreatActivity.class, new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", position));
    }

    /** Start from idle, right after a report, so that the command is in before the next one. */
    private void start() throws InterruptedException {
        massager.awaitRead();
        click(R.id.but_start);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    @Test
    public void startPauseResumeLevelAndStopReachTheDevice() throws Exception {
        screen = open("shoulder");
        start();
        assertTrue(massager.running);
        assertEquals(1, massager.program);          // knead
        assertEquals(1, massager.step);
        assertEquals(600, massager.remainingSeconds); // relax: 10 minutes

        massager.tick(60);
        await(() -> usbService.getRemainingSeconds() == 540);

        click(R.id.but_start);
        assertTrue(massager.paused);
        assertEquals(Massager.PAUSE, massager.lastCommand()[0] & 0xff);
        assertEquals(getString(R.string.resume), ((Button) screen.findViewById(R.id.but_start)).getText().toString());
        click(R.id.but_start);
        assertFalse(massager.paused);

        click(R.id.but_level_plus);
        assertEquals(2, massager.step);
        click(R.id.img_treat_type_thump);
        assertEquals(3, massager.program);

        click(R.id.but_stop);
        assertFalse(massager.running);
        McuDataVo record = McuDataDao.getInstance().findById("1");
        assertEquals("shoulder", record.modePosition);
        assertFalse(record.isRecover);
    }

    @Test
    public void contactFaultPausesAndAsks() throws Exception {
        screen = open("back");
        start();
        massager.faultContact();
        await(() -> ShadowDialog.getLatestDialog() instanceof AddCustomizeTreatDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, usbService.getMode());
    }

    @Test
    public void theEndResetsTheScreen() throws Exception {
        screen = open("waist");
        click(R.id.img_treat_type_massage);
        start();
        assertEquals(4, massager.program);
        massager.tick(600);
        await(() -> usbService.getMode() == 1);
        assertEquals(getString(R.string.start), ((Button) screen.findViewById(R.id.but_start)).getText().toString());
        await(() -> massager.commands.size() > 0 && (massager.lastCommand()[0] & 0xff) == Massager.STOP);
        assertFalse(massager.finished);
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
