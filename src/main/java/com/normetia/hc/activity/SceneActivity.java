/*
 * Shows a list of treatment scenes and starts a treatment screen for the one tapped. initViews
 * builds one shared list in this order: built-in scene titles, the current user's saved custom
 * scenes from CustomizeVoDao, then a trailing "[ + ]" entry. The same list object backs
 * SceneAdapter, so inserts and removals through the adapter also change sceneNames. Rows open a
 * wired or Bluetooth treatment activity depending on MyApplication.instance.wiredMode, and custom
 * rows can also be edited (request 34) or deleted. New custom scenes are added before "[ + ]" by
 * addCustomScene, both from the editor result and on restart, and a broadcast receiver closes the
 * screen when the connection-success action arrives.
 */
package com.normetia.hc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.activity.base.BaseActivity;
import com.normetia.hc.model.CustomizeVo;
import com.normetia.hc.model.CustomizeVoDao;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ResourceMaps;
import com.normetia.hc.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description:选择治疗界面</p>
 */
public class SceneActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SceneAdapter adapter;

    private ViewPager viewPager;
    /**
     * Doubles as the registration flag: non-null means successReceiver is already registered, so
     * registerSuccessReceiver registers it at most once.
     */
    private IntentFilter intentFilter;

    /**
     * Same list instance the adapter holds; the order is built-in scenes, custom scenes, and "[ +
     * ]" last.
     */
    public List<String> sceneNames = new ArrayList<>();
    public TitleBar titleBar;

    private RelativeLayout topBar;
    private ImageView headPortrait;
    private TextView userNameView;

    // 广播接收者
    private final BroadcastReceiver successReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_BLUE_CONNET_SUCCESS":
                    Log.e("dddd", "mmmmmmmmmmmmmm  接受广播 scene  onReceive: " );
                    // Closes this screen when the connection-success broadcast arrives; any other
                    // action falls through the switch and is ignored.
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void initViews() {
        getStatusBarHelper().apply();
        PrefsUtils.loadUserCredentials();
        // setupViews must run before initAdapter because it looks up recyclerView, and initScenes
        // must run before it so the adapter starts with a filled list.
        setupViews();
        initScenes();
        initAdapter();
        registerSuccessReceiver();
        PrefsUtils.getBooleanPref("KEY_SCENE_TUTORIAL", false);
        boolean isNewVersion = getIntent().getBooleanExtra("isNewVersion", false);
        // With isNewVersion set and a serialized McuDataVo, the list is skipped straight into a
        // treatment screen: an empty sceneName means a built-in scene chosen by scenePosition with
        // mode 6, otherwise a custom scene by name, and both get the stored level and recovery
        // flag.
        if (isNewVersion) {
            McuDataVo mcuVo = (McuDataVo) getIntent().getSerializableExtra("serializable");
            if(mcuVo != null){
                Intent intent1 = new Intent();
                if(TextUtils.isEmpty(mcuVo.sceneName)){
                    intent1.setClass(this,MyApplication.instance.wiredMode? TreatActivity.class: TreatBluetoothActivity.class);
                    intent1.putExtra("modeSelectNub", 6);
                    intent1.putExtra("scenePosition",mcuVo.scenePosition);

                }else {
                    intent1.setClass(this,MyApplication.instance.wiredMode? TreatSceneActivity.class: TreatBluetoothSceneActivity.class);
                    intent1.putExtra("sceneName", mcuVo.sceneName);

                }
                intent1.putExtra("currentLevelValue", mcuVo.currentLevel);
                intent1.putExtra("is_recover", mcuVo.isRecover);
                startActivity(intent1);
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scene;
    }

    private void initScenes() {
        String[] sceneTitles = getResources().getStringArray(R.array.modet_scene);
        // Each key of this sparse array is a 1-based index into the modet_scene string array, so
        // key 1 picks sceneTitles[0]; keyAt walks the keys in ascending order.
        SparseArray resources = ResourceMaps.getSceneResources();
        for (int i = 0; i < resources.size(); i++) {
            int key = resources.keyAt(i);
            sceneNames.add(sceneTitles[key - 1]);
        }
        List<CustomizeVo> customizeVoList = CustomizeVoDao.getInstance().listByUserName(MyApplication.instance.currentUser.userName);
        for (int i=0;i<customizeVoList.size();i++){
            CustomizeVo model = customizeVoList.get(i);
            sceneNames.add(model.customize_name);
        }
        // Sentinel row that must stay last: getItemViewType and insertScene both rely on it
        // sitting at size() - 1.
        sceneNames.add("[ + ]");
    }

    private void addCustomScene(String sceneName) {
        List<CustomizeVo> customizeVoList = CustomizeVoDao.getInstance().listByUserName(MyApplication.instance.currentUser.userName);
        // sceneNames.size() - 5 is taken as the number of custom rows already shown, assuming four
        // built-in rows plus the "[ + ]" row; e.g. 4 built-ins + 2 customs + 1 = 7, 7 - 5 = 2, so
        // a third saved scene in the DAO triggers one insert. At most one row is added per call.
        if (customizeVoList != null && customizeVoList.size() > sceneNames.size() -5 && adapter != null) {
            CustomizeVo customizeVo = customizeVoList.get(customizeVoList.size() - 1);
            // A non-empty name from the editor result wins; otherwise the name of the last DAO
            // entry is used, as when onRestart passes an empty string.
            if (!TextUtils.isEmpty(sceneName)) {
                adapter.insertScene(sceneNames.size(), sceneName);
            }else {
                adapter.insertScene(sceneNames.size(), customizeVo.customize_name);
            }
        }
    }

    private void setupViews(){
        titleBar = TitleBar.getTitleBar(this);
        topBar = findViewById(R.id.rl_top_bar);
        recyclerView = findViewById(R.id.recyclerView);

        headPortrait = findViewById(R.id.user_head_portrait);
        userNameView = findViewById(R.id.user_name);
        userNameView.setTextColor(getResources().getColor(R.color.mode_scene));
        //头像
        headPortrait.setImageResource(R.drawable.main_scene);
        userNameView.setText(getString(R.string.scene));

        // A gender value of 2 selects the bur_title colour for both bars; any other value selects
        // bur_title_man.
        if(MyApplication.instance.currentUser.gender == 2){
            titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
            topBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
        }else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
            topBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
        }
        titleBar.setTitle("");
        titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        titleBar.setLeftButtonVisible(View.VISIBLE);
        titleBar.setRightButtonVisible(View.INVISIBLE);
        titleBar.setRightLeftButtonVisible(View.INVISIBLE);
        // Only the left button is visible and it closes the screen; the two right-side handlers
        // are empty.
        titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onMenuLeftClick() {
                finish();
            }

            @Override
            public void onRightLeftClick() {


            }

            @Override
            public void onRightClick() {

            }

        });
    }

    private void initAdapter(){
        // Passes sceneNames itself rather than a copy, so adapter edits change the list that
        // addCustomScene counts.
        adapter = new SceneAdapter(this, sceneNames);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    public void registerSuccessReceiver(){
        if (intentFilter == null){
            intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_BLUE_CONNET_SUCCESS");
            registerReceiver(successReceiver, intentFilter);
        }
    }

    public class SceneAdapter extends RecyclerView.Adapter {
        LayoutInflater inflater;
        List<String> scenes;

        public SceneAdapter(Context context, List<String> scenes) {
            inflater = LayoutInflater.from(context);
            this.scenes = scenes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both row types inflate the same recycler_scene layout; type 1 gets SceneItemHolder
            // and type 0, the last row, gets AddSceneHolder.
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.recycler_scene, parent, false);
                return new SceneItemHolder(view);
            } else {
                View view = inflater.inflate(R.layout.recycler_scene, parent, false);
                return new AddSceneHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SceneItemHolder) {
                ((SceneItemHolder) holder).bind(position);
            } else {
                ((AddSceneHolder) holder).bind(position);
            }
        }

        @Override
        public int getItemCount() {
            return scenes.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the final position is the add row; with a single entry, just "[ + ]", position
            // 0 is type 0.
            return position == scenes.size() - 1 ? 0 : 1;
        }

        // Inserts before the trailing "[ + ]" entry
        public void insertScene(int index, String newScene) {

            // index is expected to be the list size, so index - 1 is the sentinel's slot; e.g.
            // with size 7 the name goes to 6 and "[ + ]" moves to 7, so no existing scene row
            // changes position.
            scenes.add(index - 1, newScene);
            notifyItemInserted(index - 1);
        }

        /**
         * 删除场景
         * @param position
         */
        public void removeScene(int position){
            scenes.remove(position);
            // Rebinds every row instead of notifying a single removal, so each click listener
            // below captures its new position after later rows shift up.
            notifyDataSetChanged();
        }


        class SceneItemHolder extends RecyclerView.ViewHolder {

            public TextView sceneText;
            public ImageButton editButton;
            public ImageButton deleteButton;

            public SceneItemHolder(View itemView) {
                super(itemView);
                sceneText = itemView.findViewById(R.id.subText);
                editButton = itemView.findViewById(R.id.but_edit);
                deleteButton = itemView.findViewById(R.id.but_del);
            }

            /**
             * position is captured as a final value by the listeners below, so it stays valid only
             * until the list shifts and the row is bound again.
             */
            public void bind(final int position) {
                // Positions 0 to 3 are the built-in scenes, which cannot be edited or deleted. A
                // recycled holder shows the buttons again for a custom scene.
                if (position < 4 || position == scenes.size()-1){
                    editButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                }
                sceneText.setText(scenes.get(position));
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SceneActivity.this, SceneCustomizeActivity.class);
                        intent.putExtra("isEdit", true);
                        intent.putExtra("position",position);
                        intent.putExtra("sceneName", scenes.get(position));
                        // Request code 34 is the one onActivityResult acts on; the editor's result
                        // may carry a new scene name.
                        startActivityForResult(intent, 34);
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Finds the user's saved rows by the displayed name and deletes them in
                        // one transaction; the list row is removed only when the transaction
                        // reports success, so a failed delete leaves the screen unchanged.
                        List<CustomizeVo> customizeVoList = CustomizeVoDao.getInstance().listByUserAndName(MyApplication.instance.currentUser.userName, scenes.get(position));
                        boolean  result = CustomizeVoDao.getInstance().runInTransaction(customizeVoList, CustomizeVoDao.DELETE,"");
                        if (result){
                            removeScene(position);
                        }

                    }
                });

                sceneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        // Positions above 3 are custom scenes and are opened by name; positions 0
                        // to 3 are built-in and go to the general treatment screen with mode 6 and
                        // their list position.
                        if(position > 3){
                            if(MyApplication.instance.wiredMode){
                                intent = new Intent(SceneActivity.this, TreatSceneActivity.class);
                            }else{
                                intent =new Intent(SceneActivity.this, TreatBluetoothSceneActivity.class);
                            }
                            intent.putExtra("sceneName", scenes.get(position));
                        }else {
                            if(MyApplication.instance.wiredMode){
                                intent = new Intent(SceneActivity.this, TreatActivity.class);
                            }else{
                                intent =new Intent(SceneActivity.this, TreatBluetoothActivity.class);
                            }
                            intent.putExtra("modeSelectNub", 6);
                            intent.putExtra("scenePosition", position);
                        }
                        startActivity(intent);

                    }
                });
            }
        }

        class AddSceneHolder extends RecyclerView.ViewHolder {
            TextView sceneText;
            ImageButton editButton;
            ImageButton deleteButton;

            public AddSceneHolder(View itemView) {
                super(itemView);
                 sceneText = itemView.findViewById(R.id.subText);
                editButton = itemView.findViewById(R.id.but_edit);
                deleteButton = itemView.findViewById(R.id.but_del);
            }

            public void bind(int position) {
                sceneText.setText(scenes.get(position));
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                sceneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                                // Started without a result, so a scene saved here reaches the list
                                // through onRestart calling addCustomScene; the isNewVersion flag
                                // this screen received is passed on.
                                Intent intent = new Intent(SceneActivity.this, SceneCustomizeActivity.class);
                                intent.putExtra("isNewVersion", getIntent().getBooleanExtra("isNewVersion", false));
                                startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only edit results (request 34) that carry data are handled, and a row is added only when
        // the editor sets isUpdatName; any exception while reading extras or inserting is printed
        // and swallowed.
        if (34 ==  requestCode && null != data) {
            try {
                String sceneName = data.getStringExtra("resultName");
                boolean isUpdatName = data.getBooleanExtra("isUpdatName", false);
                if(isUpdatName) {
                    addCustomScene(sceneName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onBackPressed() {
        // An open pager is closed first: one back press hides, empties and drops it, and the next
        // press finishes the screen.
        if (viewPager != null) {
            viewPager.setVisibility(View.GONE);
            viewPager.removeAllViews();
            viewPager = null;
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in registerSuccessReceiver.
        unregisterReceiver(successReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the user comes back after this screen was stopped; the empty name makes
        // addCustomScene use the newest saved scene, and it adds a row only if the DAO holds more
        // custom scenes than the list shows.
        addCustomScene("");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
