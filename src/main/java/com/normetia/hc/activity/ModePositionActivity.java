/*
 * Shows up to six treatment positions for one of four modes, picked by the "modeSelectNub" extra,
 * and opens a treatment screen for the tapped position. onCreate runs a fixed sequence: it loads
 * the layout, then the mode's header, colour, labels and key maps, then it binds and decorates the
 * slots. After that it registers a receiver that closes the screen on
 * "ACTION_BLUE_CONNET_SUCCESS"; onDestroy unregisters it. When "isNewVersion" is set and a
 * McuDataVo payload is present, onCreate also forwards at once to the treatment screen using the
 * payload's values.
 */
package com.normetia.hc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ResourceMaps;
import com.normetia.hc.util.TreatmentHelper;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.view.TitleBar;

import java.util.HashMap;
import java.util.Map;

public class ModePositionActivity extends AppCompatActivity implements View.OnClickListener {
    public TitleBar titleBar;
    /**
     * Parallel slot arrays: index i in itemImages, itemLayouts and itemTitles is the same
     * on-screen item, and the same index selects positionArrayKeys[i]; initViews fills all six.
     */
    public ImageView[] itemImages;
    public LinearLayout[] itemLayouts;
    public TextView[] itemTitles;
    private BroadcastReceiver finishReceiver;
    private ImageView img_user_head_portrait;
    private ImageView img_four;
    private ImageView img_one;
    private ImageView img_six;
    private ImageView img_three;
    private ImageView img_two;
    private IntentFilter intentFilter;
    private int modeSelectNub;
    private int mode_color;
    private LinearLayout ll_one;
    private LinearLayout ll_six;
    private LinearLayout ll_three;
    private LinearLayout ll_two;
    /**
     * Labels from the mode's string array, indexed by slot number through positionIndexMap.
     */
    private String[] positionArray;
    /**
     * Keys for each slot in order; onClick sends the key for the tapped slot, not its label.
     */
    private String[] positionArrayKeys;
    /**
     * Maps a position key to its slot index (0..5); only slots listed here are decorated and made
     * clickable.
     */
    private HashMap<String, Integer> positionIndexMap;
    /**
     * Maps a position key to a resource name that initViews resolves with getIdentifier.
     */
    private HashMap<String, String> positionResourceMap;
    private RelativeLayout rl_top_bar;
    private TextView txt_user_name;
    private TextView txt_user_name2;
    private LinearLayout ll_four;
    private LinearLayout ll_five;
    private ImageView img_five;

    public ModePositionActivity() {
        this.modeSelectNub = 0;
        // Fallback colour, kept only when the mode is not 1 to 4.
        this.mode_color = 0xff9dd754;
        this.img_one = null;
        this.img_two = null;
        this.img_three = null;
        this.img_four = null;
        this.img_five = null;
        this.img_six = null;
        // Starting with empty maps means an unknown mode makes the loop in initViews iterate
        // nothing, so no slot gets a click listener.
        this.positionIndexMap = new HashMap<>();
        this.positionResourceMap = new HashMap<>();
        this.itemImages = new ImageView[6];
        this.itemLayouts = new LinearLayout[6];
        this.itemTitles = new TextView[6];
        // Closes this screen once the connection-success broadcast arrives.
        this.finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_BLUE_CONNET_SUCCESS")) {
                    ModePositionActivity.this.finish();
                }
            }
        };
    }

    /**
     * Needs setContentView to have run, because it looks up the header views. Each recognised mode
     * sets the header image and name, the colour, the label array, both maps and the key array
     * together, so these five always belong to the same mode.
     */
    private void loadModeResources() {
        this.img_user_head_portrait = (ImageView) findViewById(R.id.user_head_portrait);
        this.txt_user_name = (TextView) findViewById(R.id.user_name);
        this.txt_user_name2 = (TextView) findViewById(R.id.user_name2);
        // A missing extra means mode 1.
        this.modeSelectNub = getIntent().getIntExtra("modeSelectNub", 1);
        Resources resources = getResources();
        switch (this.modeSelectNub) {
            case 1:
                this.img_user_head_portrait.setImageResource(R.drawable.main_relax);
                this.txt_user_name.setText(getString(R.string.relax));
                this.mode_color = getResources().getColor(R.color.mode_relax);
                this.positionArray = resources.getStringArray(R.array.modet_posniont_relax);
                this.positionIndexMap = ResourceMaps.getBodyPartIndexes();
                this.positionResourceMap = ResourceMaps.getBodyPartResources();
                this.positionArrayKeys = AppConstants.bodyParts;
                break;
            case 2:
                this.img_user_head_portrait.setImageResource(R.drawable.main_beauty);
                this.txt_user_name.setText(getString(R.string.beauty));
                this.mode_color = getResources().getColor(R.color.mode_beauty);
                this.positionArray = resources.getStringArray(R.array.modet_posniont_beauty);
                this.positionIndexMap = ResourceMaps.getBeautyIndexes();
                this.positionResourceMap = ResourceMaps.getBeautyResources();
                this.positionArrayKeys = AppConstants.beautyItems;
                break;
            case 3:
                this.img_user_head_portrait.setImageResource(R.drawable.main_bodyshaping);
                this.txt_user_name.setText(getString(R.string.body_shaping));
                this.mode_color = getResources().getColor(R.color.mode_body_shaping);
                this.positionArray = resources.getStringArray(R.array.modet_posniont_body_shaping);
                this.positionIndexMap = ResourceMaps.getSlimIndexes();
                this.positionResourceMap = ResourceMaps.getSlimResources();
                this.positionArrayKeys = AppConstants.slimmingItems;
                break;
            case 4:
                this.img_user_head_portrait.setImageResource(R.drawable.main_fitness);
                this.txt_user_name.setText(getString(R.string.fitness));
                this.mode_color = getResources().getColor(R.color.mode_fitness);
                this.positionArray = resources.getStringArray(R.array.modet_posniont_fitness);
                this.positionIndexMap = ResourceMaps.getFitnessIndexes();
                this.positionResourceMap = ResourceMaps.getFitnessResources();
                this.positionArrayKeys = AppConstants.fitnessParts;
                break;
            // An unrecognised mode leaves positionArray and positionArrayKeys null and the maps
            // empty.
            default:
                return;
        }
    }

    /**
     * Must run after loadModeResources: it uses txt_user_name, mode_color and the maps set there.
     */
    private void initViews() {
        this.titleBar = TitleBar.getTitleBar(this);
        this.titleBar.setTitle("");
        this.rl_top_bar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        this.ll_one = (LinearLayout) findViewById(R.id.ll_one);
        this.img_one = (ImageView) findViewById(R.id.img_one);
        this.itemImages[0] = this.img_one;
        this.itemLayouts[0] = this.ll_one;
        this.ll_two = (LinearLayout) findViewById(R.id.ll_two);
        this.img_two = (ImageView) findViewById(R.id.img_two);
        this.itemImages[1] = this.img_two;
        this.itemLayouts[1] = this.ll_two;
        this.ll_three = (LinearLayout) findViewById(R.id.ll_three);
        this.img_three = (ImageView) findViewById(R.id.img_three);
        this.itemImages[2] = this.img_three;
        this.itemLayouts[2] = this.ll_three;
        this.ll_four = (LinearLayout) findViewById(R.id.ll_four);
        this.img_four = (ImageView) findViewById(R.id.img_four);
        this.itemImages[3] = this.img_four;
        this.itemLayouts[3] = this.ll_four;
        this.ll_five = (LinearLayout) findViewById(R.id.ll_five);
        this.img_five = (ImageView) findViewById(R.id.img_five);
        this.itemImages[4] = this.img_five;
        this.itemLayouts[4] = this.ll_five;
        this.ll_six = (LinearLayout) findViewById(R.id.ll_six);
        this.img_six = (ImageView) findViewById(R.id.img_six);
        this.itemImages[5] = this.img_six;
        this.itemLayouts[5] = this.ll_six;
        this.itemTitles[0] = (TextView) findViewById(R.id.txt_title_one);
        this.itemTitles[1] = (TextView) findViewById(R.id.txt_title_two);
        this.itemTitles[2] = (TextView) findViewById(R.id.txt_title_three);
        this.itemTitles[3] = (TextView) findViewById(R.id.txt_title_four);
        this.itemTitles[4] = (TextView) findViewById(R.id.txt_title_five);
        this.itemTitles[5] = (TextView) findViewById(R.id.txt_title_six);
        this.txt_user_name.setTextColor(this.mode_color);
        this.txt_user_name2.setTextColor(this.mode_color);
        // For each mapped key, the slot index comes from the map value, but the resource and label
        // are looked up through positionArrayKeys[index]. So the key stored at that index must
        // equal the map key. Example: with "k"->2 and positionArrayKeys[2] = "k", slot 2 gets the
        // image for "k" and positionArray[2] as its title. An index outside 0..5 would overrun the
        // slot arrays.
        for (Map.Entry<String, Integer> entry : this.positionIndexMap.entrySet()) {
            int intValue = entry.getValue();
            // getIdentifier returns 0 when no resource of that name and type exists in the
            // package.
            this.itemImages[intValue].setBackgroundResource(getResources().getIdentifier(this.positionResourceMap.get(this.positionArrayKeys[intValue]), AppConstants.resourceType, getPackageName()));
            this.itemLayouts[intValue].setBackgroundResource(R.drawable.bg_main_select);
            this.itemLayouts[intValue].setOnClickListener(this);
            // The label index is the map value for the slot's key, so positionArray needs an entry
            // for every mapped index.
            this.itemTitles[intValue].setText(this.positionArray[this.positionIndexMap.get(this.positionArrayKeys[intValue])]);
            this.itemTitles[intValue].setTextColor(this.mode_color);
        }
        // This must follow the loop: setOnClickListener makes the view clickable, and
        // setClickable(false) only sticks if it comes after it. For gender 1 in mode 3, slot six
        // gets a different image and a pale title and stops responding.
        if (MyApplication.instance.currentUser.gender == 1 && this.modeSelectNub == 3) {
            this.ll_six.setClickable(false);
            this.img_six.setBackgroundResource(R.drawable.beauty_breast_men);
            this.itemTitles[5].setTextColor(0xffffe6e6);
        }
        this.titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        // Gender 2 gets one title colour; every other value, including 1, gets the other.
        if (MyApplication.instance.currentUser.gender == 2) {
            this.titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
            this.rl_top_bar.setBackgroundColor(getResources().getColor(R.color.bur_title));
        } else {
            this.titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
            this.rl_top_bar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
        }
        this.titleBar.setLeftButtonVisible(View.VISIBLE);
        this.titleBar.setRightButtonVisible(View.INVISIBLE);
        this.titleBar.setRightLeftButtonVisible(View.INVISIBLE);
        this.titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onMenuLeftClick() {
                ModePositionActivity.this.finish();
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
     * The null check on intentFilter makes repeat calls register the receiver only once.
     */
    public void registerSuccessReceiver() {
        if (this.intentFilter == null) {
            this.intentFilter = new IntentFilter();
            this.intentFilter.addAction("ACTION_BLUE_CONNET_SUCCESS");
            registerReceiver(this.finishReceiver, this.intentFilter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom TitleBar replaces the support action bar.
        getSupportActionBar().hide();
        PrefsUtils.loadUserCredentials();
        setContentView(R.layout.activity_mode_position);
        loadModeResources();
        initViews();
        // The receiver is registered on every create, which matches the unconditional unregister
        // in onDestroy.
        registerSuccessReceiver();
        //如果是新版本
        boolean isNewVersion = getIntent().getBooleanExtra("isNewVersion", false);
        // In this case the screen stays open beneath the forwarded treatment screen, and nothing
        // is forwarded when the payload is absent.
        if (isNewVersion) {
            Intent intent = new Intent();
            McuDataVo vo = (McuDataVo) getIntent().getSerializableExtra("serializable");
            if (vo != null) {
                // Wired mode goes to TreatActivity; otherwise it goes to TreatBluetoothActivity,
                // the same choice onClick makes.
                intent.setClass(this, MyApplication.instance.wiredMode ? TreatActivity.class : TreatBluetoothActivity.class);
                intent.putExtra("modeSelectNub", vo.modeSelect);
                intent.putExtra("is_recover", vo.isRecover);
                // The treat type is passed one lower than stored; for example, a stored 3 is sent
                // as 2.
                intent.putExtra("modeTreatTypeNub", vo.modeTreatType - 1);
                intent.putExtra("modetPosniontNub", vo.modePosition);
                intent.putExtra("currentLevelValue", vo.currentLevel);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Assumes onCreate registered the receiver.
        unregisterReceiver(this.finishReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onClick(View v) {
        // A wired or Bluetooth device has to be available before a treatment can start
        if (MyApplication.instance.wiredMode) {
            // Wired path: a missing UsbManager or no matching device blocks the click unless
            // AppConstants.debug is set. The Bluetooth path has no such debug bypass.
            UsbManager usbManager = TreatmentHelper.getUsbManager(this);
            if (usbManager != null) {
                if (TreatmentHelper.findTreatDevice(usbManager) == null && !AppConstants.debug) {
                    ToastUtil.showToast(this, getString(R.string.please_check_the_connection_of_device));
                    return;
                }
            } else if (!AppConstants.debug) {
                ToastUtil.showToast(this, getString(R.string.please_check_the_connection_of_device));
                return;
            }
        } else if (!MyApplication.instance.bluetoothManager.connected) {
            ToastUtil.showToast(this, getString(R.string.open_bluetooth_hint));
            return;
        }

        // Determine which item was clicked and start the activity with the corresponding key
        Intent intent;
        String selectedKey;

        // Only layouts given this listener in initViews arrive here. Each id maps to a fixed slot
        // (ll_one→0, ll_two→1 … ll_six→5), and every case builds the same intent with the mode
        // number and that slot's key.
        switch (v.getId()) {
            case R.id.ll_five:
                selectedKey = positionArrayKeys[4];
                if (MyApplication.instance.wiredMode) {
                    intent = new Intent(this, TreatActivity.class);
                } else {
                    intent = new Intent(this, TreatBluetoothActivity.class);
                }
                intent.putExtra("modeSelectNub", this.modeSelectNub);
                intent.putExtra("modetPosniontNub", selectedKey);
                startActivity(intent);
                break;

            case R.id.ll_four:
                selectedKey = positionArrayKeys[3];
                if (MyApplication.instance.wiredMode) {
                    intent = new Intent(this, TreatActivity.class);
                } else {
                    intent = new Intent(this, TreatBluetoothActivity.class);
                }
                intent.putExtra("modeSelectNub", this.modeSelectNub);
                intent.putExtra("modetPosniontNub", selectedKey);
                startActivity(intent);
                break;

            case R.id.ll_one:
                selectedKey = positionArrayKeys[0];
                if (MyApplication.instance.wiredMode) {
                    intent = new Intent(this, TreatActivity.class);
                } else {
                    intent = new Intent(this, TreatBluetoothActivity.class);
                }
                intent.putExtra("modeSelectNub", this.modeSelectNub);
                intent.putExtra("modetPosniontNub", selectedKey);
                startActivity(intent);
                break;

            case R.id.ll_six:
                selectedKey = positionArrayKeys[5];
                if (MyApplication.instance.wiredMode) {
                    intent = new Intent(this, TreatActivity.class);
                } else {
                    intent = new Intent(this, TreatBluetoothActivity.class);
                }
                intent.putExtra("modeSelectNub", this.modeSelectNub);
                intent.putExtra("modetPosniontNub", selectedKey);
                startActivity(intent);
                break;

            case R.id.ll_three:
                selectedKey = positionArrayKeys[2];
                if (MyApplication.instance.wiredMode) {
                    intent = new Intent(this, TreatActivity.class);
                } else {
                    intent = new Intent(this, TreatBluetoothActivity.class);
                }
                intent.putExtra("modeSelectNub", this.modeSelectNub);
                intent.putExtra("modetPosniontNub", selectedKey);
                startActivity(intent);
                break;

            case R.id.ll_two:
                selectedKey = positionArrayKeys[1];
                if (MyApplication.instance.wiredMode) {
                    intent = new Intent(this, TreatActivity.class);
                } else {
                    intent = new Intent(this, TreatBluetoothActivity.class);
                }
                intent.putExtra("modeSelectNub", this.modeSelectNub);
                intent.putExtra("modetPosniontNub", selectedKey);
                startActivity(intent);
                break;
        }
    }
}
