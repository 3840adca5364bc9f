package com.normetia.hc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.normetia.hc.activity.UsbTreatService;
import com.normetia.hc.model.CustomizeVo;
import com.normetia.hc.model.CustomizeVoDao;
import com.normetia.hc.model.FavoriteVoDao;
import com.normetia.hc.model.McuDataDao;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.model.UserVo;
import com.normetia.hc.stubs.ShadowMassagerConnection;
import com.normetia.hc.stubs.ShadowMassagerGatt;
import com.normetia.hc.util.InstanceCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test of the app shares: the app started by Robolectric from the manifest, a user,
 * the USB service as Android would bind it, and a clean slate of the app's singletons after.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassagerConnection.class, ShadowMassagerGatt.class, AppTest.ShadowTextToast.class, AppTest.ShadowGifViewUtils.class},
        instrumentedPackages = "pl.droidsonroids.gif")
public abstract class AppTest {

    /**
     * Toast.makeText as Android gives it to an app that targets SDK 27: with its text view, which
     * BaseActivity styles (Robolectric's own toast has none).
     */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            // getTextToastView builds the text view that a real app's toast has, so code that
            // styles the toast finds a view.
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    /**
     * android-gif-drawable without its native library, which the JVM lacks: a resource is taken
     * as the non-GIF image that every placeholder is, and shown as ImageView shows it.
     */
    @Implements(className = "pl.droidsonroids.gif.GifViewUtils")
    public static class ShadowGifViewUtils {
        @Implementation
        protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
            // Returning false means the view was not handled as a GIF.
            return false;
        }
    }

    protected MyApplication app;
    protected UsbTreatService usbService;

    @Before
    public void startApp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Every media source reports a 1000 ms duration and no preparation delay, so sounds start
        // and end under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void resetSingletons() {
        // Clears the running flag of the service this test created before the next test starts.
        if (usbService != null) {
            usbService.setRunning(false);
        }
        for (Class<?> dao : new Class<?>[]{UserDao.class, FavoriteVoDao.class, CustomizeVoDao.class, McuDataDao.class}) {
            // The DAO singletons are nulled before the helper is released, so the next test builds
            // fresh ones on its own database.
            ReflectionHelpers.setStaticField(dao, "instance", null);
        }
        // A new map, so fragments cached by this test are not reused by the next one.
        ReflectionHelpers.setStaticField(InstanceCache.class, "instances", new HashMap<Class<?>, Object>());
        ReflectionHelpers.setStaticField(com.normetia.hc.activity.base.BaseActivity.class, "toast", null);
        // Releases the ORMLite helper, so the next test opens its database anew.
        OpenHelperManager.releaseHelper();
    }

    /** A stored user, logged in. */
    protected UserVo logIn(String name, int gender) {
        UserVo user = new UserVo();
        user.userName = name;
        user.password = "pw";
        user.gender = gender;
        user.question = "pet?";
        user.answer = "cat";
        UserDao.getInstance().insert(user);
        // currentUser is read back through findByCredentials, so it is the stored row, as a real
        // login would give.
        app.currentUser = UserDao.getInstance().findByCredentials(name, "pw");
        return app.currentUser;
    }

    /** The user's custom scene "Evening": knead for 2 minutes, then press for 2. */
    protected static void saveEveningScene() {
        List<CustomizeVo> steps = new ArrayList<CustomizeVo>();
        for (String type : new String[]{"knead", "press"}) {
            CustomizeVo vo = new CustomizeVo();
            vo.userName = "ann";
            vo.press_type = type;
            vo.duration = 2;
            vo.date = new Date();
            steps.add(vo);
        }
        // Both steps are saved in one transaction under the scene name.
        CustomizeVoDao.getInstance().runInTransaction(steps, CustomizeVoDao.INSERT, "Evening");
    }

    /** UsbTreatService, created, and handed to whoever binds it. */
    protected UsbTreatService usbService() {
        usbService = Robolectric.buildService(UsbTreatService.class).create().get();
        // Robolectric returns this binder for any bindService of UsbTreatService, so screens bind
        // to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UsbTreatService.class), usbService.onBind(null));
        return usbService;
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent extras) {
        // setup runs create, start and resume and makes the activity visible; idle then runs
        // whatever they posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, extras.setClass(app, screen)).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds: the device answers
     * on its own threads.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Real time bounds the wait at 10 s. Each pass sleeps 10 ms and moves the looper clock on
        // by the same, so delayed messages come due.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The next screen started, past the permission requests. */
    protected Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents without a component, such as permission or Bluetooth-enable requests, are
        // skipped.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }
}
