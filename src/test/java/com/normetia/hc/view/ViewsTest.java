/*
 * Checks the app's custom views, dialogs and adapters in two ways: through a real screen for the
 * treatment arcs and the action sheet, and for the rest by building them in code or inflating them
 * without a parent. Drawing goes to a bitmap canvas whose Robolectric shadow records each arc, and
 * screen density is set per test through a qualifier.
 */
package com.normetia.hc.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.normetia.hc.AppTest;
import com.normetia.hc.R;
import com.normetia.hc.activity.RegisterActivity;
import com.normetia.hc.activity.TreatActivity;
import com.normetia.hc.adapter.ChoiceAdapter;
import com.normetia.hc.dialog.ActionSheet;
import com.normetia.hc.stubs.UsbMassager;
import com.normetia.hc.util.DisplayUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own views, dialogs and adapters, as their screens or their own constructors make them.
 */
public class ViewsTest extends AppTest {

    /**
     * Draws the view on a 200 by 200 bitmap and returns the sweep of the second arc recorded, the
     * progress arc.
     */
    private static float progressSweep(View arc) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        arc.draw(canvas);
        return shadowOf(canvas).getDrawnArc(1).sweepAngle;   // arc 0 is the track
    }

    /** The treatment screen's arcs span their 270 degree track, no more, at the maximum. */
    @Test
    public void theArcsEndWithTheirTrack() {
        logIn("ann", 1);
        new UsbMassager().attach(app);
        usbService();
        // The arcs live on the treatment screen, which needs a logged-in user, an attached
        // massager and the USB service, as in the USB tests.
        TreatActivity screen = launch(TreatActivity.class, new Intent().putExtra("modeSelectNub", 1).putExtra("modetPosniontNub", "back"));
        ArcAnimationTimeView time = screen.findViewById(R.id.view_arc_time);
        ArcAnimationLevelView level = screen.findViewById(R.id.view_arc_level);
        // 1755 of 2340 is 0.75 of the 270 degree track, so 202.5 degrees, while 33 of 33 must stop
        // at exactly 270.
        time.setProgress(1755, 2340);
        level.setProgress(33, 33);
        assertEquals(202.5f, progressSweep(time), 0.01f);
        assertEquals(270f, progressSweep(level), 0.01f);
    }

    /** The register screen's sheet: closed by Back, it shows again with its buttons. */
    @Test
    public void anActionSheetClosedByBackShowsAgain() {
        RegisterActivity screen = launch(RegisterActivity.class, new Intent());
        ActionSheet sheet = new ActionSheet(screen);
        sheet.setCancelText("x").setItems("a", "b");
        sheet.showSheet();
        // Dismissing and then showing again checks that the sheet reopens; Back is then tried as
        // the second way to close it.
        sheet.dismissSheet();
        sheet.showSheet();
        View buttons = (View) sheet.findViewById(101).getParent();
        assertFalse(buttons.getAnimation().getFillAfter());    // slid in again, not left slid out
        sheet.onBackPressed();
        sheet.showSheet();
        assertTrue(sheet.isShowing());
    }

    @Test
    public void viewsMadeInCodeOrWithoutAParentWork() {
        Activity screen = launch(RegisterActivity.class, new Intent());

        ChoiceAdapter adapter = new ChoiceAdapter(screen, Arrays.asList("a", "b"), R.drawable.ic_launcher, R.drawable.ic_launcher);
        adapter.setSelection(1);
        adapter.setSelection(-1);                   // nothing selected

        Anticlockwise countdown = new Anticlockwise(screen);
        // 125 seconds is 2 minutes and 5 seconds, shown as zero-padded minutes and seconds.
        countdown.setTime(125);
        assertEquals("02:05", countdown.getText().toString());

        MyTextView text = new MyTextView(screen);
        text.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

        CustomImageView image = new CustomImageView(screen);
        // Unspecified specs give no size, so the view has to measure without a bound.
        image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        PageScroolIndexView dots = new PageScroolIndexView(screen);
        // A layout with zero height must be accepted.
        dots.layout(0, 0, 100, 0);

        // Inflated with no parent, the bar still has to find its own title view.
        TitleBar bar = (TitleBar) LayoutInflater.from(screen).inflate(R.layout.title_bar, null);
        bar.setTitle("t");
        assertEquals("t", ((TextView) bar.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dipsFollowAFractionalDensity() {
        // At hdpi the density is 1.5, so 21 dp is 31.5 px; expecting 32 means the value is
        // rounded, not cut down to 31.
        assertEquals(32, DisplayUtils.dpToPx(app, 21));
    }
}
