/*
 * Lets the current user build a named scene as an ordered list of steps, each one a treatment type
 * plus a duration, and store it through CustomizeVoDao. The user picks one of four type labels,
 * sets a duration with the minus and plus buttons, and taps confirm to append a step to the
 * customizes list; the inner adapter displays that list and lets the user delete from it.
 * usedDuration holds the total of the listed steps, so confirm and plus keep the total at or below
 * 30, and removing a step gives its duration back. Save validates the name and the list, then
 * either inserts the rows as a new scene or, in edit mode (the isEdit extra), replaces the stored
 * rows and returns the name to the caller as a result.
 */
package com.normetia.hc.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.activity.base.BaseActivity;
import com.normetia.hc.model.CustomizeVo;
import com.normetia.hc.model.CustomizeVoDao;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.view.LongClickButton;
import com.normetia.hc.view.TitleBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SceneCustomizeActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView customizeList;
    private CustomizeAdapter adapter;
    /**
     * This is the same list object the adapter holds, so adapter.addItem and removeItem change
     * what save writes. In edit mode it is replaced by the stored rows before the adapter is
     * built.
     */
    public List<CustomizeVo> customizes = new ArrayList<>();
    private TextView sceneNameText, kneadText;
    private TextView massageText, pressText, thumpText, durationText;
    private EditText sceneNameEdit;
    private LongClickButton minusButton, plusButton;
    private Button confirmButton, saveButton;
    public TitleBar titleBar;
    private RelativeLayout topBarLayout;//顶部区域的布局
    private ImageView headPortrait;//用户头像
    private TextView userNameText;//用户昵称

    // 已用总时长
    private int usedDuration = 0;
    /**
     * This is the duration that confirm will add. It starts at 2 and moves in steps of 2 through
     * the minus and plus buttons, never below 2 there, but confirm can lower it to the remaining
     * room, even 0.
     */
    private int selectedDuration = 2;
    /**
     * Holds the key of the chosen type (knead, massage, press or thump). It stays empty until a
     * type label is tapped, and confirm refuses to add a step while it is empty.
     */
    private String pressType = "";
    /**
     * Set from the isEdit extra in initWidgets; it decides whether stored rows are loaded and how
     * save writes and finishes.
     */
    private boolean editMode = false;

    /**
     * 禁止特殊输入
     */
    public static void blockSpecialChars(EditText editText) {
        // The filter drops the whole inserted chunk when any character in it matches the set, so
        // pasting "ab#c" inserts nothing. Returning null keeps the input as typed.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find()) {
                    return "";
                }
                return null;
            }
        };
        // setFilters replaces any filters already on the field, such as a length limit set in the
        // layout.
        editText.setFilters(new InputFilter[]{filter});
    }

    /**
     * Sums the durations of the rows already stored under the scene name, so the 30 limit in
     * increaseDuration and confirm counts the steps loaded for editing. Outside edit mode
     * usedDuration stays 0. It must run after initWidgets has set editMode.
     */
    private void loadExistingDuration() {
        if (editMode) {
            String sceneName = getIntent().getStringExtra("sceneName");
            List<CustomizeVo> customizeVos = CustomizeVoDao.getInstance().listByUserAndName(MyApplication.instance.currentUser.userName, sceneName);
            if (customizeVos != null) {
                for (int i = 0;i < customizeVos.size();i++) {
                    CustomizeVo customizeVo = customizeVos.get(i);
                    usedDuration += customizeVo.duration;
                }
            }
        }
    }

    private void initWidgets() {
        // Read first because the loading block further down depends on it.
        editMode = getIntent().getBooleanExtra("isEdit", false);
        titleBar = TitleBar.getTitleBar(this);
        topBarLayout = (RelativeLayout) findViewById(R.id.rl_top_bar);
        customizeList = (RecyclerView) findViewById(R.id.recyclerView);
        sceneNameEdit = (EditText) findViewById(R.id.edit_scene_name);
        sceneNameText = (TextView) findViewById(R.id.txt_scene_name);
        kneadText = (TextView) findViewById(R.id.text_treat_type_kneed);
        massageText = (TextView) findViewById(R.id.text_treat_type_massage);
        pressText = (TextView) findViewById(R.id.text_treat_type_press);
        thumpText = (TextView) findViewById(R.id.text_treat_type_thump);
        durationText = (TextView) findViewById(R.id.text_scene_customize_time);

        userNameText = (TextView) findViewById(R.id.user_name);
        userNameText.setTextColor(getResources().getColor(R.color.mode_scene));
        headPortrait = (ImageView) findViewById(R.id.user_head_portrait);
        headPortrait.setImageResource(R.drawable.main_scene);
        userNameText.setText(getString(R.string.customize));
        blockSpecialChars(sceneNameEdit);

        minusButton = (LongClickButton) findViewById(R.id.img_scene_time_minus);
        plusButton = (LongClickButton) findViewById(R.id.img_scene_time_plus);
        confirmButton = (Button) findViewById(R.id.but_scene_confirm);
        saveButton = (Button) findViewById(R.id.but_scene_save);
        // Shows the starting value as two digits, so 2 becomes "02".
        durationText.setText(String.format("%02d", selectedDuration));
        kneadText.setOnClickListener(this);
        massageText.setOnClickListener(this);
        pressText.setOnClickListener(this);
        thumpText.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        bindTimeButtons();

        // A gender value of 2 picks the bur_title colour for both bars; any other value picks
        // bur_title_man.
        if (MyApplication.instance.currentUser.gender == 2) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
            topBarLayout.setBackgroundColor(getResources().getColor(R.color.bur_title));
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
            topBarLayout.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
        }
        updateTypeTextColors();

        if (editMode) {
            String sceneName = getIntent().getStringExtra("sceneName");
            if (!TextUtils.isEmpty(sceneName)) {
                sceneNameEdit.setText(sceneName);
                sceneNameEdit.setSelection(sceneName.length());
                // Replaces the empty list with the stored steps. This must happen before
                // setupRecyclerView, which hands this same list object to the adapter.
                customizes = CustomizeVoDao.getInstance().listByUserAndName(MyApplication.instance.currentUser.userName, sceneName);
            }
        }

        titleBar.setTitle("");
        titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        titleBar.setLeftButtonVisible(View.VISIBLE);
        titleBar.setRightButtonVisible(View.INVISIBLE);
        titleBar.setRightLeftButtonVisible(View.INVISIBLE);
        // Only the left button does anything: it closes the screen without saving.
        titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onMenuLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {

            }

            @Override
            public void onRightLeftClick() {
            }
        });
    }

    /**
     * Holding a button repeats the same decrease and increase methods that a single tap calls, so
     * the limits and toasts are identical for both.
     */
    private void bindTimeButtons() {
        minusButton.setRepeatListener(new LongClickButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                decreaseDuration();
            }
        }, 50L);
        plusButton.setRepeatListener(new LongClickButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                increaseDuration();
            }
        }, 50L);
    }

    /**
     * Lowers the value by 2 down to a floor of 2; at 2 or below it only shows the minimum toast.
     * Example: 4 becomes 2, and a further tap leaves 2.
     */
    private void decreaseDuration() {
        if (selectedDuration > 2) {
            selectedDuration = selectedDuration - 2;
            durationText.setText(String.format("%02d", selectedDuration));
        } else {
            showShortToast(getString(R.string.toast_already_min_time));
        }
    }

    /**
     * Raises the value by 2 only while both the value alone and the value plus usedDuration are
     * under 30. Example: with usedDuration 26 and the value 2, the sum 28 is under 30, so the
     * value becomes 4; the next tap sees 30 and shows the maximum toast.
     */
    private void increaseDuration() {
        if (selectedDuration < 30 && selectedDuration + usedDuration < 30) {
            selectedDuration = selectedDuration + 2;
            durationText.setText(String.format("%02d", selectedDuration));
        } else {
            showShortToast(getString(R.string.toast_already_max_time));
        }
    }

    /**
     * Returns all four type labels to the unselected background and palette text colour so onClick
     * can highlight just one. With a name entered, it also recolours the confirm button text by
     * gender.
     */
    private void resetPressTypes() {
        kneadText.setBackgroundResource(R.drawable.bg_corners);
        massageText.setBackgroundResource(R.drawable.bg_corners);
        pressText.setBackgroundResource(R.drawable.bg_corners);
        thumpText.setBackgroundResource(R.drawable.bg_corners);
        updateTypeTextColors();
        if (!TextUtils.isEmpty(sceneNameEdit.getText().toString()))
        {
            if (MyApplication.instance.currentUser.gender == 2) {
                confirmButton.setTextColor(getResources().getColor(R.color.bur_title));
            } else {
                confirmButton.setTextColor(getResources().getColor(R.color.font_man));
            }
            ToastUtil.showToast(this, thumpText.getText().toString());
        }
    }

    /**
     * Uses the same gender test as the bars: 2 gives bur_title text, and anything else gives
     * font_man.
     */
    private void updateTypeTextColors() {
        if (MyApplication.instance.currentUser.gender == 2) {
            kneadText.setTextColor(getResources().getColor(R.color.bur_title));
            massageText.setTextColor(getResources().getColor(R.color.bur_title));
            pressText.setTextColor(getResources().getColor(R.color.bur_title));
            thumpText.setTextColor(getResources().getColor(R.color.bur_title));
        } else {
            kneadText.setTextColor(getResources().getColor(R.color.font_man));
            massageText.setTextColor(getResources().getColor(R.color.font_man));
            pressText.setTextColor(getResources().getColor(R.color.font_man));
            thumpText.setTextColor(getResources().getColor(R.color.font_man));
        }
    }

    /**
     * The adapter keeps a reference to customizes rather than a copy, so changes made to the list
     * through the adapter are what the save branch reads.
     */
    private void setupRecyclerView() {
        adapter = new CustomizeAdapter(this, customizes);
        customizeList.setAdapter(adapter);
        customizeList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Order matters here: initWidgets sets editMode and may swap in stored rows before
     * setupRecyclerView wraps the list, and loadExistingDuration reads editMode afterwards.
     */
    @Override
    protected void initViews() {
        getSupportActionBar().hide();
        PrefsUtils.loadUserCredentials();
        initWidgets();
        setupRecyclerView();
        loadExistingDuration();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scene_customize;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each type case clears all four labels first, then marks the tapped one with the
            // highlighted background and white text and records its key for the next confirm.
            case R.id.text_treat_type_kneed:
                resetPressTypes();
                kneadText.setBackgroundResource(R.drawable.bg_corners_woman);
                kneadText.setTextColor(getResources().getColor(R.color.white));
                pressType = "knead";
                break;
            case R.id.text_treat_type_massage:
                resetPressTypes();
                massageText.setBackgroundResource(R.drawable.bg_corners_woman);
                massageText.setTextColor(getResources().getColor(R.color.white));
                pressType = "massage";
                break;
            case R.id.text_treat_type_press:
                resetPressTypes();
                pressText.setBackgroundResource(R.drawable.bg_corners_woman);
                pressText.setTextColor(getResources().getColor(R.color.white));
                pressType = "press";
                break;
            case R.id.text_treat_type_thump:
                resetPressTypes();
                thumpText.setBackgroundResource(R.drawable.bg_corners_woman);
                thumpText.setTextColor(getResources().getColor(R.color.white));
                pressType = "thump";
                break;
            case R.id.img_scene_time_minus:
                decreaseDuration();
                break;
            case R.id.img_scene_time_plus:
                increaseDuration();
                break;
            // Confirm checks the name, the type and the duration in that order; each failure shows
            // a toast and leaves the list unchanged.
            case R.id.but_scene_confirm:
                String name = sceneNameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showToast(this, getResources().getString(R.string.scene_name) + getResources().getString(R.string.toast_validate_email));
                    break;
                }
                if (TextUtils.isEmpty(pressType)) {
                    showShortToast(getString(R.string.select_scene_mode));
                    break;
                }
                if (selectedDuration < 2) {
                    showShortToast(getString(R.string.toast_already_max_time));
                    break;
                }
                // Rejects the step if it would push the total over 30; for example, usedDuration
                // 26 with a selection of 6 gives 32.
                if ((selectedDuration + usedDuration) > 30) {
                    showShortToast(getString(R.string.toast_already_max_time));
                    break;
                }

                // 更新已用总时长
                usedDuration += selectedDuration;

                // The row gets the current user, name, type, duration and time, and it is only
                // kept in memory until save.
                CustomizeVo customizeVo = new CustomizeVo();
                customizeVo.press_type = pressType;
                customizeVo.customize_name = name;
                customizeVo.userName = MyApplication.instance.currentUser.userName;
                customizeVo.duration = selectedDuration;
                customizeVo.date = new Date();
                // Appending at the end keeps the positions already bound to existing rows valid.
                adapter.addItem(customizes.size(), customizeVo);

                // 更新选中的时长
                if ((30 - usedDuration) < selectedDuration) {
                    // Shrinks the selection to the room left. Example: usedDuration 20 and a
                    // selection of 8 pass the check, usedDuration becomes 28 and the room is 2, so
                    // the selection drops to 2. If the room reaches 0, the selection becomes 0 and
                    // the next confirm is refused until a step is removed.
                    selectedDuration = 30 - usedDuration;
                    durationText.setText(String.format("%02d", selectedDuration));
                }
                break;
            // Save needs a name and at least one listed step; the rows written are the whole
            // customizes list under the text now in the name field.
            case R.id.but_scene_save:
                String sceneName = sceneNameEdit.getText().toString();
                boolean isSave = false, isUpdatName = false;
                if (TextUtils.isEmpty(sceneName)) {
                    ToastUtil.showToast(this, getResources().getString(R.string.scene_name) + getResources().getString(R.string.toast_validate_email));
                    break;
                }
                if (customizes.isEmpty()) {
                    ToastUtil.showToast(this, getString(R.string.select_mode_time));
                    break;
                }
                if (editMode) {
                    String modeName = getIntent().getStringExtra("sceneName");
                    // Without the original name, the method returns at once without saving or
                    // finishing.
                    if (TextUtils.isEmpty(modeName)) {
                        //出现错误
                        return;
                    }

                    // A changed name is reported back to the caller through "isUpdatName". If the
                    // new name already belongs to this user, that scene's rows go through the same
                    // delete step before the write.
                    if (!modeName.equals(sceneName)) {
                        isUpdatName = true;
                        if (CustomizeVoDao.getInstance().existsByUserAndName(MyApplication.instance.currentUser.userName, sceneName)) {
                            List<CustomizeVo> existingCustomizes = CustomizeVoDao.getInstance().listByUserAndName(MyApplication.instance.currentUser.userName, sceneName);
                            // The rows already stored under the target name are deleted first.
                            // Only if that succeeds is the current list inserted under
                            // sceneName, and a failure of the first step leaves isSave false.
                            if (CustomizeVoDao.getInstance().runInTransaction(existingCustomizes, CustomizeVoDao.DELETE, "")) {
                                isSave = CustomizeVoDao.getInstance().runInTransaction(customizes, CustomizeVoDao.INSERT, sceneName);
                            } else {
                                ToastUtil.showToast(this, getString(R.string.toast_fail));
                            }
                        } else {
                            // No stored scene has the new name, so the list is inserted directly.
                            isSave = CustomizeVoDao.getInstance().runInTransaction(customizes, CustomizeVoDao.INSERT, sceneName);
                        }
                    } else {
                        // With the name unchanged, the stored rows are deleted first and the
                        // edited list is inserted in their place, so steps the user removed are
                        // not kept.
                        List<CustomizeVo> existingCustomizes = CustomizeVoDao.getInstance().listByUserAndName(MyApplication.instance.currentUser.userName, modeName);
                        if (CustomizeVoDao.getInstance().runInTransaction(existingCustomizes, CustomizeVoDao.DELETE, "")) {
                            isSave = CustomizeVoDao.getInstance().runInTransaction(customizes, CustomizeVoDao.INSERT, sceneName);
                        } else {
                            ToastUtil.showToast(this, getString(R.string.toast_fail));
                        }
                    }
                } else {
                    // A new scene may not reuse a name the user already has; the toast joins the
                    // scene_name and exist strings.
                    if (CustomizeVoDao.getInstance().existsByUserAndName(MyApplication.instance.currentUser.userName, sceneName)) {
                        ToastUtil.showToast(this, getString(R.string.scene_name) + getString(R.string.exist));
                        break;
                    }
                    isSave = CustomizeVoDao.getInstance().runInTransaction(customizes, CustomizeVoDao.INSERT, sceneName);
                }

                if (isSave) {
                    if (!editMode) {
                        Intent intent = new Intent();
                        // After a new scene is saved, the next screen depends on wiredMode and
                        // gets the scene name as an extra.
                        intent.setClass(this, MyApplication.instance.wiredMode ? TreatSceneActivity.class : TreatBluetoothSceneActivity.class);
                        intent.putExtra("sceneName", sceneName);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("resultName", sceneName);
                        intent.putExtra("isUpdatName", isUpdatName);
                        // In edit mode the caller gets the position extra (4 if absent) as the
                        // result code, with the saved name and the rename flag as extras.
                        this.setResult(this.getIntent().getIntExtra("position", 4), intent);
                    }

                    finish();
                } else {
                    ToastUtil.showToast(this, getString(R.string.toast_fail));
                }
                break;
        }
    }

    /**
     * Shows each step of customizes as one row with a delete button; items is the same list object
     * as the activity's customizes.
     */
    public class CustomizeAdapter extends RecyclerView.Adapter {

        LayoutInflater inflater;
        List<CustomizeVo> items;

        public CustomizeAdapter(Context context, List<CustomizeVo> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.recycler_scene_customize, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public void bindItem(ItemViewHolder holder, int position) {
            holder.bind(position);
        }

        public void addItem(int position, CustomizeVo item) {
            items.add(position, item);
            notifyItemInserted(position);
        }

        /**
         * Gives the step's duration back to usedDuration before dropping it. A selection of 0
         * means the total had reached 30, so the selection is set to the freed duration; for
         * example, usedDuration 30 and deleting a 6 leaves 24 with a selection of 6. An
         * out-of-range position throws at items.get, before anything changes, and is printed.
         */
        public void removeItem(int position) {
            try {
                CustomizeVo deletedItem = items.get(position);
                usedDuration -= deletedItem.duration;

                // 当剩余时长为0时，重新设置selectedDuration
                if (selectedDuration == 0) {
                    selectedDuration += deletedItem.duration;
                    durationText.setText(String.format("%02d", deletedItem.duration));
                }

                items.remove(position);
                // A full refresh rebinds every row, so each delete listener captures its new
                // position after the shift.
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView subTextView;
            ImageButton deleteButton;

            public ItemViewHolder(View itemView) {
                super(itemView);
                subTextView = (TextView) itemView.findViewById(R.id.subText);
                deleteButton = (ImageButton) itemView.findViewById(R.id.but_del);
            }

            /**
             * Maps the stored type key back to its display string, and an unknown key leaves the
             * label empty. A duration of 1 omits the R.string.s suffix, so 4 shows as the type, "
             * ; 04", min and s.
             */
            public void bind(final int position) {
                CustomizeVo item = items.get(position);
                String mode = "";
                if ("knead".equals(item.press_type)) {
                    mode = getString(R.string.knead);
                } else if ("massage".equals(item.press_type)) {
                    mode = getString(R.string.massage);
                } else if ("press".equals(item.press_type)) {
                    mode = getString(R.string.press);
                } else if ("thump".equals(item.press_type)) {
                    mode = getString(R.string.thump);
                }
                String msg;
                if (item.duration == 1) {
                    msg = mode + " ; " + String.format("%02d", item.duration) + getString(R.string.min);
                } else {
                    msg = mode + " ; " + String.format("%02d", item.duration) + getString(R.string.min) + getString(R.string.s);
                }
                subTextView.setText(msg);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured at bind time, which stays correct because
                        // removals refresh every row.
                        removeItem(position);
                    }
                });
            }
        }
    }

    /**
     * Both lifecycle overrides only call super.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
