/*
 * Lists the signed-in user's saved treatment favorites and opens the wired or Bluetooth treatment
 * screen for the row tapped. onCreate colours the header by the user's gender, runs a cleanup
 * delete, loads the list into FavoritesAdapter, and registers a receiver that closes the screen on
 * the broadcast MyApplication sends when a USB device is removed. When started with isNewVersion,
 * it also forwards an McuDataVo record straight to a treatment screen, together with a matching
 * favorite. The activity and the adapter share one List instance, so deleting a row shrinks the
 * list that onRestart compares against.
 */
package com.normetia.hc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.model.FavoriteVo;
import com.normetia.hc.model.FavoriteVoDao;
import com.normetia.hc.model.McuDataVo;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ResourceMaps;
import com.normetia.hc.view.TitleBar;

import java.util.HashMap;
import java.util.List;

/**
 * 我的收藏
 */
public class FavoriteActivity extends AppCompatActivity {
	
	public TitleBar titleBar;
	private ImageView headImage;
	private TextView nameText;
	private RelativeLayout topBar;
	private RecyclerView recyclerView;
	/**
	 * The same List object the adapter holds, so removals made through a row's delete button are
	 * reflected here too.
	 */
	private List<FavoriteVo> favorites;
	private FavoritesAdapter adapter;

	/**
	 * 初始化控件
	 */
	private void initViews() {
		titleBar = TitleBar.getTitleBar(FavoriteActivity.this);
		topBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		headImage = (ImageView) findViewById(R.id.user_head_portrait);
		nameText = (TextView) findViewById(R.id.user_name);
		nameText.setTextColor(getResources().getColor(R.color.mode_favorite));
		headImage.setImageResource(R.drawable.favorite_s);
		nameText.setText(getString(R.string.my_favorite));

		// currentUser must already be set. Gender 2 picks the bur_title colour, and every other
		// value picks bur_title_man.
		if (MyApplication.instance.currentUser.gender == 2) {
			topBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
			titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
		} else {
			topBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
			titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
		}

		titleBar.setTitle("");
		titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
		titleBar.setLeftButtonVisible(View.VISIBLE);
		titleBar.setRightButtonVisible(View.INVISIBLE);
		titleBar.setRightLeftButtonVisible(View.INVISIBLE);
		titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener(){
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
	 * Reloads from the database and replaces the adapter rather than updating it; it runs at
	 * start-up and from onRestart when the count differs.
	 */
	private void initList() {
		favorites = FavoriteVoDao.getInstance().listRecentByUserName(
				MyApplication.instance.currentUser.userName);
		adapter = new FavoritesAdapter(this, favorites);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
	}
	
	/**
	 * 蓝牙链接接口
	 * */
	
	private IntentFilter blueFilter;

	/**
	 * The null check keeps the receiver from being registered twice; onDestroy unregisters it.
	 */
	public void registerBlueReceiver() {
		if (blueFilter == null) {
			blueFilter = new IntentFilter();
			blueFilter.addAction("ACTION_BLUE_CONNET_SUCCESS");
			registerReceiver(blueReceiver, blueFilter);
		}
	}
	
	private final BroadcastReceiver blueReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("ACTION_BLUE_CONNET_SUCCESS")) {
				FavoriteActivity.this.finish();
			} 
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		PrefsUtils.loadUserCredentials();
		setContentView(R.layout.activity_favorite);
		initViews();

		// Runs before initList, so the favorites read afterwards no longer include whatever this
		// call removes.
		FavoriteVoDao.getInstance().deleteBySelect(2);
		initList();
		registerBlueReceiver();

		// Forwarding happens only when the serializable extra holds a record; without it, nothing
		// is started.
		if(getIntent().getBooleanExtra("isNewVersion", false))
		{
			Intent intent = new Intent();
			McuDataVo recordMcuData	= (McuDataVo) this.getIntent().getSerializableExtra("serializable");

			if (recordMcuData != null) {
				if(MyApplication.instance.wiredMode)
				{
					intent.setClass(this, TreatActivity.class);
				}else
				{
					intent.setClass(this, TreatBluetoothActivity.class);
				}
			
			intent.putExtra("modeSelectNub",  recordMcuData.modeSelect);
			intent.putExtra("is_recover",     recordMcuData.isRecover);
			intent.putExtra("currentLevelValue", recordMcuData.currentLevel);        
			// The stored treat type is shifted down by one, so a record with modeTreatType 3 sends
			// 2.
			intent.putExtra("modeTreatTypeNub",  recordMcuData.modeTreatType-1);
			
			 // The lookup uses modeSelectTwo, not modeSelect, plus the position and treat type. If
			 // nothing matches, the user's latest favorite is used; if the user has no favorites
			 // at all, the treatment screen is not opened.
			 FavoriteVo vo = FavoriteVoDao.getInstance().findByMode(
					  MyApplication.instance.currentUser.userName,
		              recordMcuData.modeSelectTwo, recordMcuData.modePosition, 
		              recordMcuData.modeTreatType);
			 
			 if(vo==null)
             {
				 vo = FavoriteVoDao.getInstance().findLatestByUserName(MyApplication.instance.currentUser.userName);
             }
       
			 if(vo != null)
			 {
			     intent.putExtra("favoriteVo", vo);
			     startActivity(intent);
			 }
		   }
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerBlueReceiver call made in onCreate.
		unregisterReceiver(blueReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only a change in the number of favorites triggers initList; a reloaded list of the same
		// size leaves the current adapter in place.
		List<FavoriteVo> tempFacorites = FavoriteVoDao.getInstance().listRecentByUserName(
				MyApplication.instance.currentUser.userName
        );
        if(tempFacorites != null) {
            if(tempFacorites.size() != favorites.size()) {
                initList();
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * A raw RecyclerView.Adapter, so onBindViewHolder casts each holder to the FavoriteViewHolder
	 * built in createHolder.
	 */
	public class FavoritesAdapter extends RecyclerView.Adapter {
		List<FavoriteVo> favorites;

        LayoutInflater inflater;
        Resources resources;

		public FavoritesAdapter(Context context, List<FavoriteVo> list) {
            resources = getResources();
			inflater = LayoutInflater.from(context);
			this.favorites = list;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return createHolder(parent, viewType);
		}

		public FavoriteViewHolder createHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(
					R.layout.recycler_favorite, parent, false);
			return new FavoriteViewHolder(view);
		}

		@Override
		public void onBindViewHolder(
				RecyclerView.ViewHolder holder, int position) {

			bindHolder((FavoriteViewHolder) holder, position);
		}

		public void bindHolder(FavoriteViewHolder holder, int position) {
			
			holder.bind(favorites.get(position), position);
			
		}

		/**
		 * Swaps in the list and redraws every row; the delete button passes back the same list
		 * after removing an item from it.
		 */
		public void setFavorites(List<FavoriteVo> favorites) {
			this.favorites = favorites;
			notifyDataSetChanged();
		}

		class FavoriteViewHolder extends RecyclerView.ViewHolder {
			public TextView subText;
			public ImageButton deleteBtn;

			public FavoriteViewHolder(View itemView) {
				super(itemView);

				subText = (TextView) itemView.findViewById(R.id.subText);
				deleteBtn = (ImageButton) itemView.findViewById(R.id.but_del);
			}

			public void bind(final FavoriteVo favorite, final int position) {
				String[] modes;
                if (!TextUtils.isEmpty(MyApplication.instance.language)&&"JP".equalsIgnoreCase(MyApplication.instance.language)){
                    modes = FavoriteActivity.this.getResources()
                            .getStringArray(R.array.mode_select_ja);
                }else {
                    modes = FavoriteActivity.this.getResources()
                            .getStringArray(R.array.mode_select);
                }

				StringBuffer buffer = new StringBuffer();

				// mode_select is 1-based, so mode_select 2 reads modes[1].
				buffer.append(modes[favorites.get(position).mode_select - 1]);
				buffer.append(" - ");

                String[] modes_position = null;
                HashMap<String, Integer> modePosition = null;
                // Each of modes 1 to 4 pairs a label array with a map from the stored position key
                // to an index in that array. Any other mode leaves both null, and the position
                // segment is skipped.
                switch (favorites.get(position).mode_select) {
                    case 1://常规
                        modes_position = resources.getStringArray(R.array.modet_posniont_relax);
                        modePosition = ResourceMaps.getBodyPartIndexes();
                        break;
                    case 2://美容
                        modes_position = resources.getStringArray(R.array.modet_posniont_beauty);
                        modePosition = ResourceMaps.getBeautyIndexes();
                        break;
                    case 3://塑型
                        modes_position = resources.getStringArray(R.array.modet_posniont_body_shaping);
                        modePosition = ResourceMaps.getSlimIndexes();
                        break;
                    case 4://运动
                        modes_position = resources.getStringArray(R.array.modet_posniont_fitness);
                        modePosition = ResourceMaps.getFitnessIndexes();
                        break;
                }
                if(modes_position!=null&&modePosition!=null){
                    buffer.append(modes_position[modePosition.get(favorites.get(position).mode_position)]);
                    buffer.append(" - ");
                }

                // Only mode 1 adds a treatment-type label, which is also looked up 1-based.
                if(favorites.get(position).mode_select==1) {
                    String[] MssageType = resources.getStringArray(R.array.modet_treat_type);
                    buffer.append(MssageType[favorites.get(position).mode_treat_type - 1]);
                    buffer.append(" - ");
                }
				// Example: mode 1 with treat type 2 and duration 15 yields the mode label, the
				// position label, the second treat label and "15". These are joined by " - ",
				// followed by the minute string and, because 15 is greater than 1, the plural
				// suffix.
				buffer.append(favorites.get(position).duration);
				buffer.append(getString(R.string.minute));
				if (favorites.get(position).duration > 1)
					buffer.append(getString(R.string.s));

				subText.setText(buffer.toString());
				deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Removes the entry from the shared list and redraws all rows, then
						// deletes the database record.
						favorites.remove(position);
                        adapter.setFavorites(favorites);
						FavoriteVoDao.getInstance().delete(favorite);
					}

				});

				subText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = null;
						if (MyApplication.instance.wiredMode) {
							 intent = new Intent(
								FavoriteActivity.this, TreatActivity.class);
						} else {
							 intent = new Intent(
									FavoriteActivity.this, TreatBluetoothActivity.class);
						}
						// A tapped row always sends modeSelectNub 5 with the favorite, whereas the
						// isNewVersion path in onCreate forwards the record's own mode number.
						intent.putExtra("modeSelectNub", 5);
						intent.putExtra("favoriteVo", favorite);
						startActivity(intent);
					}

				});
			}

		}

		@Override
		public int getItemCount() {
			return favorites.size();
		}
	}

}
