/*
 * Drives the account screens through their views as a user would, on the shared AppTest setup. It
 * covers registration's checks in order and the user it saves, login's field and credential errors
 * and its remembered password, finishing login when storage is refused, password retrieval by
 * question and answer, and the splash screen's hand-off. Toasts, started intents and dialogs are
 * read back from Robolectric shadows after each action.
 */
package com.normetia.hc.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.normetia.hc.AppTest;
import com.normetia.hc.R;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.model.UserVo;
import com.normetia.hc.util.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts: register, log in (and its saved password), retrieve a password, the splash.
 */
public class AccountTest extends AppTest {

    /**
     * Sets a field's text directly, with no focus or keyboard involved.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Clicks, drains the main looper, then returns the latest toast text. ToastUtil posts its
     * toasts to the main thread, so reading without idle would return a stale text.
     */
    private String toastAfterClick(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Each click on Join, with one more field filled than before, must show the next check's
     * toast, so this test fixes the order of the checks.
     */
    @Test
    public void registerChecksInOrderThenSavesAndOpensLogin() {
        // A stored user named taken lets the duplicate-name check fire.
        logIn("taken", 1);
        RegisterActivity screen = launch(RegisterActivity.class, new Intent());
        assertEquals(app.getString(R.string.toast_validate_username), toastAfterClick(screen, R.id.buttonJoin));
        type(screen, R.id.EditTextNameID, "taken");
        assertEquals(app.getString(R.string.username_existed), toastAfterClick(screen, R.id.buttonJoin));
        type(screen, R.id.EditTextNameID, "bob");
        assertEquals(app.getString(R.string.toast_validate_password), toastAfterClick(screen, R.id.buttonJoin));
        type(screen, R.id.EditTextPwd, "secret");
        assertEquals(app.getString(R.string.toast_confirm_password), toastAfterClick(screen, R.id.buttonJoin));
        type(screen, R.id.EditTextPwdConfirm, "other");
        assertEquals(app.getString(R.string.error_incorrect_password), toastAfterClick(screen, R.id.buttonJoin));
        type(screen, R.id.EditTextPwdConfirm, "secret");
        assertEquals(app.getString(R.string.toast_validate_gender), toastAfterClick(screen, R.id.buttonJoin));

        screen.findViewById(R.id.butGender).performClick();
        idle();
        // Clicks the dialog item with id 102, which the note marks as the woman choice.
        ShadowDialog.getLatestDialog().findViewById(102).performClick();   // second item: woman
        idle();
        assertEquals(app.getString(R.string.woman), ((TextView) screen.findViewById(R.id.butGender)).getText().toString());

        assertEquals(app.getString(R.string.toast_validate_question), toastAfterClick(screen, R.id.buttonJoin));
        type(screen, R.id.EditTextQuestion, "pet?");
        assertEquals(app.getString(R.string.toast_validate_answer), toastAfterClick(screen, R.id.buttonJoin));
        type(screen, R.id.EditTextAnswer, "dog");
        assertEquals(app.getString(R.string.terms_and_conditions), toastAfterClick(screen, R.id.buttonJoin));

        // Tapping the terms text must start ClauseActivity.
        screen.findViewById(R.id.TextViewTermsConditions).performClick();
        assertEquals(ClauseActivity.class.getName(), nextStarted().getComponent().getClassName());

        ((CheckBox) screen.findViewById(R.id.checkBoxAccept)).setChecked(true);
        // With the box ticked, the user is stored with gender 2, login is started carrying the
        // name, and registration finishes.
        screen.findViewById(R.id.buttonJoin).performClick();
        UserVo saved = UserDao.getInstance().findByCredentials("bob", "secret");
        assertEquals(2, saved.gender);
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("bob", login.getStringExtra("userName"));
        assertTrue(screen.isFinishing());
    }

    /**
     * An empty password shows its error on the password layout at once. A wrong password shows the
     * credential error only after the check completes, hence the await.
     */
    @Test
    public void logInChecksFieldsAndCredentialsAndRemembersThePassword() throws Exception {
        logIn("ann", 2);
        app.currentUser = null;
        LoginActivity screen = launch(LoginActivity.class, new Intent().putExtra("userName", "ann"));
        assertEquals("ann", ((TextView) screen.findViewById(R.id.email)).getText().toString());

        screen.findViewById(R.id.but_login).performClick();
        assertEquals(app.getString(R.string.toast_validate_password),
                ((android.support.design.widget.TextInputLayout) screen.findViewById(R.id.til_password)).getError().toString());

        type(screen, R.id.password, "wrong");
        screen.findViewById(R.id.but_login).performClick();
        // The error is checked together with the screen still being open, as a wrong password must
        // keep login showing.
        await(() -> ((android.support.design.widget.TextInputLayout) screen.findViewById(R.id.til_password)).getError() != null
                && !screen.isFinishing());
        assertEquals(app.getString(R.string.user_name_or_password_incorrect),
                ((android.support.design.widget.TextInputLayout) screen.findViewById(R.id.til_password)).getError().toString());

        type(screen, R.id.password, "pw");
        ((CheckBox) screen.findViewById(R.id.ck_save_password)).setChecked(true);
        // The right password with the box ticked logs ann in, starts MainActivity and finishes
        // login.
        screen.findViewById(R.id.but_login).performClick();
        await(screen::isFinishing);
        assertEquals("ann", app.currentUser.userName);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // the next start logs in by itself
        app.currentUser = null;
        // Only create() runs, and the stored password is enough for it to log in and start
        // MainActivity.
        Robolectric.buildActivity(LoginActivity.class).create();
        assertEquals("ann", app.currentUser.userName);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // unless the box was left unticked
        PrefsUtils.putStringPref("KEY_USER_PWD", "");
        // With the stored password emptied, a fresh login stays open with no user logged in.
        app.currentUser = null;
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertNull(app.currentUser);
        // The retrieve and register buttons each start their own screen.
        again.findViewById(R.id.but_retrieve).performClick();
        assertEquals(RetrieveActivity.class.getName(), nextStarted().getComponent().getClassName());
        again.findViewById(R.id.but_register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Launching login requests a permission, and refusing the write-storage request with code 8
     * must finish the screen.
     */
    @Test
    public void storageRefusedClosesLogin() {
        LoginActivity screen = launch(LoginActivity.class, new Intent());
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        screen.onRequestPermissionsResult(8, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertTrue(screen.isFinishing());
    }

    @Test
    public void retrieveShowsTheQuestionThenThePassword() {
        // The question pet? and the answer cat come from AppTest.logIn.
        logIn("ann", 2);
        RetrieveActivity screen = launch(RetrieveActivity.class, new Intent());
        type(screen, R.id.EditTextNameID, "ann");
        // Typing the name alone fills in the question, with no click needed.
        assertEquals("pet?", ((TextView) screen.findViewById(R.id.textRetrieveQuestion)).getText().toString());
        type(screen, R.id.EditTextAnswer, "dog");
        assertEquals(app.getString(R.string.answer_mismatch), toastAfterClick(screen, R.id.buttonRetrieve));
        type(screen, R.id.EditTextAnswer, "cat");
        screen.findViewById(R.id.buttonRetrieve).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The right answer opens a dialog with the prompt text followed by the password pw.
        assertEquals(app.getString(R.string.prompt_password) + " pw", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void splashOpensLoginOnceAUserExistsAndASecondLaunchCloses() {
        // With a user stored, the splash starts login after 1.2 s.
        logIn("ann", 1);
        launch(WelcomeActivity.class, new Intent());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<WelcomeActivity> second = Robolectric.buildActivity(WelcomeActivity.class);
        // A second splash that is not its task's root finishes during create.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
    }
}
