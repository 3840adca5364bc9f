/*
 * Runs one treatment session screen against the shared MyApplication.instance.bluetoothManager.
 * initViews reads the launching intent to fix the mode, body position, duration and guide
 * pictures, then posts message 64 so MessageHandler can finish setup after 500 ms. Clicks on
 * start, stop, time, level and treatment type set the manager's state: 1 after a stop or reset, 2
 * after start or resume, and 3 after a pause. They also send program, level and control commands.
 * Messages from the manager move the time arc, reset the screen when a session ends, resend
 * parameters, or pause after repeated failed checks. Favorites and session records are stored
 * through FavoriteVoDao and McuDataDao, and mode 5 takes its real mode from the FavoriteVo in the
 * intent.
 */
package com.normetia.hc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.activity.base.BaseActivity;
import com.normetia.hc.dialog.AddCustomizeTreatDialog;
import com.normetia.hc.dialog.MessageDialog;
import com.normetia.hc.dialog.UserConfirmDialog;
import com.normetia.hc.model.FavoriteVo;
import com.normetia.hc.model.FavoriteVoDao;
import com.normetia.hc.model.McuDataDao;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.util.ActivityHelper;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ResourceMaps;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.util.TreatmentHelper;
import com.normetia.hc.view.ArcAnimationLevelView;
import com.normetia.hc.view.ArcAnimationTimeView;
import com.normetia.hc.view.LongClickButton;
import com.normetia.hc.view.PageScroolIndexView;
import com.normetia.hc.view.TitleBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreatBluetoothActivity extends BaseActivity implements View.OnClickListener {
    private String tag = TreatActivity.class.getSimpleName();
    private ImageView massageTypeImage;
    private ImageView kneadTypeImage;
    private ImageView pressTypeImage;
    private ImageView thumpTypeImage;
    private ImageView combineTypeImage;
    /**
     * Five labels in a fixed order (knead, massage, press, thump, combine). Index i is the
     * position passed to selectTreatType and matches treatType i + 1.
     */
    public TextView[] treatTypeTexts = new TextView[5];
    private Button startButton;
    private Button stopButton;
    private ImageView timePlusButton;
    private LongClickButton timeMinusButton;
    private ImageView levelPlusButton;
    private LongClickButton levelMinusButton;
    private ViewPager massageViewPager;
    private ViewPager popupPager;
    /**
     * Drawable ids for the guide pager, chosen in initModeFromIntent. The field stays null when no
     * branch there matches, and initPager then builds a pager with no pages.
     */
    private int[] pictureIds;
    /**
     * 模式选择编号
     */
    private int modeSelect = 0;

    private ArcAnimationTimeView timeArcView;
    private ArcAnimationLevelView levelArcView;
    private ImageView userHeadImage;
    public TitleBar titleBar;
    private RelativeLayout topBarLayout;
    private TextView userNameText;
    private TextView timeText;
    private TextView levelText;
    private LinearLayout treatTypeLayout;
    private LinearLayout treatTypeTextLayout;
    private PageScroolIndexView pageIndexView;
    /**
     * Key into the position maps of the active mode. It is read from the "modetPosniontNub" extra
     * in initState, or from the favorite in mode 5, and the value "mask" turns on the mask rules
     * through isMaskMode.
     */
    private String modePosition = "";
    /**
     * Runs from 1 to 5, one value per treatment-type button; treatType - 1 is the matching
     * selectTreatType position.
     */
    private int treatType = 1;
    /**
     * Intensity level. The plus button caps it at 5 for beauty and 25 for other modes,
     * decreaseLevel stops it at 1, and stop or message 54 puts it back to 1.
     */
    private int currentLevel = 1;
    private boolean isExtended = false; // 面膜模式时长是否已延长(10→15分钟)
    /**
     * Whether the current mode, position, type and duration already exist as a favorite.
     * onRightClick inserts only while this is false.
     */
    private boolean isSaved = false;
    private boolean isMale = true;
    private HashMap<String, Integer> positionIndexMap = new HashMap<String, Integer>();
    private HashMap<String, String> positionResMap = new HashMap<String, String>();
    /**
     * Replaced by the mode branches in initModeFromIntent, together with positionIndexMap and
     * positionResMap.
     */
    private String[] positionKeys;

    /**
     * Time of the last parameter resend from message 51. Resends are at least 3000 ms apart.
     */
    private long lastCheckTime = 0L;
    /**
     * True from a Start press until the first progress message 52 arrives. Message 52 then
     * re-enables the start button and shows it as Pause; stopTreatment sets it back to true.
     */
    public boolean startPending = true;
    /**
     * Program code recorded at start and at pause. On resume it is compared with the current code
     * to choose between switchProgram and a plain sendControl(4).
     */
    int savedTreatCode = 0;
    /**
     * Fault counter shared by messages 50 and 51. It starts at 2, so the first message 50 already
     * passes its "> 2" test (2 → 3). After Start sets it to 0, three messages 50 are needed (1, 2,
     * 3), or six failed 51 checks (6 > 5).
     */
    private int idleCounter = 2;

    /**
     * Passed to the manager in initState, so the manager's messages arrive on this handler.
     */
    MessageHandler messageHandler = new MessageHandler(this);
    private static class MessageHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a closed activity alive. Once the
         * activity is collected, handleMessage ignores every message.
         */
        private final WeakReference<Activity> activityRef;

        public MessageHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast relies on the handler only ever being built with a TreatBluetoothActivity,
            // as the field initializer does.
            TreatBluetoothActivity activity = (TreatBluetoothActivity) activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Progress report. The first report after Start (startPending true) turns the
                    // start button into an enabled Pause button. Every report passes arg1 and arg2
                    // to the time arc.
                    case 52:
                        if (MyApplication.instance.bluetoothManager != null) {
                            if (activity.startPending) {
                                activity.startPending = false;
                                activity.startButton.setEnabled(true);
                                activity.startButton.setText(activity.getString(R.string.pause));
                                activity.startButton.setBackground(activity.getResources().getDrawable(R.drawable.but_treatment_start_selector));
                            }
                        }
                        activity.timeArcView.setProgress(msg.arg1, msg.arg2);
                        break;
                    // Ends the session on the screen: the button reads Start, program 0 is sent,
                    // the mode's default duration is reapplied and drawn, state returns to 1,
                    // level returns to 1, and the time buttons are enabled again.
                    case 54:
                        ActivityHelper.reset(activity);
                        activity.startButton.setText(activity.getString(R.string.start));
                        MyApplication.instance.bluetoothManager.sendProgram(0, 0L);
                        activity.applyModeDuration(activity.modeSelect);
                        activity.updateArc(AdjustType.TIME);
                        MyApplication.instance.bluetoothManager.setState(1);
                        activity.currentLevel = 1;
                        activity.updateArc(AdjustType.LEVEL);
                        activity.setAdjustEnabled(true);
                        break;
                    case 51: {
                        // Resends the program and level only when more than 3000 ms have passed
                        // and the manager reports ready. Any other case, including a message
                        // inside the 3 s window, counts as a failure; the sixth in a row pauses
                        // the session and sends program 0.
                        long now = System.currentTimeMillis();
                        if ((now - activity.lastCheckTime > 3000) && (MyApplication.instance.bluetoothManager.isReady())) {
                            activity.sendTreatParams();
                            activity.lastCheckTime = now;
                        } else {
                            if (++activity.idleCounter > 5) {
                                activity.pauseTreatment();
                                MyApplication.instance.bluetoothManager.sendProgram(0, 0L);
                                activity.idleCounter = 0;
                            }
                        }
                        break;
                    }
                    // After the counter passes 2, the session pauses and the contact-check dialog
                    // opens, but only while state is 2. The counter resets only on that path, so
                    // it keeps growing in other states.
                    case 50:
                        if (++activity.idleCounter > 2) {
                            if (MyApplication.instance.bluetoothManager.getState() == 2) {
                                activity.pauseTreatment();
                                // The dialog is created once and reused. Its text depends on
                                // whether mask mode is active.
                                if (activity.customizeDialog == null) {
                                    activity.customizeDialog = new AddCustomizeTreatDialog(activity);
                                }
                                activity.customizeDialog.setContent(
                                        activity.isMaskMode() ? activity.getString(R.string.show_check_mask_and_skin)
                                                : activity.getString(R.string.connection_between_gel_pad_and_skin));
                                activity.customizeDialog.show();
                                activity.idleCounter = 0;
                            }
                        }
                        break;
                    case 64:
                        // 初始化
                        MyApplication.instance.bluetoothManager.setMode(activity.currentModeSelect());
                        activity.applyModeDuration(activity.modeSelect);
                        activity.updateArc(AdjustType.TIME);
                        activity.updateArc(AdjustType.LEVEL);
                        activity.updateSaveState();
                        
                        // Recovering a running session: state becomes 2 and the level and
                        // treatment type come from the extras. "modeTreatTypeNub" is zero-based,
                        // so 1 is added to get treatType. Time changes stay locked while it runs.
                        boolean isRecover = activity.getIntent().getBooleanExtra("is_recover", false);
                        if (isRecover) {
                            MyApplication.instance.bluetoothManager.setState(2);
                            activity.startButton.setText(activity.getString(R.string.pause));
                            activity.currentLevel = activity.getIntent().getIntExtra("currentLevelValue", 1);
                            activity.updateArc(AdjustType.LEVEL);
                            activity.treatType = activity.getIntent().getIntExtra("modeTreatTypeNub", 0) + 1;
                            activity.selectTreatType(activity.treatType - 1);
                            activity.setAdjustEnabled(false);
                        }
                        break;
                    case 69:
                        break;
                    case 56:
                        // USB 设备拔出
                        activity.pauseTreatment();
                        MessageDialog messageDialog = new MessageDialog(activity, new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                activity.saveTreatRecord(false);
                                activity.broadcastConnectSuccess();
                                activity.finish();
                            }
                        }, activity.getString(R.string.toast_usb_device_pulled_out));
                        messageDialog.setCanceledOnTouchOutside(false);
                        messageDialog.show();
                        break;
                    case 53: {
                        activity.getIntent().getIntExtra("scenePosition", 1);
                        break;
                    }
                    case 65:
                        // Closes the manager's connection before the screen finishes.
                        MyApplication.instance.bluetoothManager.close();
                        activity.finish();
                        break;
                    case 111:
                        // msg.obj is turned into text with String.valueOf, so a null object shows
                        // as "null".
                        ToastUtil.showToast(MyApplication.instance, (String.valueOf(msg.obj)));
                        break;
                    case 67:
                        break;
                }
            }
        }
    }

    private AddCustomizeTreatDialog customizeDialog;

    /**
     * 发送蓝牙连接成功广播
     */
    private void broadcastConnectSuccess() {
        // Broadcast with the action string "ACTION_BLUE_CONNET_SUCCESS". Only receivers registered
        // for that exact action get it.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("ACTION_BLUE_CONNET_SUCCESS");
        sendBroadcast(intent);
    }

    /**
     * 根据传入的模式参数更新界面和动作引导图片
     */
    private void initModeFromIntent() {
        // Reads modeSelectNub again, since initState already did. The local mode differs from
        // modeSelect only for favorites (5), where it becomes the saved mode. The branches further
        // down then set up the saved mode's pictures and labels.
        modeSelect = getIntent().getIntExtra("modeSelectNub", 0);
        // 收藏模式时取收藏记录中的模式, modeSelect 保持不变
        int mode = modeSelect;
        if (mode == 6) { // 场景模式
            int scenePos = getIntent().getIntExtra("scenePosition", 1);
            // The scene resource map is keyed by scenePos + 1, with "scene_after_work" as the
            // default key.
            modePosition = (String) ResourceMaps.getSceneResources().get(scenePos + 1, "scene_after_work");
            String[] sceneTitles = getResources().getStringArray(R.array.modet_scene);

            // Each scene has a fixed duration in minutes (24, 20, 15, 15) and one guide picture.
            // The scenePosition extra must index R.array.modet_scene for the title lookup below.
            switch (scenePos) {
                case 0:
                    if (MyApplication.instance.bluetoothManager != null)
                        MyApplication.instance.bluetoothManager.setDuration(24);
                    pictureIds = new int[]{R.drawable.shoulder_1};
                    break;
                case 1:
                    if (!isDeviceDisconnected())
                        MyApplication.instance.bluetoothManager.setDuration(20);
                    pictureIds = new int[]{R.drawable.waist_1};
                    break;
                case 2:
                    if (!isDeviceDisconnected())
                        MyApplication.instance.bluetoothManager.setDuration(15);
                    pictureIds = new int[]{R.drawable.thigh_1};
                    break;
                case 3:
                    if (!isDeviceDisconnected())
                        MyApplication.instance.bluetoothManager.setDuration(15);
                    pictureIds = new int[]{R.drawable.lower_limb_1};
                    break;
            }

            userNameText.setTextColor(getResources().getColor(R.color.mode_scene));
            userNameText.setText(sceneTitles[scenePos]);
            userHeadImage.setImageResource(R.drawable.main_scene);
            // Scene durations are fixed, so both time buttons are made unclickable and drawn as
            // disabled.
            timePlusButton.setClickable(false);
            timeMinusButton.setClickable(false);
            timePlusButton.setBackgroundResource(R.drawable.but_treatment_plus_invalid);
            timeMinusButton.setBackgroundResource(R.drawable.but_treatment_minus_invalid);
        } else if (mode == 5) {
            // modeSelect stays 5 while the local mode takes the favorite's saved mode. The
            // relax/beauty/slim/fitness branches below therefore treat the favorite like its saved
            // mode.
            FavoriteVo favorite = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
            if (favorite != null) {
                mode = favorite.mode_select;
                modePosition = favorite.mode_position;
                treatType = favorite.mode_treat_type;
                if (!isDeviceDisconnected())
                    MyApplication.instance.bluetoothManager.setDuration(favorite.duration);
                // Turns the 1-based treatType into the 0-based highlight position; a value outside
                // 1..5 leaves no type highlighted.
                switch (treatType) {
                    case 1: selectTreatType(0); break;
                    case 2: selectTreatType(1); break;
                    case 3: selectTreatType(2); break;
                    case 4: selectTreatType(3); break;
                    case 5: selectTreatType(4); break;
                }
            }

            // A screen opened from a favorite starts in the saved colour with isSaved set, so the
            // favorite button does nothing.
            titleBar.setRightButtonImageResourceFontColor(getResources().getColor(R.color.subway_line_color_lhx));
            isSaved = true;
        }

        // Only relax mode (1) shows the treatment-type icons and labels. The page indicator is
        // then placed just above them, with a height of one 26th of the screen height.
        if (mode == 1) {
            treatTypeLayout.setVisibility(View.VISIBLE);
            treatTypeTextLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, MyApplication.instance.screenHeight / 26);
            p.addRule(RelativeLayout.ABOVE, R.id.ll_treat_type);
            pageIndexView.setLayoutParams(p);
        } else {
            treatTypeLayout.setVisibility(View.GONE);
            treatTypeTextLayout.setVisibility(View.GONE);
        }
        Resources res = getResources();
        if(mode==1){
            // modePosition must be a key of positionIndexMap, because get() is unboxed to an int
            // below. The index selects the label in the string array and, plus 1, the picture
            // case.
            positionIndexMap = ResourceMaps.getBodyPartIndexes();
            positionResMap = ResourceMaps.getBodyPartResources();
            positionKeys = AppConstants.bodyParts;
            // The map gives a drawable name for the position, and getIdentifier turns it into the
            // head image id.
            int user_head = this.getResources().getIdentifier(positionResMap.get(modePosition), AppConstants.resourceType, this.getPackageName());
            userHeadImage.setImageResource(user_head);
            String[] relaxTexts = res.getStringArray(R.array.modet_posniont_relax);
            userNameText.setTextColor(getResources().getColor(R.color.mode_relax));
            userNameText.setText(relaxTexts[positionIndexMap.get(modePosition)]);
            // 动作引导图片
            switch (positionIndexMap.get(modePosition)+1) {
                case 1:
                    pictureIds = new int[]{R.drawable.shoulder_1, R.drawable.shoulder_2, R.drawable.shoulder_3};
                    break;
                case 2:
                    pictureIds = new int[]{R.drawable.back_1};
                    break;
                case 3:
                    pictureIds = new int[]{R.drawable.waist_1, R.drawable.waist_2, R.drawable.waist_3};
                    break;
                case 4:
                    pictureIds = new int[]{R.drawable.arm_1};
                    break;
                case 5:
                    pictureIds = new int[]{R.drawable.thigh_1, R.drawable.thigh_2, R.drawable.lower_limb_1_relax, R.drawable.lower_limb_2_relax};
                    break;
            }
        }
        else if (mode==2){
            positionIndexMap = ResourceMaps.getBeautyIndexes();
            positionResMap = ResourceMaps.getBeautyResources();
            positionKeys = AppConstants.beautyItems;
            int user_head = this.getResources().getIdentifier(positionResMap.get(modePosition), AppConstants.resourceType, this.getPackageName());
            userHeadImage.setImageResource(user_head);
            String[] beautyTexts = res.getStringArray(R.array.modet_posniont_beauty);
            userNameText.setTextColor(getResources().getColor(R.color.mode_beauty));
            userNameText.setText(beautyTexts[positionIndexMap.get(modePosition)]);
            // 动作引导图片
            switch (positionIndexMap.get(modePosition)+1) {
                case 1:
                    pictureIds = new int[]{R.drawable.face_1};
                    break;
                case 2:
                    pictureIds = new int[]{R.drawable.face_1};
                    break;
                case 3:
                    pictureIds = new int[]{R.drawable.position_mask};
                    break;
            }
            // A mask favorite saved with 15 minutes starts already extended. The +5 minute step is
            // then used up and the minus button can undo it.
            if (isMaskMode()) {
                FavoriteVo fav = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
                if (fav != null && fav.duration == 15) isExtended = true;
            }
        }else if(mode==3){
            positionIndexMap = ResourceMaps.getSlimIndexes();
            positionResMap = ResourceMaps.getSlimResources();
            positionKeys = AppConstants.slimmingItems;
            int user_head = this.getResources().getIdentifier(positionResMap.get(modePosition), AppConstants.resourceType, this.getPackageName());
            userHeadImage.setImageResource(user_head);
            String[] slimTexts = res.getStringArray(R.array.modet_posniont_body_shaping);
            userNameText.setTextColor(getResources().getColor(R.color.mode_body_shaping));
            userNameText.setText(slimTexts[positionIndexMap.get(modePosition)]);
            // 动作引导图片
            switch (positionIndexMap.get(modePosition)+1) {
                case 1: // 腹部
                    pictureIds = new int[]{
                            R.drawable.abdomen_2, R.drawable.abdomen_3};
                    break;
                case 2:
                    pictureIds = new int[]{
                            R.drawable.back_1};
                    break;
                case 3:
                    pictureIds = new int[]{R.drawable.arm_4};
                    break;
                case 4:
                    pictureIds = new int[]{
                            R.drawable.thigh_1, R.drawable.thigh_2,
                            R.drawable.lower_limb_1, R.drawable.lower_limb_2};
                    break;
                case 5:
                    pictureIds = new int[]{R.drawable.hip};
                    break;
                case 6:
                    pictureIds = new int[]{R.drawable.breast_1, R.drawable.breast_2};
                    break;
            }
        }else if(mode==4){
            positionIndexMap = ResourceMaps.getFitnessIndexes();
            positionResMap = ResourceMaps.getFitnessResources();
            positionKeys = AppConstants.fitnessParts;
            int user_head = this.getResources().getIdentifier(positionResMap.get(modePosition), AppConstants.resourceType, this.getPackageName());
            userHeadImage.setImageResource(user_head);
            String[] fitnessTexts = res.getStringArray(R.array.modet_posniont_fitness);
            userNameText.setTextColor(getResources().getColor(R.color.mode_fitness));
            userNameText.setText(fitnessTexts[positionIndexMap.get(modePosition)]);
            // 动作引导图片
            switch (positionIndexMap.get(modePosition)+1) {
                case 1:
                    pictureIds = new int[]{R.drawable.breast_3, R.drawable.breast_4};
                    break;
                case 2:
                    pictureIds = new int[]{
                            R.drawable.back_1
                    };
                    break;
                case 3:
                    pictureIds = new int[]{
                            R.drawable.abdomen_1,
                            R.drawable.abdomen_2, R.drawable.abdomen_3};
                    break;
                case 4:
                    pictureIds = new int[]{R.drawable.arm_1};
                    break;
                case 5:
                    pictureIds = new int[]{
                            R.drawable.thigh_3,
                            R.drawable.thigh_4};
                    break;
                case 6:
                    pictureIds = new int[]{
                            R.drawable.lower_limb_1,
                            R.drawable.lower_limb_2};
                    break;
            }
        }
    }

    /**
     * 根据是否已收藏更新标题栏收藏按钮颜色
     */
    private void updateSaveState() {
        // Favorites are stored under the real mode, so in mode 5 the lookup uses the favorite's
        // saved mode. The match covers user, mode, position, treatment type and duration. For mask
        // sessions the duration is 15 when extended and 10 otherwise; for other modes it is the
        // manager's current duration.
        int selectedMode = modeSelect;
        if(modeSelect==5){
            FavoriteVo fvo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
            if (fvo != null) {
                selectedMode = fvo.mode_select;
            }
        }
        FavoriteVo exist = null;
        // With no current user there is no match, so the button shows the unsaved colour.
        if (MyApplication.instance.currentUser == null) {
            // With no current user there is no favorite to find.
        } else if (isMaskMode()) {
            exist = isExtended
                    ? FavoriteVoDao.getInstance().findByModeAndDuration(MyApplication.instance.currentUser.userName, selectedMode, modePosition, treatType, 15)
                    : FavoriteVoDao.getInstance().findByModeAndDuration(MyApplication.instance.currentUser.userName, selectedMode, modePosition, treatType, 10);
        } else if(!isDeviceDisconnected()){
            // When the device is disconnected and mask mode is off, no lookup runs and the screen
            // counts as unsaved.
            exist = FavoriteVoDao.getInstance().findByModeAndDuration(MyApplication.instance.currentUser.userName,
                    selectedMode, modePosition, treatType, MyApplication.instance.bluetoothManager.getDuration());
        }
        if (exist != null) {
            titleBar.setRightButtonImageResourceFontColor(getResources().getColor(R.color.subway_line_color_lhx));
            isSaved = true;
        } else {
            // The unsaved colour follows the theme, with one colour for male users and another for
            // female users.
            titleBar.setRightButtonImageResourceFontColor(isMale
                    ? getResources().getColor(R.color.et_focus)
                    : getResources().getColor(R.color.treat_font));
            isSaved = false;
        }
    }

    /**
     * 暂停理疗
     */
    private void pauseTreatment() {
        // Disables the manager, sets state 3 and relabels the button Resume. It sends no control
        // command itself; the caller decides what to send.
        MyApplication.instance.bluetoothManager.setEnabled(false);
        MyApplication.instance.bluetoothManager.setState(3);
        if (startButton != null) {
            startButton.setText(getString(R.string.resume));
        }
    }

    public enum AdjustType {TIME, LEVEL}

    /**
     * 更新圆弧进度
     */
    private void updateArc(AdjustType type) {
        // The time arc shows duration × 60 seconds against a maximum of 1140 for beauty sessions
        // and 2340 for all others. For example, 10 minutes is drawn as 600 of 1140. In favorite
        // mode the saved mode picks the scale, and a missing favorite leaves the arc unchanged.
        if (isDeviceDisconnected()) {
            return;
        }
        switch (type) {
            case TIME:
                int minutes = MyApplication.instance.bluetoothManager.getDuration();
                if (modeSelect == 2) {
                    timeArcView.setProgress(minutes * 60, 1140);
                } else if (modeSelect == 5) {
                    FavoriteVo fvo = (FavoriteVo) this.getIntent().getSerializableExtra("favoriteVo");
                    if (fvo == null) {
                        return;
                    }
                    if (fvo.mode_select == 2) {
                        timeArcView.setProgress(minutes * 60, 1140);
                        return;
                    }
                    timeArcView.setProgress(minutes * 60, 2340);
                } else {
                    timeArcView.setProgress(minutes * 60, 2340);
                }
                break;
            case LEVEL:
                // The level arc uses a maximum of 6 for beauty sessions and 33 for others. For
                // example, level 3 is drawn as 3 of 33.
                if (modeSelect == 2) {
                    levelArcView.setProgress(currentLevel, 6);
                } else if (modeSelect == 5) {
                    FavoriteVo fvo = (FavoriteVo) this.getIntent().getSerializableExtra("favoriteVo");
                    if (fvo == null) {
                        return;
                    }
                    if (fvo.mode_select == 2) {
                        levelArcView.setProgress(currentLevel, 6);
                        return;
                    }
                    levelArcView.setProgress(currentLevel, 33);
                } else {
                    levelArcView.setProgress(currentLevel, 33);
                }
                break;
        }
    }

    /**
     * 设置时间加减按钮是否可用
     */
    private void setAdjustEnabled(boolean enabled) {
        // Only the time buttons are affected. The level buttons stay usable so intensity can
        // change during a session.
        if (enabled) {
            timePlusButton.setBackgroundResource(R.drawable.but_treatment_plus_selector);
            timeMinusButton.setBackgroundResource(R.drawable.but_treatment_minus_selector);
        } else {
            timePlusButton.setBackgroundResource(R.drawable.but_treatment_plus_invalid);
            timeMinusButton.setBackgroundResource(R.drawable.but_treatment_minus_invalid);
        }
        timePlusButton.setEnabled(enabled);
        timeMinusButton.setEnabled(enabled);
    }

    /**
     * 保存理疗数据
     */
    private void saveTreatRecord(boolean isRecover) {
        // Does nothing when there is no manager. butType finally holds the manager's state, and
        // modeSelectTwo is filled only for favorites. Callers pass true when recording a start or
        // adjustment and false at pause or exit.
        if (MyApplication.instance.bluetoothManager != null) {
            McuDataVo mcuDataVo = new McuDataVo();
            mcuDataVo.butType = 1;
            mcuDataVo.modeSelect = modeSelect;

            if(modeSelect==5){
                FavoriteVo fvo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
                if (fvo != null) {
                    mcuDataVo.modeSelectTwo = fvo.mode_select;
                }
            }

            mcuDataVo.modePosition = modePosition;
            mcuDataVo.modeTreatType = treatType;
            mcuDataVo.currentLevel = currentLevel;
            mcuDataVo.butType = MyApplication.instance.bluetoothManager.getState();
            mcuDataVo.isRecover = isRecover;
            mcuDataVo.scenePosition = getIntent().getIntExtra("scenePosition",1);
            McuDataDao.getInstance().save(mcuDataVo);
        }
    }

    /**
     * 选中理疗类型
     *
     * @param selectPos position in treatTypeTexts
     */
    private void selectTreatType(int selectPos) {
        // Every icon and label is first set back to its plain look, so at most one type is
        // highlighted. A position outside 0..4 leaves all of them plain.
        kneadTypeImage.setImageResource(R.drawable.knead);
        massageTypeImage.setImageResource(R.drawable.massage);
        pressTypeImage.setImageResource(R.drawable.press);
        thumpTypeImage.setImageResource(R.drawable.thump);
        combineTypeImage.setImageResource(R.drawable.combine);
        for (int i = 0; i < treatTypeTexts.length; i++) {
            treatTypeTexts[i].setTextColor(getResources().getColor(R.color.et_normal));
        }
        switch (selectPos) {
            case 0:
                kneadTypeImage.setImageResource(isMale ? R.drawable.knead_male : R.drawable.knead_female);
                treatTypeTexts[0].setTextColor(isMale ? getResources().getColor(R.color.et_focus) : getResources().getColor(R.color.treat_font));
                break;
            case 1:
                massageTypeImage.setImageResource(isMale ? R.drawable.massage_male : R.drawable.massage_female);
                treatTypeTexts[1].setTextColor(isMale ? getResources().getColor(R.color.et_focus) : getResources().getColor(R.color.treat_font));
                break;
            case 2:
                pressTypeImage.setImageResource(isMale ? R.drawable.press_male : R.drawable.press_female);
                treatTypeTexts[2].setTextColor(isMale ? getResources().getColor(R.color.et_focus) : getResources().getColor(R.color.treat_font));
                break;
            case 3:
                thumpTypeImage.setImageResource(isMale ? R.drawable.thump_male : R.drawable.thump_female);
                treatTypeTexts[3].setTextColor(isMale ? getResources().getColor(R.color.et_focus) : getResources().getColor(R.color.treat_font));
                break;
            case 4:
                combineTypeImage.setImageResource(isMale ? R.drawable.combine_male : R.drawable.combine_female);
                treatTypeTexts[4].setTextColor(isMale ? getResources().getColor(R.color.et_focus) : getResources().getColor(R.color.treat_font));
                break;
        }
    }

    /**
     * 根据模式设置理疗时长(分钟)
     */
    private void applyModeDuration(int mode) {
        // Default durations in minutes per mode: beauty is 10 for the mask position and 1 for
        // others, slimming is 5, and relax and fitness are 10. A mode outside 1..6 leaves the
        // current duration as it is.
        if(isDeviceDisconnected()){
            return;
        }
        switch (mode) {
            case 1: // 放松模式
                MyApplication.instance.bluetoothManager.setDuration(10);
                break;
            case 2: { // 美容模式
                if ("mask".equals(modePosition)) {
                    MyApplication.instance.bluetoothManager.setDuration(10);
                } else {
                    MyApplication.instance.bluetoothManager.setDuration(1);
                }
                break;
            }
            case 3: // 瘦身模式
                MyApplication.instance.bluetoothManager.setDuration(5);
                break;
            case 4: // 健身模式
                MyApplication.instance.bluetoothManager.setDuration(10);
                break;
            case 5:// 收藏模式
                FavoriteVo fvo = (FavoriteVo) this.getIntent().getSerializableExtra("favoriteVo");
                // Mode 5 reads the duration saved in the favorite from the intent.
                MyApplication.instance.bluetoothManager.setDuration(fvo.duration);
                break;
            case 6: { // 场景模式
                // Durations match those set in initModeFromIntent: 24, 20, 15 and 15 minutes. A
                // scene index outside 0..3 keeps the current duration.
                int scenePos = getIntent().getIntExtra("scenePosition", 1);
                switch (scenePos) {
                    case 0: // 肩颈
                        MyApplication.instance.bluetoothManager.setDuration(24);
                        break;
                    case 1: // 腰背部
                        MyApplication.instance.bluetoothManager.setDuration(20);
                        break;
                    case 2: // 大腿
                    case 3: // 下肢
                        MyApplication.instance.bluetoothManager.setDuration(15);
                        break;
                }
                break;
            }
        }
    }

    /**
     * 初始化设备状态和跳转参数
     */
    private void initState() {
        // Without a manager the screen finishes at once, and initViews checks isFinishing to skip
        // the rest of setup. The manager is set to state 1 and sends its messages to this screen's
        // handler. Users are treated as male unless their gender is 2.
        if (MyApplication.instance.bluetoothManager == null) {
            this.finish();
            return;
        }
        MyApplication.instance.bluetoothManager.setState(1);
        MyApplication.instance.bluetoothManager.setHandler(messageHandler);
        modeSelect = getIntent().getIntExtra("modeSelectNub", 0);
        modePosition = getIntent().getStringExtra("modetPosniontNub");
        isMale = (MyApplication.instance.currentUser != null) ? (MyApplication.instance.currentUser.gender != 2) : true;
    }

    /**
     * 初始化界面控件
     */
    private void setupViews() {
        titleBar = TitleBar.getTitleBar(this);
        topBarLayout = (RelativeLayout) findViewById(R.id.rl_top_bar);
        stopButton = (Button) findViewById(R.id.but_stop);
        startButton = (Button) findViewById(R.id.but_start);
        treatTypeLayout = (LinearLayout) findViewById(R.id.ll_treat_type);
        treatTypeTextLayout = (LinearLayout) findViewById(R.id.ll_treat_type_text);

        timePlusButton = (ImageView) findViewById(R.id.but_time_plus);
        timeMinusButton = (LongClickButton) findViewById(R.id.img_time_minus);
        levelPlusButton = (ImageView) findViewById(R.id.but_level_plus);
        levelMinusButton = (LongClickButton) findViewById(R.id.img_level_minus);

        kneadTypeImage = (ImageView) findViewById(R.id.img_treat_type_kneed);
        massageTypeImage = (ImageView) findViewById(R.id.img_treat_type_massage);
        pressTypeImage = (ImageView) findViewById(R.id.img_treat_type_press);
        thumpTypeImage = (ImageView) findViewById(R.id.img_treat_type_thump);
        combineTypeImage = (ImageView) findViewById(R.id.img_treat_type_combine);

        timeArcView = (ArcAnimationTimeView) findViewById(R.id.view_arc_time);
        levelArcView = (ArcAnimationLevelView) findViewById(R.id.view_arc_level);

        massageViewPager = (ViewPager) findViewById(R.id.viewpager_treat_massage);
        pageIndexView = (PageScroolIndexView) findViewById(R.id.scroolIndexView);
        timeText = (TextView) findViewById(R.id.text_time);
        levelText = (TextView) findViewById(R.id.text_level);

        timePlusButton.setOnClickListener(this);
        timeMinusButton.setOnClickListener(this);
        levelPlusButton.setOnClickListener(this);
        levelMinusButton.setOnClickListener(this);
        bindLongClicks();
        stopButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        kneadTypeImage.setOnClickListener(this);
        massageTypeImage.setOnClickListener(this);
        pressTypeImage.setOnClickListener(this);
        thumpTypeImage.setOnClickListener(this);
        combineTypeImage.setOnClickListener(this);

        userHeadImage = (ImageView) findViewById(R.id.user_head_portrait);
        userNameText = (TextView) findViewById(R.id.user_name);

        treatTypeTexts[0] = (TextView) findViewById(R.id.text_treat_type_kneed);
        treatTypeTexts[1] = (TextView) findViewById(R.id.text_treat_type_massage);
        treatTypeTexts[2] = (TextView) findViewById(R.id.text_treat_type_press);
        treatTypeTexts[3] = (TextView) findViewById(R.id.text_treat_type_thump);
        treatTypeTexts[4] = (TextView) findViewById(R.id.text_treat_type_combine);

        String[] texts;
        // The "JP" language uses the alternate label array. Both arrays must have at least five
        // entries to fill every label.
        if(!TextUtils.isEmpty(MyApplication.instance.language) && MyApplication.instance.language.equalsIgnoreCase("JP")){
            texts = getResources().getStringArray(R.array.modet_treat_type_ja);
        }else{
            texts = getResources().getStringArray(R.array.modet_treat_type);
        }
        
        for (int i = 0; i < treatTypeTexts.length; i++) {
            treatTypeTexts[i].setText(texts[i]);
            treatTypeTexts[i].setTextColor(getResources().getColor(R.color.et_normal));
        }
        if (isMale) {
            timeText.setTextColor(getResources().getColor(R.color.et_focus));
            levelText.setTextColor(getResources().getColor(R.color.et_focus));
            startButton.setTextColor(getResources().getColor(R.color.et_focus));
            stopButton.setTextColor(getResources().getColor(R.color.et_focus));
            treatTypeTexts[0].setTextColor(getResources().getColor(R.color.et_focus));
        } else {
            timeText.setTextColor(getResources().getColor(R.color.treat_font));
            levelText.setTextColor(getResources().getColor(R.color.treat_font));
            startButton.setTextColor(getResources().getColor(R.color.treat_font));
            stopButton.setTextColor(getResources().getColor(R.color.treat_font));
            treatTypeTexts[0].setTextColor(getResources().getColor(R.color.treat_font));
        }
        // 初始化按摩揉图标
        kneadTypeImage.setImageResource(isMale ? R.drawable.knead_male : R.drawable.knead_female);
        // 圆弧大小按屏幕宽度计算
        int arcSize = (int) (MyApplication.instance.screenWidth / 3.5);
        if (MyApplication.instance.screenWidth == 1440) {
            arcSize = (int) (MyApplication.instance.screenWidth / 3.2);
        } else if (MyApplication.instance.screenWidth == 1080) {
            arcSize = (int) (MyApplication.instance.screenWidth / 3.3);
        } else if (MyApplication.instance.screenWidth == 540) {
            arcSize = (int) (MyApplication.instance.screenWidth / 3.4);
        }
        // time arc
        RelativeLayout.LayoutParams timeLp = new RelativeLayout.LayoutParams(arcSize, arcSize);
        timeLp.addRule(RelativeLayout.LEFT_OF, R.id.div_arc);
        timeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        timeLp.setMargins(0, 0, MyApplication.instance.screenWidth / 38, 0);
        timeArcView.setLayoutParams(timeLp);

        // level arc
        RelativeLayout.LayoutParams levelLp = new RelativeLayout.LayoutParams(arcSize, arcSize);
        levelLp.addRule(RelativeLayout.RIGHT_OF, R.id.div_arc);
        levelLp.addRule(RelativeLayout.CENTER_VERTICAL);
        levelLp.setMargins(MyApplication.instance.screenWidth / 38, 0, 0, 0);
        levelArcView.setLayoutParams(levelLp);

        titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        titleBar.setLeftButtonVisible(View.VISIBLE);
        if (!isMale) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
            topBarLayout.setBackgroundColor(getResources().getColor(R.color.bur_title));
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
            topBarLayout.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
        }
        // Scene mode hides the favorite button, because scenes are not saved as favorites.
        if (modeSelect == 6) {
            titleBar.setRightButtonVisible(View.INVISIBLE);
        } else {
            titleBar.setRightButtonVisible(View.VISIBLE);
            titleBar.setRightButton(R.drawable.bg_corners, getResources().getString(R.string.my_favorite));
        }
        titleBar.setRightLeftButtonVisible(View.INVISIBLE);
        titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {

            @Override
            public void onMenuLeftClick() {
                confirmExit();
            }

            @Override
            public void onRightClick() {
                // Requires a current user, since its userName is read directly. isSaved is set
                // before the insert, so a failed insert still blocks further attempts.
                if (!isSaved) {

                    isSaved = true;
                    FavoriteVo favorite = new FavoriteVo();
                    favorite.userName = MyApplication.instance.currentUser.userName;
                    if(modeSelect==5){
                        FavoriteVo fvo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
                        if (fvo != null) {
                            favorite.mode_select = fvo.mode_select;
                        }
                    }else{
                        favorite.mode_select = modeSelect;
                    }
                    favorite.mode_position = modePosition;
                    favorite.mode_treat_type = treatType;
                    favorite.level = 1;
                    // Saved durations are at least 1 minute. A mask session is always saved as 15
                    // when extended and 10 otherwise.
                    if(MyApplication.instance.bluetoothManager.getDuration()<1){
                        favorite.duration = 1;
                    }else{
                        favorite.duration = MyApplication.instance.bluetoothManager.getDuration();
                    }
                    if(isMaskMode()){
                        favorite.duration =  isExtended ? 15 : 10;
                    }
                    favorite.favorite_date = ToastUtil.getDate(1);

                    if (FavoriteVoDao.getInstance().insert(favorite)) {
                        titleBar.setRightButtonImageResourceFontColor(getResources().getColor(R.color.subway_line_color_lhx));
                        showLongToast(getString(R.string.saved));
                    }
                }
            }

            @Override
            public void onRightLeftClick() {
            }
        });
    }

    private void confirmExit() {
        // In state 1 the screen exits at once. In any other state a dialog asks first, and only
        // the "normal" result stops, saves and exits. Every result dismisses the dialog.
        if (MyApplication.instance.bluetoothManager.getState() != 1) {
            UserConfirmDialog confirmDialog = new UserConfirmDialog(this, getString(R.string.dialog_stop_and_exit), new UserConfirmDialog.ResultListener() {
                @Override
                public void onResult(Dialog dialog, String res) {
                    if ("retest".equals(res)) {
                        // 重新测试
                    } else if ("normal".equals(res)) {
                        stopTreatment();
                        saveTreatRecord(false);
                        finish();
                    } else if ("abnormal".equals(res)) {
                    }
                    dialog.dismiss();
                }
            });
            confirmDialog.show();
        } else {
            stopTreatment();
            saveTreatRecord(false);
            finish();
        }
    }

    /**
     * 停止理疗
     */
    private void stopTreatment() {
        // Sets state 1 and sends control 1. startPending is set back so the next start again waits
        // for a progress message.
        startPending = true;
        if (MyApplication.instance.bluetoothManager != null) {
            MyApplication.instance.bluetoothManager.setState(1);
            MyApplication.instance.bluetoothManager.sendControl(1);
        }
    }

    /**
     * 绑定长按连续减小
     */
    private void bindLongClicks() {
        // Holding a minus button repeats its step every 50 ms. Time repeats are skipped in scene
        // mode, just like single clicks.
        levelMinusButton.setRepeatListener(new LongClickButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                decreaseLevel();
            }
        }, 50L);
        timeMinusButton.setRepeatListener(new LongClickButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                if (modeSelect != 6) {
                    decreaseTime();
                }
            }
        }, 50L);
    }

    /**
     * 降低强度
     */
    private void decreaseLevel() {
        // Level 1 is the floor. The new level is sent to the device and recorded only while a
        // session runs (state 2); otherwise only the arc changes.
        if (currentLevel <= 1) {
            showShortToast(getString(R.string.toast_already_min_level));
            return;
        }
        currentLevel--;
        updateArc(AdjustType.LEVEL);
        if (MyApplication.instance.bluetoothManager.getState() == 2) {
            sendTreatParams();
            saveTreatRecord(true);
        }
    }

    /**
     * 缩短时间
     */
    private void decreaseTime() {
        // In mask mode the minus button only undoes the one 5-minute extension: duration −5 and
        // remaining −300 s, drawn against 1140. In other modes 1 minute is the floor and the
        // remaining time resets to the full new duration; for example, 10 → 9 minutes gives 540 s.
        // Any other case shows the minimum-time toast.
        if (isMaskMode()) {
            if (isExtended) {
                isExtended = false;
                MyApplication.instance.bluetoothManager.setDuration((MyApplication.instance.bluetoothManager.getDuration() - 5));
                MyApplication.instance.bluetoothManager.setRemainingSeconds((MyApplication.instance.bluetoothManager.getRemainingSeconds() - 300));
                timeArcView.setProgress(MyApplication.instance.bluetoothManager.getRemainingSeconds(), 1140);
                updateSaveState();
                return;
            }
        } else {
            if (MyApplication.instance.bluetoothManager.getDuration() > 1) {
                MyApplication.instance.bluetoothManager.setDuration((MyApplication.instance.bluetoothManager.getDuration() - 1));
                MyApplication.instance.bluetoothManager.setRemainingSeconds((MyApplication.instance.bluetoothManager.getDuration() * 60));
                updateArc(AdjustType.TIME);
                updateSaveState();
                return;
            }
        }
        showShortToast(getString(R.string.toast_already_min_time));
    }

    /**
     * 初始化动作引导图片
     */
    private void initPager() {
        // Builds one ImageView per picture id. The page indicator shows a count only when there
        // are several pictures, and onPageSelected can only fire when at least one page exists.
        List<View> views = new ArrayList<View>();
        ImageView imageView = null;
        if (pictureIds != null) {
            for (int i = 0; i < pictureIds.length; i++) {
                imageView = new ImageView(this);
                imageView.setBackgroundResource(pictureIds[i]);
                views.add(imageView);
            }
        }
        massageViewPager.setAdapter(new ViewListAdapter(views));
        // onPageSelected receives the selected page.
        massageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                pageIndexView.updatePage(pictureIds.length, arg0);
            }
        });
        if (pictureIds != null) {
            if (pictureIds.length > 1) {
                pageIndexView.updatePage(pictureIds.length, 0);
            } else {
                pageIndexView.updatePage(0, 0);
            }
        }
    }

    /**
     * Holds the views built ahead of time and adds or removes them on request. isViewFromObject
     * can compare by identity because instantiateItem returns the view itself.
     */
    private class ViewListAdapter extends PagerAdapter {
        private List<View> views;
        public ViewListAdapter(List<View> v) {
            views = v;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public int getItemPosition(Object obj) {
            return super.getItemPosition(obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private boolean isDeviceDisconnected() {
        // A null manager and a manager whose connected flag is false both count as disconnected.
        return (MyApplication.instance.bluetoothManager == null) || (!MyApplication.instance.bluetoothManager.connected);
    }

    /**
     * 发送当前理疗程序和强度
     */
    private void sendTreatParams() {
        // The program code comes from the real mode, the treatment type and the position; the
        // level is sent as a step value that depends on the mask flag.
        int cmd = TreatmentHelper.resolveProgramCode(
                currentModeSelect(), treatType, modePosition);
        MyApplication.instance.bluetoothManager.sendProgram(cmd,
                TreatmentHelper.getStepValue(currentLevel, isMaskMode()));
    }

    private int currentModeSelect() {
        // In mode 5 the intent must carry a favoriteVo, because its mode_select is read without a
        // null check.
        if (modeSelect == 5) {
            FavoriteVo fvo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
            return fvo.mode_select;
        }
        return modeSelect;
    }

    /**
     * 判断是否为面膜模式
     */
    private boolean isMaskMode() {
        // modeSelect == 2 (美容模式) 且 modePosition 为 mask
        if ((modeSelect == 2) && "mask".equals(modePosition)) return true;
        // Both beauty mode and favorite mode count as mask mode when modePosition is "mask".
        return (modeSelect == 5) && "mask".equals(modePosition);
    }

    @Override
    public void finish() {
        // Removes the pending messages, including the delayed 64, so none reach the handler after
        // the screen starts closing.
        messageHandler.removeCallbacksAndMessages(null);
        super.finish();
    }

    @Override
    protected void initViews() {
        // Order matters here. initState sets modeSelect, modePosition and isMale, which setupViews
        // reads; initModeFromIntent needs the views; initPager needs pictureIds; and message 64
        // runs last.
        PrefsUtils.loadUserCredentials();
        getHelper().release();
        // 初始化页面
        initState();
        if (isFinishing()) {
            return;
        }
        setupViews();
        initModeFromIntent();
        initPager();
        messageHandler.sendEmptyMessageDelayed(64, 500L);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_treat;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the popup pager when one is showing. Otherwise it goes through
        // confirmExit, like the title bar's back button.
        if (popupPager != null) {
            popupPager.setVisibility(View.GONE);
            popupPager.removeAllViews();
            popupPager = null;
            return;
        } else {
            confirmExit();
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.but_stop:
                // Stopping puts the screen back to its starting look: Start enabled, time buttons
                // on, level 1, and the mode's default duration with full remaining time. For a
                // mask favorite, 900 s (15 minutes) marks the session as extended; for example, a
                // saved duration of 15 gives 900, so isExtended becomes true.
                if (MyApplication.instance.bluetoothManager != null && MyApplication.instance.bluetoothManager.connected) {
                    stopTreatment();
                    setAdjustEnabled(true);
                    // A stop before the first progress report enables Start again too.
                    startButton.setEnabled(true);
                    startButton.setBackground(getResources().getDrawable(R.drawable.but_treatment_start_selector));
                    startButton.setText(getString(R.string.start));
                    currentLevel = 1;
                    applyModeDuration(modeSelect);
                    MyApplication.instance.bluetoothManager.setRemainingSeconds((MyApplication.instance.bluetoothManager.getDuration() * 60));
                    if (isMaskMode()) {
                        if (modeSelect == 5) {
                            if (MyApplication.instance.bluetoothManager.getRemainingSeconds() == 900) {
                                isExtended = true;
                            } else {
                                isExtended = false;
                            }
                        } else {
                            isExtended = false;
                        }
                    }
                    updateArc(AdjustType.TIME);
                    currentLevel = 1;
                    updateArc(AdjustType.LEVEL);
                } else {
                    showLongToast(getString(R.string.please_check_the_connection_of_device));
                }
                return;
            case R.id.but_time_plus: {
                if (isDeviceDisconnected()) {
                    return;
                }
                // The time cap is 15 minutes for beauty sessions and 30 minutes for others.
                // Outside mask mode each click adds 1 minute and resets the remaining time to the
                // full duration.
                int maxTime = 15;
                if (modeSelect == 5) {
                    FavoriteVo fvo = (FavoriteVo) this.getIntent().getSerializableExtra("favoriteVo");
                    if (fvo == null || fvo.mode_select != 2) {
                        maxTime = 30;
                    }
                } else if (modeSelect != 2) {
                    maxTime = 30;
                }
                if (MyApplication.instance.bluetoothManager.getDuration() < maxTime) {
                    if (!isMaskMode()) {
                        MyApplication.instance.bluetoothManager.setDuration((MyApplication.instance.bluetoothManager.getDuration() + 1));
                        MyApplication.instance.bluetoothManager.setRemainingSeconds((MyApplication.instance.bluetoothManager.getDuration() * 60));
                        updateArc(AdjustType.TIME);
                        updateSaveState();
                        return;
                    }
                    // 面膜模式只能延长一次 5 分钟
                    if (!isExtended) {
                        isExtended = true;
                        MyApplication.instance.bluetoothManager.setDuration((MyApplication.instance.bluetoothManager.getDuration() + 5));
                        MyApplication.instance.bluetoothManager.setRemainingSeconds((MyApplication.instance.bluetoothManager.getRemainingSeconds() + 300));
                        timeArcView.setProgress(MyApplication.instance.bluetoothManager.getRemainingSeconds(), 1140);
                        updateSaveState();
                        return;
                    }
                }
                showShortToast(getString(R.string.toast_already_max_time));
                return;
            }
            case R.id.img_time_minus:
                if (modeSelect != 6) {
                    decreaseTime();
                }
                return;
            case R.id.but_level_plus: {
                // The level cap is 5 for beauty sessions and 25 for others. Raising the level is
                // allowed only while running (state 2), while lowering it is allowed in any state.
                int maxLevel = 5;
                if (modeSelect == 5) {
                    FavoriteVo fvo = (FavoriteVo) this.getIntent().getSerializableExtra("favoriteVo");
                    if (fvo == null || fvo.mode_select != 2) {
                        maxLevel = 25;
                    }
                } else if (modeSelect != 2) {
                    maxLevel = 25;
                }
                if (currentLevel >= maxLevel) {
                    showShortToast(getString(R.string.toast_already_max_level));
                    return;
                }
                if (MyApplication.instance.bluetoothManager.getState() == 2) {
                    currentLevel++;
                    updateArc(AdjustType.LEVEL);
                    saveTreatRecord(true);
                    sendTreatParams();
                } else {
                    showShortToast(getString(R.string.canot_increase_before_start));
                }
                return;
            }
            case R.id.img_level_minus:
                decreaseLevel();
                return;
            case R.id.but_start:
                // 开始按钮
                if (!isDeviceDisconnected()) {
                    MyApplication.instance.lastUsbTime = System.currentTimeMillis();
                    idleCounter = 0;
                    Log.e(tag,"dddd  but_start onClick: "+MyApplication.instance.bluetoothManager.state);
                    // Start disables the button until progress message 52 arrives. It then sets
                    // state 2, enables the manager, sends the parameters, locks the time buttons,
                    // records the session and remembers the program code.
                    if (MyApplication.instance.bluetoothManager.state == 1) {
                        startPending = true;
                        startButton.setEnabled(false);
                        startButton.setBackground(getResources().getDrawable(R.drawable.treatment_bt_start_p));
                        MyApplication.instance.bluetoothManager.setState(2);
                        MyApplication.instance.bluetoothManager.setEnabled(true);
                        sendTreatParams();
                        setAdjustEnabled(false);
                        saveTreatRecord(true);
                        savedTreatCode = TreatmentHelper.resolveProgramCode(
                                currentModeSelect(), treatType, modePosition);
                        return;
                    } else if (MyApplication.instance.bluetoothManager.state == 2) {
                        // Pausing records the current program code, so a type change made while
                        // paused can be detected on resume. It then sends control 3 and sets state
                        // 3.
                        savedTreatCode = TreatmentHelper.resolveProgramCode(
                                currentModeSelect(), treatType, modePosition);
                        MyApplication.instance.bluetoothManager.setEnabled(false);
                        MyApplication.instance.bluetoothManager.setState(3);
                        startButton.setText(getString(R.string.resume));
                        MyApplication.instance.bluetoothManager.sendControl(3);
                        saveTreatRecord(false);
                        return;
                    } else {
                        // Resuming sends switchProgram when the program code changed while paused,
                        // and control 4 otherwise. This branch ends with break, so the session is
                        // recorded below.
                        MyApplication.instance.bluetoothManager.setEnabled(true);
                        MyApplication.instance.bluetoothManager.setState(2);
                        startButton.setText(getString(R.string.pause));
                        if (savedTreatCode != TreatmentHelper.resolveProgramCode(
                                currentModeSelect(), treatType, modePosition)) {
                            int cmd = TreatmentHelper.resolveProgramCode(
                                    currentModeSelect(), treatType, modePosition);
                            MyApplication.instance.bluetoothManager.switchProgram(cmd,
                                    TreatmentHelper.getStepValue(currentLevel, isMaskMode()));
                        } else {
                            MyApplication.instance.bluetoothManager.sendControl(4);
                        }
                    }
                } else {
                    showLongToast(getString(R.string.please_check_the_connection_of_device));
                    return;
                }
                break;
            // Each type button highlights itself and sets treatType. While running (state 2) it
            // switches the device at once: knead 1, massage 4, press 2, thump 3, combine 15. The
            // favorite state is checked again because it depends on the treatment type.
            case R.id.img_treat_type_kneed:
                selectTreatType(0);
                treatType = 1;
                if (MyApplication.instance.bluetoothManager != null
                        && MyApplication.instance.bluetoothManager.state == 2) {
                    MyApplication.instance.bluetoothManager.switchProgram(1, TreatmentHelper.getStepValue(currentLevel, isMaskMode()));
                }
                updateSaveState();
                break;
            case R.id.img_treat_type_massage:
                selectTreatType(1);
                treatType = 2;
                if (MyApplication.instance.bluetoothManager != null
                        && MyApplication.instance.bluetoothManager.state == 2) {
                    MyApplication.instance.bluetoothManager.switchProgram(4, TreatmentHelper.getStepValue(currentLevel, isMaskMode()));
                }
                updateSaveState();
                break;
            case R.id.img_treat_type_press:
                selectTreatType(2);
                treatType = 3;
                if (!isDeviceDisconnected() && MyApplication.instance.bluetoothManager.state == 2) {
                    MyApplication.instance.bluetoothManager.switchProgram(2, TreatmentHelper.getStepValue(currentLevel, isMaskMode()));
                }
                updateSaveState();
                break;
            case R.id.img_treat_type_thump:
                selectTreatType(3);
                treatType = 4;
                if (!isDeviceDisconnected() && MyApplication.instance.bluetoothManager.state == 2) {
                    MyApplication.instance.bluetoothManager.setEnabled(true);
                    MyApplication.instance.bluetoothManager.switchProgram(3, TreatmentHelper.getStepValue(currentLevel, isMaskMode()));
                }
                updateSaveState();
                break;
            case R.id.img_treat_type_combine:
                selectTreatType(4);
                treatType = 5;
                if (!isDeviceDisconnected() && MyApplication.instance.bluetoothManager.state == 2) {
                    MyApplication.instance.bluetoothManager.setEnabled(true);
                    MyApplication.instance.bluetoothManager.switchProgram(15, TreatmentHelper.getStepValue(currentLevel, isMaskMode()));
                }
                updateSaveState();
                break;
            default:
                return;
        }
        // Reached only by the cases that end with break: resuming and the five treatment-type
        // buttons. Cases that return have already recorded the session or need no record.
        saveTreatRecord(true);
    }


    @Override
    protected void onDestroy() {
        // Only the base class cleanup runs here; pending handler messages are removed in finish.
        super.onDestroy();
    }
}
