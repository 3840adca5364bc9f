/*
 * Home screen that shows up to six mode tiles and opens the screen for the tapped tile's category.
 * initViews first probes the USB device in wired mode, loads the country-dependent titles and
 * keys, starts a Bluetooth connection and registers blueReceiver in non-wired mode, then fills the
 * tiles, so loadModeConfig must run before the tile loop reads modeKeys and the two maps. The USB
 * probe and the receiver's case "3" both read the McuDataVo with id "1" and, when its isRecover is
 * set, reopen the saved mode screen. onClick checks the USB device or Bluetooth link before
 * resolving a tile, and onDestroyView unregisters the receiver.
 */
package com.normetia.hc.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;
import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.activity.FavoriteActivity;
import com.normetia.hc.activity.ModePositionActivity;
import com.normetia.hc.activity.SceneActivity;
import com.normetia.hc.model.McuDataDao;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.ResourceMaps;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.util.TreatmentHelper;
import com.normetia.hc.util.XteaCipher;
import com.normetia.hc.view.CustomImageView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class MainFragment extends BaseFragment implements View.OnClickListener {

    CustomImageView headPortrait;
    private int selectedIndex = -1;
    private String selectedMode = "";
    private IntentFilter intentFilter;
    private final String logTag = "MainFragment";

    /**
     * Tile titles from string resources, indexed by the category index from modeIndexByKey, not by
     * tile position.
     */
    private String[] modeTitles;
    /**
     * Category keys in tile order: tile p opens modeKeys[p], and a tile at or beyond its length is
     * hidden and ignored on tap.
     */
    private String[] modeKeys;
    /**
     * Set by handleUsbDevice when the record with id "1" exists and passed on to the scene screen;
     * it stays false if no USB probe ran in this fragment.
     */
    private boolean newVersion = false;
    private String firstArgument;
    private String secondArgument;
    private TextView welcomeText;
    private TextView userNameText;
    private RelativeLayout topBar;
    /**
     * These three arrays are indexed by tile position 0 to 5 and filled in initViews.
     */
    public ImageView[] modeImages = new ImageView[6];
    public LinearLayout[] modeLayouts = new LinearLayout[6];
    public TextView[] modeTitleViews = new TextView[6];
    private ModeSelectListener listener;
    /**
     * Replaced in loadModeConfig by ResourceMaps.getCategoryIndexes(); the tile loop uses each
     * value as a tile position, so every value must lie in 0 to 5.
     */
    private HashMap<String, Integer> modeIndexByKey = new HashMap<String, Integer>();
    /**
     * Category key to drawable name, turned into a resource id with getIdentifier.
     */
    private HashMap<String, String> modeIconByKey = new HashMap<>();

    private LinearLayout modeLayoutOne;
    private LinearLayout modeLayoutTwo;
    private LinearLayout modeLayoutThree;
    private LinearLayout modeLayoutFour;
    private LinearLayout modeLayoutFive;
    private LinearLayout modeLayoutSix;
    private ImageView modeImageOne;
    private ImageView modeImageTwo;
    private ImageView modeImageThree;
    private ImageView modeImageFour;
    private ImageView modeImageFive;
    private ImageView modeImageSix;
    /**
     * Title colors, indexed like modeTitles by category index.
     */
    private int[] modeColors = new int[]{
            0xff9dd754, 0xffffdb92, 0xFFFF97C1, 0xff64caed, 0xff9596ca, 0xFFFF9976
    };
    /**
     * Lets onDestroyView unregister blueReceiver only after a registration has happened.
     */
    private boolean receiverRegistered = false;

    public MainFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The USB probe runs before any view lookup, and loadModeConfig must precede the tile loop
        // below.
        refreshUsbStatus(true);
        loadModeConfig();
        connectBluetoothDevice();
        registerBluetoothReceiver();

        welcomeText = (TextView) findView(R.id.user_name);
        userNameText = (TextView) findView(R.id.user_name2);
        // Requires MyApplication.instance.currentUser to be set before the view is built.
        userNameText.setText(MyApplication.instance.currentUser.userName);

        topBar = (RelativeLayout) findView(R.id.rl_top_bar);
        headPortrait = (CustomImageView) findView(R.id.user_head_portrait);
        modeLayoutOne = (LinearLayout) findView(R.id.ll_one);
        modeImageOne = (ImageView) findView(R.id.img_one);
        modeImages[0] = modeImageOne;
        modeLayouts[0] = modeLayoutOne;
        modeLayoutTwo = (LinearLayout) findView(R.id.ll_two);
        modeImageTwo = (ImageView) findView(R.id.img_two);
        modeImages[1] = modeImageTwo;
        modeLayouts[1] = modeLayoutTwo;
        modeLayoutThree = (LinearLayout) findView(R.id.ll_three);
        modeImageThree = (ImageView) findView(R.id.img_three);
        modeImages[2] = modeImageThree;
        modeLayouts[2] = modeLayoutThree;
        modeLayoutFour = (LinearLayout) findView(R.id.ll_four);
        modeImageFour = (ImageView) findView(R.id.img_four);
        modeImages[3] = modeImageFour;
        modeLayouts[3] = modeLayoutFour;
        modeLayoutFive = (LinearLayout) findView(R.id.ll_five);
        modeImageFive = (ImageView) findView(R.id.img_five);
        modeImages[4] = modeImageFive;
        modeLayouts[4] = modeLayoutFive;
        modeLayoutSix = (LinearLayout) findView(R.id.ll_six);
        modeImageSix = (ImageView) findView(R.id.img_six);
        modeImages[5] = modeImageSix;
        modeLayouts[5] = modeLayoutSix;
        modeTitleViews[0] = (TextView) findView(R.id.txt_title_one);
        modeTitleViews[1] = (TextView) findView(R.id.txt_title_two);
        modeTitleViews[2] = (TextView) findView(R.id.txt_title_three);
        modeTitleViews[3] = (TextView) findView(R.id.txt_title_four);
        modeTitleViews[4] = (TextView) findView(R.id.txt_title_five);
        modeTitleViews[5] = (TextView) findView(R.id.txt_title_six);

        // Each category in modeIndexByKey makes the tile at its index clickable. Title and color
        // come from the category's own index, as tile p shows
        // modeTitles[modeIndexByKey.get(modeKeys[p])], so a modeKeys[p] missing from the map makes
        // the unboxing throw NullPointerException. With four keys, for example, entries mapped to
        // 4 and 5 are hidden.
        for (Map.Entry<String, Integer> entry : modeIndexByKey.entrySet()) {
            int position = entry.getValue();
            modeLayouts[position].setBackgroundResource(R.drawable.bg_main_select);
            modeLayouts[position].setOnClickListener(this);
            if (position < modeKeys.length) {
                modeTitleViews[position].setText(modeTitles[modeIndexByKey.get(modeKeys[position])]);
                modeTitleViews[position].setTextColor(modeColors[modeIndexByKey.get(modeKeys[position])]);

                if (isAdded()) {
                    // getIdentifier returns 0 for an unknown name, and setBackgroundResource(0)
                    // then clears the background.
                    int imageResourceId = getResources().getIdentifier(modeIconByKey.get(modeKeys[position]), AppConstants.resourceType, getActivity().getPackageName());
                    modeImages[position].setBackgroundResource(imageResourceId);
                }
            } else {
                modeLayouts[position].setVisibility(View.GONE);
            }
        }

        // Called after headPortrait is found; before that its null check would skip drawing.
        loadHeadPortrait();

        welcomeText.setText(R.string.welcome);

        // Gender value 2 selects bur_title for the top bar; any other value selects bur_title_man.
        if (MyApplication.instance.currentUser.gender == 2) {
            topBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
        } else {
            topBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
        }

    }

    /**
     * 加载图片
     */
    public void loadHeadPortrait() {
        byte[] bitmapHeadPortrait = MyApplication.instance.currentUser.bitmap_head_portrait;
        if (bitmapHeadPortrait != null && headPortrait != null) {
            // decodeByteArray returns null for bytes it cannot decode, and that null is passed to
            // setBitmap as is.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapHeadPortrait, 0, bitmapHeadPortrait.length);
            headPortrait.setBitmap(bitmap);
        }
    }

    /**
     * Registers on the application context, only once (while intentFilter is null) and only while
     * isAdded() holds. onDestroyView() undoes this and clears intentFilter.
     */
    public void registerBluetoothReceiver() {
        if (intentFilter == null) {
            if (isAdded()) {
                receiverRegistered = true;
                intentFilter = new IntentFilter();
                intentFilter.addAction("ACTION_BLUE_CONNET_SUCCESS");
                this.getActivity().getApplicationContext().registerReceiver(blueReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    /**
     * Does nothing unless the fragment is attached and the app is in wired mode; panelVisible goes
     * straight through to handleUsbDevice.
     */
    public void refreshUsbStatus(boolean panelVisible) {
        if (isAdded()) {
            if (MyApplication.instance.wiredMode) {
                handleUsbDevice(panelVisible);
            }
        }
    }


    @Override
    public void onClick(View v) {
        String currentMode;
        // Checks the connection before the tile is resolved. When AppConstants.debug is set, a
        // missing USB device does not block the tap.
        if (MyApplication.instance.wiredMode) {
            UsbManager usbManager = TreatmentHelper.getUsbManager(getActivity());
            if (usbManager != null) {
                UsbDevice device = TreatmentHelper.findTreatDevice(usbManager);
                if (device == null && !AppConstants.debug) {
                    ToastUtil.show(getActivity(), getString(R.string.please_check_the_connection_of_device));
                    return;
                }
            } else if (!AppConstants.debug) {
                ToastUtil.show(getActivity(), getString(R.string.please_check_the_connection_of_device));
                return;
            }
        } else {
            // In Bluetooth mode a tap without a connected manager starts a connection attempt and
            // is dropped, so the user must tap again once connected.
            if (MyApplication.instance.bluetoothManager == null || !MyApplication.instance.bluetoothManager.connected) {
                connectBluetoothDevice();
                return;
            }
        }

        // Maps each tile id to an index into modeKeys; an unknown id, or a tile beyond the end of
        // modeKeys, does nothing.
        switch (v.getId()) {

            case R.id.ll_one:
                if(modeKeys != null && modeKeys.length > 0){
                    currentMode = modeKeys[0];
                }else{
                    return;
                }
                break;
            case R.id.ll_two:
                if(modeKeys != null && modeKeys.length > 1){
                    currentMode = modeKeys[1];
                }else{
                    return;
                }
                break;
            case R.id.ll_three:
                if(modeKeys != null && modeKeys.length > 2){
                    currentMode = modeKeys[2];
                }else{
                    return;
                }
                break;
            case R.id.ll_four:
                if(modeKeys != null && modeKeys.length > 3){
                    currentMode = modeKeys[3];
                }else{
                    return;
                }
                break;
            case R.id.ll_five:
                if(modeKeys != null && modeKeys.length > 4){
                    currentMode = modeKeys[4];
                }else{
                    return;
                }
                break;
            case R.id.ll_six:
                if(modeKeys != null && modeKeys.length > 5){
                    currentMode = modeKeys[5];
                }else{
                    return;
                }
                break;
            default:
                return;
        }

        // Every path that reaches here has assigned currentMode.
        startModeActivity(currentMode);
    }



    private void connectBluetoothDevice() {
        // Runs only in non-wired mode and while attached, because it needs the activity.
        if (!MyApplication.instance.wiredMode && isAdded()) {

            boolean loseEssentialPermission = TreatmentHelper.requestRequiredPermissions(getActivity(), true);
            // When requestRequiredPermissions returns true, no connection is started.
            if (loseEssentialPermission) {
                return;
            }
            if (MyApplication.instance.bluetoothManager != null) {
                // Clears scanning before initBluetooth so the next attempt is not treated as
                // already running.
                MyApplication.instance.bluetoothManager.scanning = false;
            }
            MyApplication.instance.initBluetooth(null, getActivity());
        }
    }

    private void loadModeConfig() {
        Resources resources = getResources();
        String countryCode = MyApplication.instance.language;
        // The code comes from MyApplication.instance.language, and matching ignores case: "jp"
        // gets the mode_select_ja titles, "US" or "UM" get the favoriteCategories keys, and an
        // empty or any other code gets the default titles with categoriesWithoutBeauty.
        if (TextUtils.isEmpty(countryCode)) {
            modeTitles = resources.getStringArray(R.array.mode_select);
            modeKeys = AppConstants.categoriesWithoutBeauty;
        } else if ("JP".equalsIgnoreCase(countryCode)) {
            modeTitles = resources.getStringArray(R.array.mode_select_ja);
            modeKeys = AppConstants.categoriesWithoutBeauty;
        } else if ("US".equalsIgnoreCase(countryCode) || "UM".equalsIgnoreCase(countryCode)) {
            modeTitles = resources.getStringArray(R.array.mode_select);
            modeKeys = AppConstants.favoriteCategories;
        } else {
            modeTitles = resources.getStringArray(R.array.mode_select);
            modeKeys = AppConstants.categoriesWithoutBeauty;
        }

        // Both maps are replaced on every call, so the loop in initViews sees the current values
        // from ResourceMaps.
        this.modeIndexByKey = ResourceMaps.getCategoryIndexes();
        modeIconByKey = ResourceMaps.getCategoryResources();
    }

    /**
     * Registered on the application context by registerBluetoothReceiver and removed in
     * onDestroyView.
     */
    private final BroadcastReceiver blueReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is in intentFilter. Nothing happens while bluetoothManager is null;
            // otherwise the "isStartActivityBluetooth" extra decides: "1" toasts a disconnect only
            // if the manager still reports no connection, "2" toasts success, "3" reopens the
            // saved mode, and any other value is ignored.
            if (action.equals("ACTION_BLUE_CONNET_SUCCESS")) {
                if (MyApplication.instance.bluetoothManager != null) {
                    String stateConnet = intent.getStringExtra("isStartActivityBluetooth");

                    if (AppConstants.debug) {
                        Log.e(logTag, "blueReceiver   " + "接受 广播" + "  stateConnet=  " + stateConnet);
                    }
                    if ("1".equals(stateConnet)) {  //已断开

                        if (!MyApplication.instance.bluetoothManager.connected) {
                            if (isAdded()) {  //广播过来 , 需要 在本界面
                                ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.bluetooth_disconnected));
                            }
                        }
                    } else if ("2".equals(stateConnet)) {  //已连接
                        if (isAdded()) {
                            ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.successful_connection));
                        }
                    } else if ("3".equals(stateConnet)) {
                        if (AppConstants.debug) {
                            Log.e(logTag, "blueReceiver   " + "接受 广播" + "  stateConnet    3 ");
                        }

                        launchBluetoothMode();
                    }
                }
            }
        }
    };

    /**
     * panelVisible only gates the work: false returns at once. When true, it
     * opens the device, claims interface 0, picks endpoints, and may reopen the saved mode. The
     * interface is released and the connection closed at the end.
     */
    private void handleUsbDevice(boolean panelVisible) {
        // A null manager or a missing device from TreatmentHelper ends the probe without touching
        // anything.
        UsbManager usbManager = TreatmentHelper.getUsbManager(getActivity());

        if (usbManager != null) {
            UsbDevice device = TreatmentHelper.findTreatDevice(usbManager);

            if (device != null) {

                // With a device present, false returns before the device is opened.
                if (!panelVisible) {
                    return;
                }
                if (device.getInterfaceCount() > 0) {
                    UsbInterface usbInterface = device.getInterface(0);
                    if (usbInterface != null) {

                        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                        if (usbDeviceConnection != null) {
                            // Passing true lets the claim detach a kernel driver bound to the
                            // interface; a failed claim only closes the connection.
                            if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                                XteaCipher xteaCipher = new XteaCipher();
                                xteaCipher.initKeys();
                                UsbEndpoint modeIn = null;
                                UsbEndpoint modeOut = null;
                                McuDataVo mcuDataVo = null;
                                newVersion = false;

                                // The last IN endpoint found wins. An OUT endpoint counts only
                                // with a 32-byte max packet size, and finding one sets modeOut and
                                // looks up the saved record.
                                for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
                                    UsbEndpoint endpoint = usbInterface.getEndpoint(index);
                                    // for in direction
                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                        modeIn = endpoint;
                                    }

                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) { //out  32
                                        if (32 == endpoint.getMaxPacketSize()) {
                                            modeOut = endpoint;

                                            mcuDataVo = McuDataDao.getInstance().findById("1");
                                            if (mcuDataVo != null) {
                                                newVersion = true;
                                            } else {
                                                // Without the record, the table is created if needed
                                                // and getModeKey(1) is sent on the OUT endpoint with
                                                // a 1000 ms timeout; newVersion stays false, so no
                                                // read follows.
                                                try {
                                                    TableUtils.createTableIfNotExists(MyApplication.instance.databaseHelper.getConnectionSource(), McuDataVo.class);

                                                    if (modeOut != null) {  //选择模式 为 null
                                                        byte[] modeNull = TreatmentHelper.getModeKey(1);
                                                        usbDeviceConnection.bulkTransfer(modeOut, modeNull, modeNull.length, 1000);
                                                    }
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }

                                    }
                                }
                                // Only devices that have the saved record are read; their mode and
                                // remaining time are then tested below.
                                if (modeIn != null && newVersion) {  //老版本不读取 数据

                                    // Both reads take at most 8 bytes with a 100 ms timeout, 105
                                    // ms apart; only the second read's count and contents are
                                    // used.
                                    byte[] buffer = new byte[8];
                                    int inMax = buffer.length;
                                    int timeout = 100;
                                    usbDeviceConnection.bulkTransfer(modeIn, buffer, inMax, timeout);

                                    SystemClock.sleep(105);

                                    //再取一次 ， 去掉最后一个数据，防止有数据堆积
                                    int received = usbDeviceConnection.bulkTransfer(modeIn, buffer, inMax, timeout);
                                    // Decryption runs whatever the count; the test below discards
                                    // the result unless exactly 8 bytes arrived.
                                    byte[] decode = XteaCipher.decrypt(buffer);

                                    // In the decrypted frame, byte 1 holds the mode and bytes 2
                                    // and 3 the remaining seconds, high byte first. Mode 4 or a
                                    // zero time means the device is idle, as does a read that got
                                    // no whole frame.
                                    int remainingHigh = (decode[2] & 0xff);
                                    int remainingLow = (decode[3] & 0xff);
                                    int currentMode = (decode[1] & 0xff);  // 模式
                                    // Time example: bytes 2 and 3 of 0x01 and 0x2C give 300
                                    // seconds, and the device counts as working; the sum test only
                                    // needs one of the two bytes to be nonzero.
                                    if (received != inMax || currentMode == 4 || (remainingHigh + remainingLow) == 0) {// 没有读到数据, 主机已关 或已停止工作
                                    } else {  // 主机在工作
                                        // mcuDataVo is not null here, because newVersion is reset
                                        // above and set only after it was found in this call.
                                        if (mcuDataVo.isRecover) {
                                            Intent intent;
                                            // modeSelect 6 opens SceneActivity and 5 opens
                                            // FavoriteActivity, both with modeSelectNub 4; any
                                            // other value opens ModePositionActivity with
                                            // modeSelect itself. launchBluetoothMode uses the same
                                            // mapping.
                                            if (mcuDataVo.modeSelect == 6) {
                                                intent = new Intent(getActivity(), SceneActivity.class);
                                                intent.putExtra("modeSelectNub", 4);
                                            } else if (mcuDataVo.modeSelect == 5) {
                                                intent = new Intent(getActivity(), FavoriteActivity.class);
                                                intent.putExtra("modeSelectNub", 4);
                                            } else {
                                                intent = new Intent(getActivity(), ModePositionActivity.class);
                                                intent.putExtra("modeSelectNub", mcuDataVo.modeSelect);
                                            }

                                            intent.putExtra("serializable", mcuDataVo);
                                            intent.putExtra("isNewVersion", newVersion);
                                            startActivity(intent);
                                        }
                                    }

                                }
                                // Every successful claim ends here, releasing the interface before
                                // closing the connection.
                                usbDeviceConnection.releaseInterface(usbInterface);
                                usbDeviceConnection.close();
                            } else {
                                usbDeviceConnection.close();
                            }
                        }
                    }
                }
            }
        }
    }

    public interface ModeSelectListener {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 启动 蓝牙连接 的模式界面， 根据数据库的数据
     */
    private void launchBluetoothMode() {
        if (MyApplication.instance.bluetoothManager != null) {
            if (isAdded()) {
                // Reads the same saved record as the USB probe and reopens its screen only when
                // isRecover is set, always passing isNewVersion as true.
                McuDataVo mcuDataVo = McuDataDao.getInstance().findById("1");

                if (AppConstants.debug) {
                    if (mcuDataVo != null) {
                        Log.e(logTag, "initStartActivityBluetooth   " + "接受 广播" + "  1 = " + mcuDataVo.isRecover);
                    } else {
                        Log.e(logTag, "initStartActivityBluetooth   " + "接受 广播" + "  null");
                    }
                }

                if (mcuDataVo != null) {
                    if (mcuDataVo.isRecover) {
                        Intent intent;

                        if (mcuDataVo.modeSelect == 6) {
                            intent = new Intent(getActivity(), SceneActivity.class);
                            intent.putExtra("modeSelectNub", 4);
                        } else if (mcuDataVo.modeSelect == 5) {
                            intent = new Intent(getActivity(), FavoriteActivity.class);
                            intent.putExtra("modeSelectNub", 4);
                        } else {
                            intent = new Intent(getActivity(), ModePositionActivity.class);
                            intent.putExtra("modeSelectNub", mcuDataVo.modeSelect);
                        }
                        intent.putExtra("serializable", mcuDataVo);
                        intent.putExtra("isNewVersion", true);
                        startActivity(intent);
                    }

                }
            }

        }

    }

    private void startModeActivity(String modeCategory) {
        Intent intent;
        // Category to screen: relax, beauty, body_shaping and fitness open ModePositionActivity
        // with modeSelectNub 1 to 4 in that order; favorite and scene open their own screens with
        // 4; any other key opens nothing.
        if("relax".equals(modeCategory)){
            intent = new Intent(getActivity(), ModePositionActivity.class);
            intent.putExtra("modeSelectNub", 1);
        }else if("beauty".equals(modeCategory)){
            intent = new Intent(getActivity(), ModePositionActivity.class);
            intent.putExtra("modeSelectNub", 2);
        }else if("body_shaping".equals(modeCategory)){
            intent = new Intent(getActivity(), ModePositionActivity.class);
            intent.putExtra("modeSelectNub", 3);
        }else if("fitness".equals(modeCategory)){
            intent = new Intent(getActivity(), ModePositionActivity.class);
            intent.putExtra("modeSelectNub", 4);
        }else if("favorite".equals(modeCategory)){
            intent = new Intent(getActivity(), FavoriteActivity.class);
            intent.putExtra("modeSelectNub", 4);
        }else if("scene".equals(modeCategory)){
            intent = new Intent(getActivity(), SceneActivity.class);
            intent.putExtra("modeSelectNub", 4);
            // Carries newVersion as the last USB probe left it.
            intent.putExtra("isNewVersion", newVersion);
        }else{
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // The flag makes the unregister happen once, and clearing intentFilter lets
            // registerBluetoothReceiver register again when the view is rebuilt. Any exception
            // here is printed and dropped.
            if (receiverRegistered) {
                receiverRegistered = false;
                this.getActivity().getApplicationContext().unregisterReceiver(blueReceiver);
                intentFilter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


}
