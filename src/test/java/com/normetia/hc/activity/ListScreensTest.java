/*
 * Robolectric tests for the body-part, favorites, scene and scene-editor screens, plus the
 * language, about, clause and zoom screens that are reached only by intent. Each test fills the
 * database through the DAO singletons, launches a screen, clicks rows or buttons, and checks the
 * intent it started, the row text, toasts or the DAO contents. row scrolls a RecyclerView and
 * idles before it reads a row, so that row has a bound holder. addScene stores scene steps one
 * transaction per step under a user and a scene name.
 */
package com.normetia.hc.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.normetia.hc.AppTest;
import com.normetia.hc.R;
import com.normetia.hc.model.CustomizeVo;
import com.normetia.hc.model.CustomizeVoDao;
import com.normetia.hc.model.FavoriteVo;
import com.normetia.hc.model.FavoriteVoDao;
import com.normetia.hc.stubs.UsbMassager;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.view.ZoomImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Body parts, favorites, scenes and the scene editor, and the screens reached by intent only.
 */
public class ListScreensTest extends AppTest {

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out. Scrolling
     * to the position and idling first gives the lookup a bound holder instead of a
     * NullPointerException.
     */
    private static TextView row(android.app.Activity screen, int list, int position) {
        RecyclerView recycler = screen.findViewById(list);
        recycler.scrollToPosition(position);
        idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.subText);
    }

    /**
     * Each step becomes its own INSERT transaction with a duration of 4 and the current date,
     * grouped under the name argument. Calling it twice with one name adds to the same scene.
     */
    private static void addScene(String user, String name, String... steps) {
        for (String step : steps) {
            CustomizeVo vo = new CustomizeVo();
            vo.userName = user;
            vo.press_type = step;
            vo.duration = 4;
            vo.date = new Date();
            CustomizeVoDao.getInstance().runInTransaction(Collections.singletonList(vo), CustomizeVoDao.INSERT, name);
        }
    }

    @Test
    public void bodyPartOpensTheTreatScreenOfTheChosenDevice() {
        logIn("ann", 1);
        // Attaching the USB massager makes the device present, so the body-part click opens the
        // treatment screen instead of showing the no-connection toast.
        new UsbMassager().attach(app);
        // modeSelectNub 4 lays out the screen whose third tile reads Abdomen, and the click passes
        // the lower-case key "abdomen" on.
        ModePositionActivity screen = launch(ModePositionActivity.class, new Intent().putExtra("modeSelectNub", 4));
        assertEquals("Abdomen", ((TextView) screen.findViewById(R.id.txt_title_three)).getText().toString());
        screen.findViewById(R.id.ll_three).performClick();
        Intent treat = nextStarted();
        assertEquals(TreatActivity.class.getName(), treat.getComponent().getClassName());
        assertEquals("abdomen", treat.getStringExtra("modetPosniontNub"));
        assertEquals(4, treat.getIntExtra("modeSelectNub", 0));
    }

    @Test
    public void favoritesListTheNewest15DeleteAndRun() throws Exception {
        logIn("ann", 1);
        // 17 favorites are stored, and only the last one (i equals 16) is for the waist. It is the
        // newest, and the list must show it first.
        for (int i = 0; i < 17; i++) {
            FavoriteVo vo = new FavoriteVo();
            vo.userName = "ann";
            vo.mode_select = 1;
            vo.mode_position = i == 16 ? "waist" : "back";
            vo.duration = 10;
            vo.favorite_date = ToastUtil.getDate(1);
            FavoriteVoDao.getInstance().insert(vo);
            // The 2 ms pause gives each insert its own moment, so the newest-first order does not
            // depend on ties.
            Thread.sleep(2);
        }
        // With wiredMode false, a favorite opens the Bluetooth treatment screen, as asserted
        // below.
        app.wiredMode = false;
        FavoriteActivity screen = launch(FavoriteActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Only 15 of the 17 stored favorites are listed.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("Relax - Waist - Knead - 10 minutes", row(screen, R.id.recyclerView, 0).getText().toString());

        row(screen, R.id.recyclerView, 0).performClick();
        Intent treat = nextStarted();
        assertEquals(TreatBluetoothActivity.class.getName(), treat.getComponent().getClassName());
        // Favorites open the treatment screen with mode 5 and the whole FavoriteVo as a
        // serializable extra.
        assertEquals(5, treat.getIntExtra("modeSelectNub", 0));
        assertEquals("waist", ((FavoriteVo) treat.getSerializableExtra("favoriteVo")).mode_position);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.but_del).performClick();
        // Deleting row 0 removes it from the list and from the database, so the newest stored
        // favorite is now one for the back.
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals("back", FavoriteVoDao.getInstance().listRecentByUserName("ann").get(0).mode_position);
    }

    @Test
    public void scenesListBuiltInsAndOwnAndOpenEditDeleteAdd() {
        logIn("ann", 1);
        addScene("ann", "Evening", "knead", "press");
        // Bob's scene must not be counted. The 6 rows hold the built-in scenes, Ann's Evening at
        // position 4, and a last row that opens the editor.
        addScene("bob", "Other", "thump");
        SceneActivity screen = launch(SceneActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Evening", row(screen, R.id.recyclerView, 4).getText().toString());

        row(screen, R.id.recyclerView, 1).performClick();
        Intent builtIn = nextStarted();
        assertEquals(TreatActivity.class.getName(), builtIn.getComponent().getClassName());
        // A built-in scene opens the wired treatment screen with mode 6 and its own row index as
        // scenePosition.
        assertEquals(6, builtIn.getIntExtra("modeSelectNub", 0));
        assertEquals(1, builtIn.getIntExtra("scenePosition", -1));

        row(screen, R.id.recyclerView, 4).performClick();
        Intent own = nextStarted();
        assertEquals(TreatSceneActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("Evening", own.getStringExtra("sceneName"));

        // Called only to scroll and lay out row 4 again after the previous click, so the holder
        // lookup on the next line is not null.
        row(screen, R.id.recyclerView, 4);
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.but_edit).performClick();
        Intent edit = nextStarted();
        assertEquals(SceneCustomizeActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isEdit", false));

        // The last row has no scene. Clicking it opens the editor for a new scene.
        row(screen, R.id.recyclerView, 5).performClick();
        assertEquals(SceneCustomizeActivity.class.getName(), nextStarted().getComponent().getClassName());

        row(screen, R.id.recyclerView, 4);
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.but_del).performClick();
        // Deleting the scene removes every step stored under its name, and the list loses one row.
        assertTrue(CustomizeVoDao.getInstance().listByUserAndName("ann", "Evening").isEmpty());
        assertEquals(5, list.getAdapter().getItemCount());

        // a row recycled from a built-in scene to the user's own shows its edit and delete buttons
        addScene("ann", "Night", "thump");
        SceneActivity again = launch(SceneActivity.class, new Intent());
        RecyclerView.Adapter adapter = ((RecyclerView) again.findViewById(R.id.recyclerView)).getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 1);
        // Binding position 0 first leaves the views set up as a built-in row. The visibility
        // checks then catch a bind of Night at position 4 that does not set its buttons back.
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 4);
        assertEquals(android.view.View.VISIBLE, holder.itemView.findViewById(R.id.but_edit).getVisibility());
        assertEquals(android.view.View.VISIBLE, holder.itemView.findViewById(R.id.but_del).getVisibility());
    }

    /** A batch that fails partway, here a step already gone, leaves the scene as it was. */
    @Test
    public void aSceneBatchThatFailsPartwayChangesNothing() {
        addScene("ann", "Evening", "knead", "press");
        List<CustomizeVo> steps = CustomizeVoDao.getInstance().listByUserAndName("ann", "Evening");
        // The second step is deleted outside the batch, so the batch below hits a step that is
        // already gone.
        CustomizeVoDao.getInstance().runInTransaction(steps.subList(1, 2), CustomizeVoDao.DELETE, "");
        // The batch reports false, and the first step is still stored, so its delete was rolled
        // back: 1 row remains, not 0.
        assertFalse(CustomizeVoDao.getInstance().runInTransaction(steps, CustomizeVoDao.DELETE, ""));
        assertEquals(1, CustomizeVoDao.getInstance().listByUserAndName("ann", "Evening").size());
    }

    @Test
    public void customizeChecksThenSavesANewSceneAndOpensIt() {
        logIn("ann", 1);
        addScene("ann", "Taken", "knead");
        SceneCustomizeActivity screen = launch(SceneCustomizeActivity.class, new Intent());
        // With an empty name, confirm shows the scene-name label followed by the validation text.
        screen.findViewById(R.id.but_scene_confirm).performClick();
        idle();
        assertEquals(app.getString(R.string.scene_name) + app.getString(R.string.toast_validate_email), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_scene_name)).setText("Taken");
        screen.findViewById(R.id.but_scene_confirm).performClick();
        idle();
        // A name is present, but no mode has been picked, so confirm asks for a mode. The check
        // for a taken name comes only at save.
        assertEquals(app.getString(R.string.select_scene_mode), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.but_scene_save).performClick();
        idle();
        // Save with no steps asks for a mode and time.
        assertEquals(app.getString(R.string.select_mode_time), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.text_treat_type_massage).performClick();
        idle();
        for (int i = 0; i < 20; i++) {
            // 20 clicks on plus run into the time limit, so the max-time toast appears before the
            // loop ends.
            screen.findViewById(R.id.img_scene_time_plus).performClick();
        }
        idle();
        assertEquals(app.getString(R.string.toast_already_max_time), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.but_scene_confirm).performClick();      // 30 minutes: the whole total
        // The second confirm would go past the scene's total time, so the max-time toast appears
        // again and nothing is added.
        screen.findViewById(R.id.but_scene_confirm).performClick();
        idle();
        assertEquals(app.getString(R.string.toast_already_max_time), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.but_scene_save).performClick();
        idle();
        // "Taken" already belongs to Ann, so save rejects it with the scene-name label followed by
        // the exists text.
        assertEquals(app.getString(R.string.scene_name) + app.getString(R.string.exist), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_scene_name)).setText("Morning");
        // The rename is enough. Save stores the one 30-minute massage step under "Morning" and
        // opens that scene at once.
        screen.findViewById(R.id.but_scene_save).performClick();
        List<CustomizeVo> saved = CustomizeVoDao.getInstance().listByUserAndName("ann", "Morning");
        assertEquals(1, saved.size());
        assertEquals("massage", saved.get(0).press_type);
        assertEquals(30, saved.get(0).duration);
        Intent treat = nextStarted();
        assertEquals(TreatSceneActivity.class.getName(), treat.getComponent().getClassName());
        assertEquals("Morning", treat.getStringExtra("sceneName"));
    }

    @Test
    public void screensReachedByIntentOpen() {
        logIn("ann", 1);
        LanguageSetingActivity language = launch(LanguageSetingActivity.class, new Intent());
        // The Chinese button switches the app locale to "zh", restarts the main screen and
        // finishes the language screen.
        language.findViewById(R.id.but_chinese).performClick();
        assertEquals("zh", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(language.isFinishing());

        AboutUsActivity about = launch(AboutUsActivity.class, new Intent());
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
        ClauseActivity clause = launch(ClauseActivity.class, new Intent());
        // The clause title is checked in Chinese because the locale switched above still holds for
        // the later screens in this test.
        assertEquals("条款与条件", ((TextView) clause.findViewById(R.id.txt_title)).getText().toString());
        ZoomImageActivity zoom = launch(ZoomImageActivity.class, new Intent());
        // A non-null drawable shows that the zoom screen loaded its image when it opened.
        assertNotNull(((ZoomImageView) zoom.findViewById(R.id.img_zoom)).getDrawable());
    }
}
