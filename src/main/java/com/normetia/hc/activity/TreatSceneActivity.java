/*
 * Runs a stored list of CustomizeVo steps on a device through the bound UsbTreatService, showing
 * the steps as a four-column icon grid with time and level arcs. initViews wires the views, loads
 * the list for the intent's scene name and then binds the service; the connection callback hands
 * the service this screen's handler, resets progress and, for a recovered session, restores the
 * running state. onClick moves the service between modes 1, 2 and 3 and sends commands, while
 * level changes build a packet in sendPacket from the level and every step's type and duration.
 * The handler reacts to Message codes by moving the highlighted step, showing completion or
 * pausing after repeated faults or removal of the device. Clicks, level changes and exit write a
 * McuDataVo record with the level, mode and a recovery flag through saveRecord.
 */
package com.normetia.hc.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.activity.base.BaseActivity;
import com.normetia.hc.dialog.AddCustomizeTreatDialog;
import com.normetia.hc.dialog.MessageDialog;
import com.normetia.hc.dialog.UserConfirmDialog;
import com.normetia.hc.model.CustomizeVo;
import com.normetia.hc.model.CustomizeVoDao;
import com.normetia.hc.model.McuDataDao;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.util.ActivityHelper;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.util.TreatmentHelper;
import com.normetia.hc.view.ArcAnimationLevelView;
import com.normetia.hc.view.ArcAnimationTimeView;
import com.normetia.hc.view.LongClickButton;
import com.normetia.hc.view.TitleBar;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class TreatSceneActivity extends BaseActivity implements View.OnClickListener {
    private String tag = TreatSceneActivity.class.getSimpleName();
    private RelativeLayout topBarLayout;
    private ScrollView listScroll;
    private RecyclerView recyclerView;
    public TitleBar titleBar;
    private Button stopButton, startButton;
    private TextView totalHint, completedHint;
    private TextView timeText, levelText;
    private ImageView levelPlus, timePlus;
    private LongClickButton levelMinus, timeMinus;
    private ArcAnimationTimeView timeArc;
    private ArcAnimationLevelView levelArc;
    private ImageView userHead;
    private TextView userName;
    private ProgressBar loadProgress;
    private AddCustomizeTreatDialog treatDialog;
    /**
     * Level shown on the level arc against a maximum of 33; the plus and minus controls keep it
     * between 1 and 25, and stop, completion and a fresh service connection put it back to 1 or to
     * the recovered value.
     */
    private int currentLevel = 1;
    private boolean isMale = true;
    /**
     * currentIndex is the grid position of the step being run, advanced by message 17 and
     * recomputed from remaining seconds by updateProgress and message 64; totalMinutes is the sum
     * of step durations, computed once in resetProgress while it is still 0 and reused afterwards.
     */
    private int currentDuration = 0, currentIndex = 0, totalMinutes = 0;
    private long startTime = System.currentTimeMillis();
    private UsbTreatService usbService;
    private CustomizeVo currentVo;
    /**
     * Filled by initCustomizeList only when the intent carries a non-empty scene name; the
     * adapter, resetProgress, sendPacket and the click handlers read its size directly, so the
     * screen depends on that name being passed.
     */
    public List<CustomizeVo> customizeList = null;
    private SceneAdapter adapter;
    /**
     * Shared counter for fault messages 50 and 51, so faults of both kinds add up toward the same
     * threshold; it is cleared when either threshold is passed and on every start click that gets
     * past the permission check.
     */
    private int retryCount = 0;

    /**
     * Code to manage Service lifecycle.
     */
    protected final ServiceConnection usbConnection = new ServiceConnection() {

        // Runs once the service is bound: starts the device scan, gives the service this screen's
        // handler, and rebuilds the time total and arcs, which requires customizeList to be loaded
        // already, as initViews ensures by binding last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            usbService = ((UsbTreatService.LocalBinder) service).getService();
            if (usbService != null) {
                usbService.scanForDevice();
                usbService.setHandler(handler);
                resetProgress();
                // A recovered session comes back already running: mode 2, the pause label, the
                // level saved in the intent, and a loading spinner that message 64 hides again.
                boolean isRecover = getIntent().getBooleanExtra("is_recover", false);
                if (isRecover) {
                    loadProgress.setVisibility(View.VISIBLE);
                    usbService.setMode(2);
                    startButton.setText(getString(R.string.pause));
                    currentLevel = getIntent().getIntExtra("currentLevelValue", 1);
                    updateArc(ProgressMode.LEVEL);
                    // Message 57 (after 1100 ms) highlights the current step from remaining
                    // seconds, then message 64 (after 1300 ms) marks the earlier steps green, sets
                    // currentVo and hides the spinner.
                    handler.sendEmptyMessageDelayed(57, 1100);
                    handler.sendEmptyMessageDelayed(64, 1300);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the reference; later calls on usbService from clicks or messages then
            // have no service to use.
            usbService = null;
        }
    };
    /**
     * Dispatches Message codes, some posted by this screen and others by whatever holds the
     * handler passed to usbService.setHandler; every case runs on the main thread and touches the
     * views directly.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 111:
                    // Code 111 shows msg.obj as a toast; a null obj turns into the text "null"
                    // through string concatenation.
                    ToastUtil.showToast(MyApplication.instance, msg.obj + "");
                    break;
                case 57:
                    updateProgress();
                    break;
                // Code 17 highlights the step at currentIndex, turns the previous one green, then
                // advances currentIndex; nothing happens once currentIndex reaches the list size.
                case 17:
                    if (customizeList != null && currentIndex < customizeList.size()) {
                        setItemState(currentIndex, true);
                        if (currentIndex != 0) {
                            setItemState(currentIndex - 1, false);
                        }
                        currentIndex++;
                        // Rows hold 4 items, matching the GridLayoutManager span. Example: on a
                        // 1920-pixel screen listHeight is 174; after highlighting index 5,
                        // currentIndex is 6, lineIndex is 1, and the list scrolls to 174 + 72 =
                        // 246. Scrolling only happens for lists longer than 12 items.
                        int lineIndex = (currentIndex - 1) / 4;
                        int listHeight = MyApplication.instance.screenHeight / 11;
                        if (lineIndex != 0 && customizeList.size() > 12) {
                            if (lineIndex == 1) {
                                listScroll.scrollTo(0, listHeight * lineIndex + (int) (listHeight / 2.4));
                            } else if (lineIndex == 2) {
                                listScroll.scrollTo(0, listHeight * lineIndex + (int) (listHeight / 1.5));
                            } else {
                                listScroll.scrollTo(0, listHeight * lineIndex + (int) (listHeight / 1.3));
                            }
                        }
                    }
                    break;
                // Code 54 ends the run: stops the device with command (0, 0), returns the last
                // step to green, rebuilds the time total, shows the completed hint and drops to
                // mode 1 with the level back at 1.
                case 54:
                    ActivityHelper.reset(TreatSceneActivity.this);
                    if (usbService != null) {
                        usbService.sendCommand(0, 0);
                    }
                    if (customizeList != null) {
                        setItemState(customizeList.size() - 1, false);
                    }
                    resetProgress();
                    usbService.setMode(1);
                    startButton.setText(getString(R.string.start));
                    completedHint.setVisibility(View.VISIBLE);
                    usbService.setMode(1);
                    currentLevel = 1;
                    updateArc(ProgressMode.LEVEL);
                    break;
                // Code 51 pauses only on its third consecutive count; the first two are ignored by
                // returning early.
                case 51:
                    retryCount++;
                    if (retryCount > 2) {
                        pauseTreat();
                        retryCount = 0;
                        break;
                    } else {
                        return;
                    }
                // Code 50 pauses and asks the user to check the gel pad contact once the shared
                // count passes 2 while running in mode 2; the dialog is created once and reused.
                case 50:
                    retryCount++;
                    if (retryCount > 2 && usbService.getMode() == 2) {
                        pauseTreat();
                        if (treatDialog == null) {
                            treatDialog = new AddCustomizeTreatDialog(TreatSceneActivity.this);
                        }
                        treatDialog.setContent(getString(R.string.connection_between_gel_pad_and_skin));
                        treatDialog.show();
                        retryCount = 0;
                        break;
                    } else {
                        return;
                    }
                // Code 52 passes the service's progress straight to the time arc, arg1 as the
                // value and arg2 as the maximum.
                case 52:
                    timeArc.setProgress(msg.arg1, msg.arg2);
                    break;
                // Code 53 resends the scene command, built from the intent's scenePosition
                // (default 1) and the current level, both resolved through TreatmentHelper.
                case 53:
                    int scenePosition = getIntent().getIntExtra("scenePosition", 1);
                    usbService.sendCommand(TreatmentHelper.resolveServiceCode(usbService, scenePosition), TreatmentHelper.getStepValue(
                            currentLevel, false));
                    break;
                // Code 56 pauses and shows a non-cancelable dialog; confirming saves a non-recover
                // record and closes the screen.
                case 56:
                    pauseTreat();
                    MessageDialog pulledOutDialog = new MessageDialog(TreatSceneActivity.this,
                            new MessageDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    saveRecord(false);
                                    finish();
                                }
                            }, getString(R.string.toast_usb_device_pulled_out));
                    pulledOutDialog.setCanceledOnTouchOutside(false);
                    pulledOutDialog.show();
                    break;
                // Code 64 finishes a recovery: it finds the step matching the remaining seconds,
                // makes it currentVo so sendLevel works again, and paints every earlier attached
                // item green.
                case 64:
                    if (customizeList != null) {
                        currentIndex = findIndexForElapsed(usbService.getRemainingSeconds());
                        currentVo = customizeList.get(currentIndex);
                        for (int i = 0; i < currentIndex; i++) {
                            View itemView = recyclerView.getChildAt(i);
                            if (recyclerView.getChildViewHolder(itemView) != null) {
                                SceneAdapter.ViewHolder itemViewHolder = (SceneAdapter.ViewHolder) recyclerView.getChildViewHolder(itemView);
                                CustomizeVo vo = customizeList.get(i);
                                if ("knead".equals(vo.press_type)) {
                                    itemViewHolder.gifView.setImageResource(R.drawable.scene_knead_green);
                                } else if ("massage".equals(vo.press_type)) {
                                    itemViewHolder.gifView.setImageResource(R.drawable.scene_massage_green);
                                } else if ("press".equals(vo.press_type)) {
                                    itemViewHolder.gifView.setImageResource(R.drawable.scene_press_green);
                                } else if ("thump".equals(vo.press_type)) {
                                    itemViewHolder.gifView.setImageResource(R.drawable.scene_thump_green);
                                }
                            }
                        }
                    }
                    loadProgress.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Colors one grid item: the plain icon when selected, the green one when not. It silently does
     * nothing when no child view exists at that index, and leaves unknown press types untouched.
     */
    private void setItemState(int index, boolean selected) {

        // The index is used as a child index of the RecyclerView, so the item must currently be
        // attached for the call to have any effect.
        View itemView = recyclerView.getChildAt(index);
        if (itemView == null) {
            return;
        }
        if (recyclerView.getChildViewHolder(itemView) == null) {
            return;
        }
        SceneAdapter.ViewHolder itemViewHolder = (SceneAdapter.ViewHolder) recyclerView.getChildViewHolder(itemView);
        CustomizeVo vo = customizeList.get(index);
        if ("knead".equals(vo.press_type)) {
            if (selected) {
                itemViewHolder.gifView.setImageResource(R.drawable.scene_knead);
            } else {
                itemViewHolder.gifView.setImageResource(R.drawable.scene_knead_green);
            }
        } else if ("massage".equals(vo.press_type)) {
            if (selected) {
                itemViewHolder.gifView.setImageResource(R.drawable.scene_massage);
            } else {
                itemViewHolder.gifView.setImageResource(R.drawable.scene_massage_green);
            }
        } else if ("press".equals(vo.press_type)) {
            if (selected) {
                itemViewHolder.gifView.setImageResource(R.drawable.scene_press);
            } else {
                itemViewHolder.gifView.setImageResource(R.drawable.scene_press_green);
            }
        } else if ("thump".equals(vo.press_type)) {
            if (selected) {
                itemViewHolder.gifView.setImageResource(R.drawable.scene_thump);
            } else {
                itemViewHolder.gifView.setImageResource(R.drawable.scene_thump_green);
            }
        }
    }

    /**
     * Builds the 32-byte scene packet for the given step value and sends it to the device.
     *
     * @param stepValue value written to byte 1 and added into the checksum
     */
    private void sendPacket(long stepValue) {

        // The checksum starts from a fixed base plus the step value, then collects every step byte
        // and both duration bytes before being written into the last byte.
        long checksum = 217L + stepValue;
        byte[] packet = new byte[]{
                (byte) 0x7F,
                (byte) stepValue,
                (byte) 0x00,
                (byte) 0x11,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x5A,
                (byte) 0x00
        };

        // Each step fills byte 4 + i with its type digit as the high nibble and half its duration
        // as the low nibble; duration also collects the normalized step durations for bytes 2 and
        // 3.
        int duration = 0;
        for (int i = 0; i < customizeList.size(); i++) {
            CustomizeVo vo = customizeList.get(i);
            duration += TreatmentHelper.normalizeLevel(vo.duration);
            String hexStringDuration;
            if ("knead".equals(vo.press_type)) {
                // 1
                hexStringDuration = Integer.toHexString(1) + Integer.toHexString(vo.duration / 2);
                // Example: a knead step with duration 10 gives "1" + "5" = "15", parsed as hex to
                // 0x15 (21); a thump step with duration 8 gives "34", i.e. 0x34.
                packet[3 + i + 1] = (byte) Integer.parseInt(hexStringDuration, 16);
                // The byte is read back as a signed Java byte, so values from 0x80 upward add a
                // negative amount to the checksum.
                checksum = checksum + packet[3 + i + 1];
            } else if ("massage".equals(vo.press_type)) {
                // 4
                hexStringDuration = Integer.toHexString(4) + Integer.toHexString(vo.duration / 2);
                packet[3 + i + 1] = (byte) Integer.parseInt(hexStringDuration, 16);
                checksum = checksum + packet[3 + i + 1];
            } else if ("press".equals(vo.press_type)) {
                //2
                hexStringDuration = Integer.toHexString(2) + Integer.toHexString(vo.duration / 2);
                packet[3 + i + 1] = (byte) Integer.parseInt(hexStringDuration, 16);
                checksum = checksum + packet[3 + i + 1];
            } else if ("thump".equals(vo.press_type)) {
                //3
                hexStringDuration = Integer.toHexString(3) + Integer.toHexString(vo.duration / 2);
                packet[3 + i + 1] = (byte) Integer.parseInt(hexStringDuration, 16);
                checksum = checksum + packet[3 + i + 1];
            }
        }
        // Minutes become seconds split into two bytes, high then low. Example: a normalized total
        // of 20 gives 1200 seconds, durationHigh 4 and durationLow 176, since 4 × 256 + 176 =
        // 1200.
        duration = duration * 60;
        int durationHigh = duration / 256;
        int durationLow = duration % 256;
        packet[2] = (byte) durationHigh;
        packet[3] = (byte) durationLow;
        // checksum byte
        packet[32 - 1] = (byte) Integer.parseInt(MissileLauncherActivity.complementHex(
                Long.toHexString(checksum + durationHigh + durationLow - 1L).toUpperCase().replace("0X", "")), 16);
        // Byte 31 holds the checksum plus both duration bytes minus 1, as hex run through
        // MissileLauncherActivity.complementHex; the finished 32-byte array then goes to the
        // service for encoding and sending.
        usbService.sendEncoded(packet);
    }

    /**
     * Chooses which arc updateArc redraws.
     */
    public enum ProgressMode {
        TIME, LEVEL
    }

    /**
     * TIME draws the service's total minutes as seconds against 2340, so 20 minutes shows 1200 of
     * 2340; LEVEL draws currentLevel against 33. TIME needs usbService to be bound.
     */
    private void updateArc(ProgressMode mode) {
        switch (mode) {
            case TIME:
                timeArc.setProgress(usbService.getMinutes() * 60, 2340);
                break;
            case LEVEL:
                levelArc.setProgress(currentLevel, 33);
                break;
        }
    }

    /**
     * Stores a record with fixed id 1 and modeSelect 6, the current level, the service mode as
     * butType and the scene name; it writes nothing while the service is unbound. Callers pass
     * true while a run is active or its level changes, false on stop, pause and exit.
     */
    private void saveRecord(boolean isRecover) {
        if (usbService != null) {
            McuDataVo vo = new McuDataVo();
            vo.id = 1;
            vo.modeSelect = 6;
            vo.currentLevel = currentLevel;
            vo.butType = usbService.getMode();
            vo.isRecover = isRecover;
            vo.sceneName = getIntent().getStringExtra("sceneName");
            McuDataDao.getInstance().save(vo);
        }
    }

    /**
     * Returns the first step whose end lies past the elapsed time, or 0 when none matches.
     * Example: steps of 5, 10 and 5 minutes (totalMinutes 20, 1200 s) with 800 s remaining: step 0
     * ends at 300 s, leaving 900, not below 800; step 1 ends at 900 s, leaving 300 < 800, so index
     * 1.
     */
    private int findIndexForElapsed(int remainingSeconds) {
        int retIndex = 0, duration = 0;
        for (int i = 0; i < customizeList.size(); i++) {
            duration += customizeList.get(i).duration * 60;
            // totalMinutes must already be set by resetProgress; with 0 the left side is never
            // positive and the loop always returns 0.
            if (totalMinutes * 60 - duration < remainingSeconds) {
                retIndex = i;
                break;
            }
        }
        return retIndex;
    }

    /**
     * Looks up and sizes every view, hooks this screen up as click listener and colors the bars
     * and texts by the user's gender; it must run before initCustomizeList, which writes to
     * userName and recyclerView.
     */
    private void setupViews() {
        titleBar = TitleBar.getTitleBar(this);
        listScroll = (ScrollView) findViewById(R.id.scroll_list);
        topBarLayout = (RelativeLayout) findViewById(R.id.rl_top_bar);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_treat_scene);
        stopButton = (Button) findViewById(R.id.but_stop);
        startButton = (Button) findViewById(R.id.but_start);
        timePlus = (ImageView) findViewById(R.id.but_time_plus);
        timeMinus = (LongClickButton) findViewById(R.id.img_time_minus);
        levelPlus = (ImageView) findViewById(R.id.but_level_plus);
        levelMinus = (LongClickButton) findViewById(R.id.img_level_minus);
        timeArc = (ArcAnimationTimeView) findViewById(R.id.view_arc_time);
        levelArc = (ArcAnimationLevelView) findViewById(R.id.view_arc_level);
        totalHint = (TextView) findViewById(R.id.text_hint_total_time);
        completedHint = (TextView) findViewById(R.id.text_hint_completed);
        timeText = (TextView) findViewById(R.id.text_time);
        levelText = (TextView) findViewById(R.id.text_level);
        loadProgress = (ProgressBar) findViewById(R.id.load_data_progressbar);

        timePlus.setOnClickListener(this);
        timeMinus.setOnClickListener(this);
        levelPlus.setOnClickListener(this);
        levelMinus.setOnClickListener(this);
        // Holding the level minus button keeps lowering the level, one step per repeat at the 50
        // interval.
        levelMinus.setRepeatListener(new LongClickButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                decreaseLevel();
            }
        }, 50);
        stopButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        userHead = (ImageView) findViewById(R.id.user_head_portrait);
        userName = (TextView) findViewById(R.id.user_name);

        // Both arcs share one square size: width / 3.5 by default, with a larger share on 1440,
        // 1080 and 540-pixel widths, e.g. 1080 / 3.3 = 327 pixels.
        int diameter = (int) (MyApplication.instance.screenWidth / 3.5);
        if (MyApplication.instance.screenWidth == 1440) {
            diameter = (int) (MyApplication.instance.screenWidth / 3.2);
        } else if (MyApplication.instance.screenWidth == 1080) {
            diameter = (int) (MyApplication.instance.screenWidth / 3.3);
        } else if (MyApplication.instance.screenWidth == 540) {
            diameter = (int) (MyApplication.instance.screenWidth / 3.4);
        }
        RelativeLayout.LayoutParams rlTimeParam = new RelativeLayout.LayoutParams(diameter, diameter);
        rlTimeParam.addRule(RelativeLayout.LEFT_OF, R.id.div_arc);
        rlTimeParam.addRule(RelativeLayout.CENTER_VERTICAL);
        // The two arcs sit on either side of div_arc with a gap of width / 38 each, e.g. 28 pixels
        // on a 1080-pixel screen.
        rlTimeParam.setMargins(0, 0, MyApplication.instance.screenWidth / 38, 0);
        timeArc.setLayoutParams(rlTimeParam);
        RelativeLayout.LayoutParams rlLevelParam = new RelativeLayout.LayoutParams(diameter, diameter);
        rlLevelParam.addRule(RelativeLayout.RIGHT_OF, R.id.div_arc);
        rlLevelParam.addRule(RelativeLayout.CENTER_VERTICAL);
        rlLevelParam.setMargins(MyApplication.instance.screenWidth / 38, 0, 0, 0);
        levelArc.setLayoutParams(rlLevelParam);

        titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        titleBar.setLeftButtonVisible(View.VISIBLE);
        // gender 2 uses the female color scheme
        if (MyApplication.instance.currentUser.gender == 2) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
            topBarLayout.setBackgroundColor(getResources().getColor(R.color.bur_title));
            timeText.setTextColor(getResources().getColor(R.color.treat_font));
            levelText.setTextColor(getResources().getColor(R.color.treat_font));
            startButton.setTextColor(getResources().getColor(R.color.treat_font));
            stopButton.setTextColor(getResources().getColor(R.color.treat_font));
            totalHint.setTextColor(getResources().getColor(R.color.treat_font));
            completedHint.setTextColor(getResources().getColor(R.color.treat_font));
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
            topBarLayout.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
            timeText.setTextColor(getResources().getColor(R.color.et_focus));
            levelText.setTextColor(getResources().getColor(R.color.et_focus));
            startButton.setTextColor(getResources().getColor(R.color.et_focus));
            stopButton.setTextColor(getResources().getColor(R.color.et_focus));
            totalHint.setTextColor(getResources().getColor(R.color.et_focus));
            completedHint.setTextColor(getResources().getColor(R.color.et_focus));
        }
        titleBar.setRightButtonVisible(View.INVISIBLE);
        titleBar.setRightLeftButtonVisible(View.INVISIBLE);
        // Only the left back button does anything; it goes through the same exit check as the
        // system back key.
        titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onMenuLeftClick() {
                confirmExit();
            }

            @Override
            public void onRightLeftClick() {
            }

            @Override
            public void onRightClick() {

            }
        });

    }

    /**
     * Lowers the level by one down to a floor of 1, redraws the arc and saves a recover record;
     * the device only gets the new level while running in mode 2.
     */
    private void decreaseLevel() {
        if (currentLevel <= 1) {
            showShortToast(getString(R.string.toast_already_min_level));
            return;
        }
        currentLevel--;
        updateArc(ProgressMode.LEVEL);
        saveRecord(true);
        if (usbService.getMode() == 2) {
            sendLevel();
        }
    }

    /**
     * Loads this user's steps for the scene name, then attaches them to a four-column grid; the
     * scroll arithmetic in the handler and updateProgress assumes that span of 4.
     */
    private void initCustomizeList() {
        String sceneName = getIntent().getStringExtra("sceneName");
        if (!TextUtils.isEmpty(sceneName)) {
            userName.setText(sceneName);
            customizeList = CustomizeVoDao.getInstance().listByUserAndName(MyApplication.instance.currentUser.userName, sceneName);
            userName.setText(sceneName);
        }
        userName.setTextColor(getResources().getColor(R.color.mode_scene));
        userHead.setImageResource(R.drawable.main_scene);

        adapter = new SceneAdapter(this, customizeList);
        recyclerView.setAdapter(adapter);
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(manager);
        // Lists over 12 items get a minimum height: the full screen height from 21 items up,
        // otherwise height / 1.5 (1280 pixels on a 1920-pixel screen).
        if (customizeList.size() > 12) {
            int minimumHeight = MyApplication.instance.screenHeight;
            if (customizeList.size() < 21) {
                minimumHeight = (int) (MyApplication.instance.screenHeight / 1.5);
            }
            recyclerView.setMinimumHeight(minimumHeight);
            // Keeps up to 31 item views cached, so more of the long list keeps its views for the
            // icon updates that go through setItemState and the click handlers.
            recyclerView.setItemViewCacheSize(31);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
        }
    }

    /**
     * Puts the run back to its start: the service gets the total minutes, remaining seconds become
     * minutes × 60, both arcs redraw and the highlight returns to the first step. Requires
     * usbService to be bound.
     */
    private void resetProgress() {
        // The total is summed only while totalMinutes is 0, by adding each step's duration onto
        // the service's minute count; later resets reuse the cached total. Example: steps of 5, 10
        // and 5 give 20.
        if (totalMinutes == 0) {
            usbService.setMinutes(0);
            for (int i = 0; i < customizeList.size(); i++) {
                CustomizeVo vo = customizeList.get(i);
                usbService.setMinutes(usbService.getMinutes() + vo.duration);
            }
            totalMinutes = usbService.getMinutes();
        }

        usbService.setMinutes(totalMinutes);
        String totalTimeString = getResources().getString(R.string.total_time);
        totalHint.setText(String.format(totalTimeString, totalMinutes) + getString(R.string.s));
        completedHint.setVisibility(View.GONE);
        usbService.setRemainingSeconds(usbService.getMinutes() * 60);
        updateArc(ProgressMode.TIME);
        updateArc(ProgressMode.LEVEL);
        currentIndex = 0;
    }

    /**
     * Sends the normalized current level as the packet's step value, and only after a run has set
     * currentVo (a start click or message 64); before that, level changes go to the arc and record
     * alone.
     */
    private void sendLevel() {
        if (currentVo != null) {
            sendPacket(TreatmentHelper.normalizeLevel(currentLevel));
        }
    }

    /**
     * While running (mode 2) the user must confirm in a dialog; only the "normal" result stops the
     * device, saves, drops pending handler messages so no delayed message reaches a closing
     * screen, and finishes. Any other result just closes the dialog. In other modes the screen
     * stops the device and finishes at once.
     */
    private void confirmExit() {
        if (usbService.getMode() == 2) {
            UserConfirmDialog modeDialog = new UserConfirmDialog(TreatSceneActivity.this, getString(R.string.dialog_stop_and_exit),
                    new UserConfirmDialog.ResultListener() {
                        @Override
                        public void onResult(Dialog dialog, String result) {
                            if ("retest".equals(result)) {

                            } else if ("normal".equals(result)) {
                                usbService.sendCommand(0, 0);
                                saveRecord(false);
                                handler.removeCallbacksAndMessages(null);
                                finish();
                            } else if ("abnormal".equals(result)) {

                            }
                            dialog.dismiss();
                        }
                    });
            modeDialog.show();
        } else {
            usbService.sendCommand(0, 0);
            saveRecord(false);
            finish();
        }
    }

    /**
     * Re-derives the current step from remaining seconds and highlights it, turning the previous
     * step green. Scrolling here uses currentIndex / 4 with offsets of 1/2.7, 1/1.8 and 1/1.5 of a
     * row, unlike message 17, which uses (currentIndex - 1) / 4.
     */
    private void updateProgress() {
        if (customizeList != null) {
            currentIndex = findIndexForElapsed(usbService.getRemainingSeconds());
            if (currentIndex < customizeList.size()) {
                setItemState(currentIndex, true);
                if (currentIndex != 0) {
                    setItemState(currentIndex - 1, false);
                    int lineIndex = currentIndex / 4;
                    int listHeight = MyApplication.instance.screenHeight / 11;
                    if (lineIndex != 0 && customizeList.size() > 12) {
                        if (lineIndex == 1) {
                            listScroll.scrollTo(0, listHeight * lineIndex + (int) (listHeight / 2.7));
                        } else if (lineIndex == 2) {
                            listScroll.scrollTo(0, listHeight * lineIndex + (int) (listHeight / 1.8));
                        } else {
                            listScroll.scrollTo(0, listHeight * lineIndex + (int) (listHeight / 1.5));
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the service to paused (mode 3, not ready) and relabels the start button as resume;
     * unlike the pause click, it sends no value to the device and saves no record.
     */
    private void pauseTreat() {
        usbService.setReady(false);
        usbService.setMode(3);
        if (startButton != null) {
            startButton.setText(getString(R.string.resume));
        }
    }

    /**
     * Binds each step to a white icon chosen by press_type; setItemState and the click handlers
     * later swap the same view's image to plain or green.
     */
    public class SceneAdapter extends RecyclerView.Adapter {

        LayoutInflater inflater;
        List<CustomizeVo> items;

        public SceneAdapter(Context context, List<CustomizeVo> list) {
            inflater = LayoutInflater.from(context);
            this.items = list;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Inflates one grid cell; onCreateViewHolder forwards here.
         */
        public ViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.recycler_scene_treat, parent, false);
            ViewHolder viewHoleer = new ViewHolder(itemView);
            return viewHoleer;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ViewHolder) holder, position);
        }

        public void bindHolder(ViewHolder holder, int position) {
            holder.bindPosition(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            GifImageView gifView;

            public ViewHolder(View itemView) {
                super(itemView);
                gifView = (GifImageView) itemView.findViewById(R.id.gif_scene_mode_type);
            }

            /**
             * A null step or an unknown press type keeps whatever image the view had before.
             */
            public void bindPosition(int position) {
                CustomizeVo vo = items.get(position);
                if (vo != null) {
                    if ("knead".equals(vo.press_type)) {
                        gifView.setImageResource(R.drawable.scene_knead_white);
                    } else if ("massage".equals(vo.press_type)) {
                        gifView.setImageResource(R.drawable.scene_massage_white);
                    } else if ("press".equals(vo.press_type)) {
                        gifView.setImageResource(R.drawable.scene_press_white);
                    } else if ("thump".equals(vo.press_type)) {
                        gifView.setImageResource(R.drawable.scene_thump_white);
                    }
                }
            }
        }
    }

    /**
     * Order matters: views first, then the list that needs userName and recyclerView, then the
     * service binding whose callback needs the list.
     */
    @Override
    protected void initViews() {
        getSupportActionBar().hide();
        PrefsUtils.loadUserCredentials();
        setupViews();
        initCustomizeList();
        bindTreatService();
    }

    /**
     * Connects the screen to the device that runs the scene: here UsbTreatService.
     */
    protected void bindTreatService() {
        // BIND_AUTO_CREATE creates the service if needed; results arrive later in
        // usbConnection.onServiceConnected.
        bindService(new Intent(this, UsbTreatService.class), usbConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_treat_scene;
    }

    /**
     * isMale stays true unless a current user exists with gender 2.
     */
    @Override
    protected void initData() {
        if (MyApplication.instance.currentUser != null && MyApplication.instance.currentUser.gender == 2) {
            isMale = false;
        }
    }

    /**
     * Back goes through the same confirmation as the title bar back button, so a running device is
     * never left without asking.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onClick(View view) {
        // service modes: 1 idle, 2 running, 3 paused
        switch (view.getId()) {
            case R.id.but_level_plus:
                // The upper bound of 25 applies in every mode; below it the level only rises while
                // running, and the new value is sent and saved right away.
                if (currentLevel >= 25) {
                    showShortToast(getString(R.string.toast_already_max_level));
                    return;
                }
                if (usbService.getMode() == 2) {
                    currentLevel++;
                    updateArc(ProgressMode.LEVEL);
                    sendLevel();
                    saveRecord(true);
                } else {
                    showShortToast(getString(R.string.canot_increase_before_start));
                }
                break;
            case R.id.img_level_minus:
                decreaseLevel();
                break;
            case R.id.but_start:
                // Starting needs at least 2 s left. When the device is not attached,
                // AppConstants.debug still lets the flow go on, after a warning toast.
                if (usbService.getRemainingSeconds() >= 2) {
                    // Starting needs a granted USB permission as well; ensurePermission returning
                    // false leaves everything unchanged.
                    boolean attached = usbService.isDeviceAttached();
                    if (!attached) {
                        showLongToast(getString(R.string.please_check_the_connection_of_device));
                    }
                    if (attached || AppConstants.debug) {
                        if (usbService.ensurePermission()) {
                            retryCount = 0;
                            usbService.setEnabled(true);
                            // From idle (mode 1) a fresh run starts: every attached icon goes back
                            // to white and remaining seconds are reset to the full total.
                            if (usbService.getMode() == 1) {
                                completedHint.setVisibility(View.GONE);
                                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                                    View itemView = recyclerView.getChildAt(i);
                                    if (itemView != null) {
                                        if (recyclerView.getChildViewHolder(itemView) != null) {
                                            SceneAdapter.ViewHolder itemViewHolder = (SceneAdapter.ViewHolder) recyclerView.getChildViewHolder(itemView);
                                            CustomizeVo vo = customizeList.get(i);
                                            if ("knead".equals(vo.press_type)) {
                                                itemViewHolder.gifView.setImageResource(R.drawable.scene_knead_white);
                                            } else if ("massage".equals(vo.press_type)) {
                                                itemViewHolder.gifView.setImageResource(R.drawable.scene_massage_white);
                                            } else if ("press".equals(vo.press_type)) {
                                                itemViewHolder.gifView.setImageResource(R.drawable.scene_press_white);
                                            } else if ("thump".equals(vo.press_type)) {
                                                itemViewHolder.gifView.setImageResource(R.drawable.scene_thump_white);
                                            }
                                        }
                                    }
                                }
                                usbService.setRemainingSeconds(usbService.getMinutes() * 60);
                                usbService.setReady(true);
                                usbService.setMode(2);
                                startButton.setText(getString(R.string.pause));
                                // The first step becomes currentVo, which lets sendLevel send a
                                // packet; message 17 then highlights step 0 and moves currentIndex
                                // to 1.
                                currentVo = customizeList.get(0);
                                currentDuration = currentVo.duration;
                                handler.sendEmptyMessage(17);
                                sendLevel();
                                saveRecord(true);
                            } else {
                                // From running the click pauses and sends value 3; from paused it
                                // resumes and sends value 4, with the record flag following the
                                // new state.
                                if (usbService.getMode() == 2) {
                                    usbService.setReady(false);
                                    usbService.setMode(3);
                                    startButton.setText(getString(R.string.resume));
                                    usbService.sendValue(3);
                                    saveRecord(false);
                                } else {
                                    usbService.setReady(true);
                                    usbService.setMode(2);
                                    startButton.setText(getString(R.string.pause));
                                    usbService.sendValue(4);
                                    saveRecord(true);
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.but_stop:
                // Stopping needs an attached device; it sends command (0, 0), disables the
                // service, resets progress and level, and turns each step's icon white.
                if (usbService.isDeviceAttached()) {
                    saveRecord(false);
                    usbService.setMode(1);
                    startButton.setText(getString(R.string.start));
                    currentLevel = 1;
                    usbService.sendCommand(0, 0);
                    usbService.setEnabled(false);
                    currentLevel = 1;
                    // resetProgress also redraws both arcs, so the level arc shows 1 again.
                    resetProgress();
                    for (int i = 0; i < customizeList.size(); i++) {
                        View itemView = recyclerView.getChildAt(i);
                        if (recyclerView.getChildViewHolder(itemView) != null) {
                            SceneAdapter.ViewHolder itemViewHolder = (SceneAdapter.ViewHolder) recyclerView.getChildViewHolder(itemView);
                            CustomizeVo vo = customizeList.get(i);
                            if ("knead".equals(vo.press_type)) {
                                itemViewHolder.gifView.setImageResource(R.drawable.scene_knead_white);
                            } else if ("massage".equals(vo.press_type)) {
                                itemViewHolder.gifView.setImageResource(R.drawable.scene_massage_white);
                            } else if ("press".equals(vo.press_type)) {
                                itemViewHolder.gifView.setImageResource(R.drawable.scene_press_white);
                            } else if ("thump".equals(vo.press_type)) {
                                itemViewHolder.gifView.setImageResource(R.drawable.scene_thump_white);
                            }
                        }
                    }
                    // Scrolls the step list back near the top after the icons are reset.
                    listScroll.scrollTo(0, 2);
                } else {
                    showLongToast(getString(R.string.please_check_the_connection_of_device));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // unbindService throws when the connection is not bound, so the call is wrapped to let
            // onDestroy always reach super.onDestroy.
            unbindService(usbConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
