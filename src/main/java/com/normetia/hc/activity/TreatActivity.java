/*
 * Runs the treatment screen for a USB device. It reads the chosen mode, position and treatment
 * type from the launching intent, binds UsbTreatService, and turns button presses into commands
 * sent through that service. The service holds the session state the screen shares with
 * RetryHandler: minutes, remaining seconds, run mode and the ready flag. The activity keeps level,
 * treatType and modePosition, which sendTreatParams combines into a program code and step value.
 * The service posts status codes back to RetryHandler, which updates the time arc, resends or
 * pauses, resets the screen at session end and handles unplugging. saveTreatRecord writes the
 * session out after type changes, level changes during a run, and on start, pause, stop and exit.
 */
package com.normetia.hc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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

public class TreatActivity extends BaseActivity implements View.OnClickListener{
	private String tag = TreatActivity.class.getSimpleName();
	/**
	 * Labels for the five treatment types, filled in setupViews; index i pairs with
	 * selectTreatType(i) and with treatType i + 1.
	 */
	public TextView[] treatTypeTexts = new TextView[5];
	/**
	 * Mode number from the intent extra modeSelectNub. 5 means the settings come from a FavoriteVo
	 * extra, 6 means a scene with a fixed duration, and 1 to 4 pick the position tables in
	 * loadModeConfig.
	 */
	private int modeSelect = 0;
	/**
	 * Key into the position maps chosen in loadModeConfig; the value "mask" is what isMaskMode and
	 * applyModeDuration test.
	 */
	private String modePosition = "";
	/**
	 * One-based treatment type from 1 to 5; selectTreatType takes the zero-based index, so the two
	 * differ by one throughout.
	 */
	private int treatType = 1;
	/**
	 * Intensity level, kept at 1 or more; onClick caps it at 25, or at 5 for mode 2 directly or
	 * through a favorite.
	 */
	private int level = 1;
	/**
	 * Read only for mask sessions: true means a 15-minute mask session and false the 10-minute
	 * default, which decides the duration used for favorite lookup and saving.
	 */
	private boolean isExtendedSession = false;
	private boolean isFavorite = false;
	/**
	 * Cleared in readExtrasAndBind when the current user's gender is 2; picks the male or female
	 * colours and icons.
	 */
	private boolean isMale = true;
	/**
	 * Set by serviceConnection once binding completes and cleared on disconnect; it owns the
	 * minutes, remaining seconds, run mode and ready flag.
	 */
	private UsbTreatService treatService;
	/**
	 * Drawable ids for the tutorial pager, chosen by loadModeConfig from mode and position;
	 * setupViewPager builds one page per entry.
	 */
	private int[] images;
	/**
	 * Maps a position key to a zero-based index, used to pick the name from a string array and to
	 * choose the image set.
	 */
	private HashMap<String, Integer> positionMaps = new HashMap<String, Integer>();
	/**
	 * Maps a position key to a drawable name, which is resolved to a resource id with
	 * getIdentifier.
	 */
	private HashMap<String, String> iconMaps = new HashMap<String, String>();
	private String[] handPositon;
	private String model = Build.MANUFACTURER;
	/**
	 * Service-dependent setup happens here because the bind callback arrives after initViews has
	 * finished, so treatService is not yet set while initViews runs.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			// The cast works because the service is bound in-process and returns its LocalBinder.
			treatService = ((UsbTreatService.LocalBinder) service).getService();
			if (treatService != null) {
				treatService.scanForDevice();
				treatService.setHandler(uiHandler);
				// Order matters: the time mode and default minutes must be in the service before
				// the arcs are drawn and before refreshFavoriteState looks up a favorite by the
				// current minutes.
				treatService.setTimeMode(getCurrentMode());
				applyModeDuration(modeSelect);
				updateArc(ArcKind.TIME);
				updateArc(ArcKind.LEVEL);
				refreshFavoriteState();
				// Recovering a session: the service goes straight to run mode 2, the button shows
				// pause, and level and type come from the intent. Example: modeTreatTypeNub 2
				// gives treatType 3 and selectTreatType(2), which highlights the press icon. The
				// time buttons are locked as in any run.
				if (getIntent().getBooleanExtra("is_recover", false)) {
					treatService.setMode(2);
					startButton.setText(getString(R.string.pause));
					level = getIntent().getIntExtra("currentLevelValue", 1);
					updateArc(ArcKind.LEVEL);
					treatType = getIntent().getIntExtra("modeTreatTypeNub", 0)+1;
					selectTreatType(treatType-1);
					setButtonsEnabled(false);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			treatService = null;
		}
	};
	public TitleBar titleBar;
	private RelativeLayout titleLayout;
	private Button stopButton, startButton;
	private LinearLayout treatTypeLayout,treatTypeTextLayout;

	private ArcAnimationTimeView timeArcView;
	private ArcAnimationLevelView levelArcView;

	private ImageView plusTimeButton, plusLevelButton;
	/**
	 * Long-press buttons that repeat their action while held; wired in bindRepeatButtons.
	 */
	private LongClickButton minusLevelButton;
	private LongClickButton minusTimeButton;
	private TextView timeText, levelText;

	private ViewPager vpMassage;
	private PageScroolIndexView scrollIndex;

	private ImageView ivUserHead;
	private TextView tvUserName;
	private ImageView treatTypeKneedImageView, treatTypeMassageImageView, treatTypePressImageView, treatTypeThumpImageView, treatTypeCombineImageView;

	/**
	 * Handed to the service in onServiceConnected; the service posts the status codes handled in
	 * RetryHandler.
	 */
	private RetryHandler uiHandler = new RetryHandler(this);
	
	StringBuffer sb = new StringBuffer();

	private ViewPager vpTutorial;

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; a message is dropped once the activity has been collected.
	 */
	private static class RetryHandler extends Handler {
		private final WeakReference<Activity> mActivity;
		public RetryHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final TreatActivity activity = (TreatActivity) mActivity.get();
			if (activity == null)
				return;
			// Codes from the service: 52 carries time progress, 51 asks for a resend of the
			// parameters, 50 counts toward the contact warning, 54 ends the session, 56 reports
			// the device unplugged, and 53 asks for the scene command.
			switch (msg.what) {
				case 52:
						// arg1 and arg2 are passed to the arc in the same (current, total) order
						// that updateArc uses.
						activity.timeArcView.setProgress(msg.arg1, msg.arg2);
					break;
				case 51:
					// Resends at most once every 3 seconds, and only when the service is ready;
					// lastRetryTime starts at 0, so the first resend goes through at once.
					// Otherwise the miss is counted, and on the sixth count since the last reset
					// (retryCount > 5) the session is paused, a zero command is sent and the count
					// restarts.
					if(System.currentTimeMillis() - activity.lastRetryTime > 3 * 1000
							&& activity.treatService.isReady()) {
						activity.sendTreatParams();
						activity.lastRetryTime = System.currentTimeMillis();
					} else {
						activity.retryCount++;
						if(activity.retryCount > 5) {
							activity.pauseTreatment();
							activity.treatService.sendCommand(0, 0L);
							activity.retryCount = 0;
						}
					}
					break;
				case 50:
					// Shares retryCount with code 51. Start resets the count to 0, so the third of
					// these messages pauses a running session and shows the contact message chosen
					// by isMaskMode. Outside mode 2 the count keeps growing with no action.
					activity.retryCount++;
					if(activity.retryCount > 2) {
						if(activity.treatService.getMode() == 2) {
							activity.pauseTreatment();
							// Created once and reused; only its text changes.
							if (activity.customizeDialog == null)
								activity.customizeDialog = new AddCustomizeTreatDialog(activity);
							String message = null;
							if(activity.isMaskMode())
								message = activity.getString(R.string.show_check_mask_and_skin);
							else
								message = activity.getString(R.string.connection_between_gel_pad_and_skin);
							activity.customizeDialog.setContent(message);
							activity.customizeDialog.show();
							activity.retryCount = 0;
						}
					}
					break;
				// This resets the screen to idle after a session ends: the default duration for
				// the mode is restored, the level returns to 1, and the time buttons are unlocked.
				// The order matters because applyModeDuration must set the minutes before the time
				// arc is redrawn.
				case 54:
					ActivityHelper.reset(activity);
					activity.startButton.setText(activity.getString(R.string.start));
					// Sends the same zero command as the retry path before the service is put back
					// in mode 1.
					activity.treatService.sendCommand(0, 0L);
					activity.applyModeDuration(activity.modeSelect);
					activity.updateArc(ArcKind.TIME);
					activity.treatService.setMode(1);
					activity.level = 1;
					activity.updateArc(ArcKind.LEVEL);
					activity.setButtonsEnabled(true);
					break;
				case 56:
					// Pauses first so the service leaves the running mode. Tapping outside cannot
					// dismiss the dialog, so leaving goes through onConfirm, which saves with
					// isRecover false, broadcasts and finishes.
					activity.pauseTreatment();
					MessageDialog dialog = new MessageDialog(activity, new MessageDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							activity.saveTreatRecord(false);
							activity.sendConnectBroadcast();
							activity.finish();
						}
					}, activity.getString(R.string.toast_usb_device_pulled_out));
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					break;
				case 53:
					// The scene number defaults to 1, as in loadModeConfig; TreatmentHelper turns
					// it into the code sent with the current level's step value.
					int sceneMode = activity.getIntent().getIntExtra("scenePosition", 1);
					activity.treatService.sendCommand(TreatmentHelper.resolveServiceCode(activity.treatService, sceneMode), TreatmentHelper.getStepValue(activity.level, activity.isMaskMode()));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sets the header name, colour, icon and tutorial images for the chosen mode. Scene (6) and
	 * favorite (5) are handled first; for 5 the local selectedMode becomes the favorite's stored
	 * mode, so the position branches below run with that mode. Branches 1 to 3 return early and
	 * branch 4 is last.
	 */
	private void loadModeConfig() {
		modeSelect = getIntent().getIntExtra("modeSelectNub", 0);
		// for favorites the stored mode decides the layout, the field keeps 5
		int selectedMode = modeSelect;
		// Scene minutes are set here only if the service is already bound; applyModeDuration sets
		// the same values after binding. The time buttons are made unclickable and greyed because
		// scene durations are fixed.
		if (selectedMode == 6) {
			int scenePosition = getIntent().getIntExtra("scenePosition", 1);
			modePosition = (String) ResourceMaps.getSceneResources().get(scenePosition + 1, "scene_after_work");
			Resources resources = getResources();
			String[] sceneResources = resources.getStringArray(R.array.modet_scene);
			// Positions outside 0 to 3 leave images null, and setupViewPager then adds no pages.
			if (scenePosition == 0) {
				if (treatService != null)
					treatService.setMinutes(24);
				images = new int[]{R.drawable.shoulder_1};
			} else if (scenePosition == 1) {
				if (treatService != null)
					treatService.setMinutes(20);
				images = new int[]{R.drawable.waist_1};
			} else if (scenePosition == 2) {
				if (treatService != null)
					treatService.setMinutes(15);
				images = new int[]{R.drawable.thigh_1};
			} else if (scenePosition == 3) {
				if (treatService != null)
					treatService.setMinutes(15);
				images = new int[]{R.drawable.lower_limb_1};
			}
			tvUserName.setTextColor(getResources().getColor(R.color.mode_scene));
			tvUserName.setText(sceneResources[scenePosition]);
			ivUserHead.setImageResource(R.drawable.main_scene);
			plusTimeButton.setClickable(false);
			minusTimeButton.setClickable(false);
			plusTimeButton.setBackgroundResource(R.drawable.but_treatment_plus_invalid);
			minusTimeButton.setBackgroundResource(R.drawable.but_treatment_minus_invalid);
		} else if (selectedMode == 5) {
			FavoriteVo vo = (FavoriteVo) getIntent().getSerializableExtra(
					"favoriteVo");
			// Without the extra, this branch still sets isFavorite but keeps selectedMode at 5.
			// That matches none of the branches below, so only the type rows are hidden.
			if (vo != null) {
				selectedMode = vo.mode_select;
				modePosition = vo.mode_position;
				treatType = vo.mode_treat_type;
				if (treatService != null)
					treatService.setMinutes(vo.duration);
				// Stored types 1 to 5 map to icon indexes 0 to 4; any other value leaves the icons
				// as setupViews set them.
				switch (treatType) {
				case 1:
					selectTreatType(0);
					break;
				case 2:
					selectTreatType(1);
					break;
				case 3:
					selectTreatType(2);
					break;
				case 4:
					selectTreatType(3);
					break;
				case 5:
					selectTreatType(4);
					break;
				default:
					break;
				}
			}
			titleBar.setRightButtonImageResourceFontColor(getResources().getColor(R.color.subway_line_color_lhx));
			isFavorite = true;
		}
		// Only mode 1 shows the treatment-type rows. It also moves the page indicator above them
		// with a height of screenHeight / 26, for example 73 px on a 1920-px tall screen.
		if (selectedMode == 1) {
			treatTypeLayout.setVisibility(View.VISIBLE);
			treatTypeTextLayout.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams scroolLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, MyApplication.instance.screenHeight/26);
			scroolLp.addRule(RelativeLayout.ABOVE, R.id.ll_treat_type);
			scrollIndex.setLayoutParams(scroolLp);
		} else {
			treatTypeLayout.setVisibility(View.GONE);
			treatTypeTextLayout.setVisibility(View.GONE);
		}
		Resources resources = getResources();
		if (selectedMode == 1) {
			positionMaps = ResourceMaps.getBodyPartIndexes();
			iconMaps = ResourceMaps.getBodyPartResources();
			handPositon = AppConstants.bodyParts;
			// The icon name becomes a drawable id by name, so the icon map, index map and string
			// array must all hold an entry for modePosition.
			String iconPositon = iconMaps.get(modePosition);
			int resId = getResources().getIdentifier(iconPositon,
						AppConstants.resourceType, getPackageName());
			ivUserHead.setImageResource(resId);
			String[] relaxs = resources
					.getStringArray(R.array.modet_posniont_relax);
			tvUserName
					.setTextColor(getResources().getColor(R.color.mode_relax));
			tvUserName.setText(relaxs[positionMaps.get(modePosition)]);
			// The index is made one-based for the switch; for example, index 0 selects the three
			// shoulder images.
			switch (positionMaps.get(modePosition) + 1) {
			case 1:
				images = new int[] { R.drawable.shoulder_1,
						R.drawable.shoulder_2, R.drawable.shoulder_3 };
				break;
			case 2:
				images = new int[] { R.drawable.back_1 };
				break;
			case 3:
				images = new int[] { R.drawable.waist_1,
						R.drawable.waist_2,
						R.drawable.waist_3 };
				break;
			case 4:
				images = new int[] { R.drawable.arm_1 };
				break;
			case 5:
				images = new int[] { R.drawable.thigh_1,
						R.drawable.thigh_2,
						R.drawable.lower_limb_1_relax,
						R.drawable.lower_limb_2_relax };
				break;
			}
			return;
		} 
		if (selectedMode == 2) {
			positionMaps = ResourceMaps.getBeautyIndexes();
			iconMaps = ResourceMaps.getBeautyResources();
			handPositon = AppConstants.beautyItems;
			String iconPositon = iconMaps.get(modePosition);
			int resId = getResources().getIdentifier(iconPositon,
						AppConstants.resourceType, getPackageName());
			ivUserHead.setImageResource(resId);
			String[] beautys = resources
					.getStringArray(R.array.modet_posniont_beauty);
			tvUserName.setTextColor(getResources().getColor(R.color.mode_beauty));
			tvUserName.setText(beautys[positionMaps.get(modePosition)]);
			switch (positionMaps.get(modePosition) + 1) {
			case 1:
				images = new int[] { R.drawable.face_1
				};
				break;
			case 2:
				images = new int[] { R.drawable.face_1
				};
				break;
			case 3:
				images = new int[] { R.drawable.position_mask
				};
				break;
			}
			// A mask favorite stored with 15 minutes marks the session as extended; any other
			// duration keeps the 10-minute default.
			if(isMaskMode()){
				FavoriteVo vo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
				if(vo != null) {
					if(vo.duration == 15) {
						isExtendedSession = true;
						return;
					}
				}
			}
			return;
		} 
		if (selectedMode == 3) {
			positionMaps = ResourceMaps.getSlimIndexes();
			iconMaps = ResourceMaps.getSlimResources();
			handPositon = AppConstants.slimmingItems;
			String iconPositon = iconMaps.get(modePosition);
			int resId = getResources().getIdentifier(iconPositon,
						AppConstants.resourceType, getPackageName());
			ivUserHead.setImageResource(resId);
			String[] bodyShapings = resources
					.getStringArray(R.array.modet_posniont_body_shaping);
			tvUserName.setTextColor(getResources().getColor(R.color.mode_body_shaping));
			tvUserName.setText(bodyShapings[positionMaps.get(modePosition)]);
			switch (positionMaps.get(modePosition) + 1) {
			case 1:
				images = new int[] { R.drawable.abdomen_2,
						R.drawable.abdomen_3 };
				break;
			case 2:
				images = new int[] { R.drawable.back_1
				};
				break;
			case 3:
				images = new int[] { R.drawable.arm_4
				};
				break;
			case 4:
				images = new int[] { R.drawable.thigh_1,
						R.drawable.thigh_2,
						R.drawable.lower_limb_1,
						R.drawable.lower_limb_2 };
				break;
			case 5:
				images = new int[] { R.drawable.hip
				};
				break;
			case 6:
				images = new int[] { R.drawable.breast_1,
						R.drawable.breast_2 };
				break;
			}
			return;
		} 
		if (selectedMode == 4) {
			positionMaps = ResourceMaps.getFitnessIndexes();
			iconMaps = ResourceMaps.getFitnessResources();
			handPositon = AppConstants.fitnessParts;
			String iconPositon = iconMaps.get(modePosition);
			int resId = getResources().getIdentifier(iconPositon,
						AppConstants.resourceType, getPackageName());
			ivUserHead.setImageResource(resId);
			String[] fitness = resources
					.getStringArray(R.array.modet_posniont_fitness);
			tvUserName
					.setTextColor(getResources().getColor(R.color.mode_fitness));
			tvUserName.setText(fitness[positionMaps.get(modePosition)]);
			switch (positionMaps.get(modePosition) + 1) {
			case 1:
				images = new int[] { R.drawable.breast_3,
						R.drawable.breast_4 };
				break;
			case 2:
				images = new int[] { R.drawable.back_1
				};
				break;
			case 3:
				images = new int[] { R.drawable.abdomen_1,
						R.drawable.abdomen_2, R.drawable.abdomen_3 };
				break;
			case 4:
				images = new int[] { R.drawable.arm_1};
				break;
			case 5:
				images = new int[] { R.drawable.thigh_3,
						R.drawable.thigh_4 };
				break;
			case 6:
				images = new int[] { R.drawable.lower_limb_1,
						R.drawable.lower_limb_2 };
				break;
			}
		}
	}

	/**
	 * Checks whether the current settings are already a favorite for this user, then colours the
	 * title's right button and sets isFavorite to match. Mask sessions use the fixed 10 or 15
	 * minutes; other modes use the service's minutes and find nothing before binding. Example:
	 * treatType 2 at 10 minutes matches only a favorite stored with that mode, position, type 2
	 * and duration 10.
	 */
	private void refreshFavoriteState() {
		// Favorites are stored under their original mode, not 5, so the lookup uses the favorite's
		// mode_select.
		int modeSelectTwo = modeSelect;
		if (modeSelect == 5) {
			FavoriteVo extraVo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
			if (extraVo != null)
				modeSelectTwo = extraVo.mode_select;
		}
		FavoriteVo vo = null;
		if(isMaskMode()) {
			if(isExtendedSession) {
				vo = FavoriteVoDao.getInstance().findByModeAndDuration(
						MyApplication.instance.currentUser.userName,
						modeSelectTwo,
						modePosition,
						treatType,
						15);
			} else {
				vo = FavoriteVoDao.getInstance().findByModeAndDuration(
						MyApplication.instance.currentUser.userName,
						modeSelectTwo,
						modePosition,
						treatType,
						10);
			}
		} else {
			if (treatService != null) {
				vo = FavoriteVoDao.getInstance().findByModeAndDuration(
						MyApplication.instance.currentUser.userName,
						modeSelectTwo,
						modePosition,
						treatType,
						treatService.getMinutes());
			}
		}
		if (vo != null) {
			titleBar.setRightButtonImageResourceFontColor(
					getResources().getColor(R.color.subway_line_color_lhx));
			isFavorite = true;
		} else {
			// Not a favorite: go back to the gender colour used elsewhere on the screen.
			if (isMale)
				titleBar.setRightButtonImageResourceFontColor(
						getResources().getColor(R.color.et_focus));
			else
				titleBar.setRightButtonImageResourceFontColor(
						getResources().getColor(R.color.treat_font));
			isFavorite = false;
		}
	}

	/**
	 * Marks the service not ready and in mode 3, so code 51 counts misses instead of resending and
	 * the start button acts as resume.
	 */
	private void pauseTreatment() {
		treatService.setReady(false);
		treatService.setMode(3);
		if (startButton != null) {
			startButton.setText(getString(R.string.resume));
		}
	}

	/**
	 * Selects which of the two arcs updateArc redraws.
	 */
	public enum ArcKind {
		TIME,
		LEVEL
	}

	/**
	 * Redraws one arc from the service's minutes or the current level. Mode 2, directly or through
	 * a favorite, uses a 19-minute and 6-level scale; other modes use 39 minutes and 33 levels.
	 * Example: 10 minutes outside mode 2 gives 600 of 2340 seconds. A missing favorite extra
	 * leaves the arc unchanged.
	 */
	private void updateArc(ArcKind kind) {
		if(treatService == null) {
			return;
		}
		switch (kind) {
			case TIME:
				if (modeSelect == 2) {
					timeArcView.setProgress(treatService.getMinutes() * 60, 60 * 19);
				} else if (modeSelect == 5) {
					FavoriteVo serializableExtra = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
					if (serializableExtra == null)
						return;
					if (serializableExtra.mode_select == 2) {
						timeArcView.setProgress(treatService.getMinutes() * 60, 60 * 19);
					} else {
						timeArcView.setProgress(treatService.getMinutes() * 60, 60 * 39);
					}
				} else {
					if (treatService != null)
						timeArcView.setProgress(treatService.getMinutes() * 60, 60 * 39);
				}
				break;
			case LEVEL:
				if (modeSelect == 2) {
					levelArcView.setProgress(level, 6);
				} else if (modeSelect == 5) {
					FavoriteVo serializableExtra = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
					if (serializableExtra == null)
						return;
					if (serializableExtra.mode_select == 2) {
						levelArcView.setProgress(level, 6);
					} else {
						levelArcView.setProgress(level, 33);
					}
				} else {
					levelArcView.setProgress(level, 33);
				}
				break;
			default:
			break;
		}
	}

	/**
	 * Locks or unlocks only the two time buttons, swapping their drawables for greyed versions;
	 * the level buttons stay active during a run.
	 */
	private void setButtonsEnabled(boolean enabled) {
		if (enabled) {
			plusTimeButton.setBackgroundResource(R.drawable.but_treatment_plus_selector);
			minusTimeButton.setBackgroundResource(R.drawable.but_treatment_minus_selector);
		} else {
			plusTimeButton.setBackgroundResource(R.drawable.but_treatment_plus_invalid);
			minusTimeButton.setBackgroundResource(R.drawable.but_treatment_minus_invalid);
		}
		plusTimeButton.setEnabled(enabled);
		minusTimeButton.setEnabled(enabled);
	}
	
	/**
	 * Writes the session as an McuDataVo with a fixed id of 1: mode, the favorite's original mode,
	 * position, type, level, the service's run mode and the scene. isReStart is stored as
	 * isRecover; callers pass true on type, level, start and resume changes and false on pause,
	 * stop and exit. Does nothing while unbound.
	 */
	private void saveTreatRecord(boolean isReStart) {
		if (treatService != null) {
			McuDataVo vo = new McuDataVo();
			vo.id = 1;
			vo.modeSelect = modeSelect;
			if (modeSelect == 5) {
				FavoriteVo serializableExtra = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
				if (serializableExtra != null) {
					vo.modeSelectTwo = serializableExtra.mode_select;
				}
			}
			vo.modePosition = modePosition;
			vo.modeTreatType = treatType;
			vo.currentLevel = level;
			vo.butType = treatService.getMode();
			vo.isRecover = isReStart;
			vo.scenePosition = getIntent().getIntExtra("scenePosition", 1);
			McuDataDao.getInstance().save(vo);
		}
	}

	/**
	 * Resets all five icons and labels to their normal look, then highlights the given zero-based
	 * index with the gender's icon and colour; values outside 0 to 4 leave all five reset. It does
	 * not change treatType, so callers set that themselves.
	 */
	private void selectTreatType(int treatType) {
		treatTypeKneedImageView.setImageResource(R.drawable.knead);
		treatTypeMassageImageView.setImageResource(R.drawable.massage);
		treatTypePressImageView.setImageResource(R.drawable.press);
		treatTypeThumpImageView.setImageResource(R.drawable.thump);
		treatTypeCombineImageView.setImageResource(R.drawable.combine);
		for (int i = 0; i < treatTypeTexts.length; i++) {
			treatTypeTexts[i].setTextColor(getResources().getColor(R.color.et_normal));
		}
		switch (treatType) {
		case 0:
			if (isMale) {
				treatTypeKneedImageView.setImageResource(R.drawable.knead_male);
				treatTypeTexts[0].setTextColor(getResources().getColor(R.color.et_focus));
			} else {
				treatTypeKneedImageView.setImageResource(R.drawable.knead_female);
				treatTypeTexts[0].setTextColor(getResources().getColor(R.color.treat_font));
			}
			break;
		case 1:
			if (isMale) {
				treatTypeTexts[1].setTextColor(getResources().getColor(R.color.et_focus));
				treatTypeMassageImageView.setImageResource(R.drawable.massage_male);
			} else {
				treatTypeTexts[1].setTextColor(getResources().getColor(R.color.treat_font));
				treatTypeMassageImageView.setImageResource(R.drawable.massage_female);
			}
			break;
		case 2:
			if (isMale) {
				treatTypeTexts[2].setTextColor(getResources().getColor(R.color.et_focus));
				treatTypePressImageView.setImageResource(R.drawable.press_male);
			} else {
				treatTypeTexts[2].setTextColor(getResources().getColor(R.color.treat_font));
				treatTypePressImageView.setImageResource(R.drawable.press_female);
			}
			break;
		case 3:
			if (isMale) {
				treatTypeThumpImageView.setImageResource(R.drawable.thump_male);
				treatTypeTexts[3].setTextColor(getResources().getColor(R.color.et_focus));
			} else {
				treatTypeThumpImageView.setImageResource(R.drawable.thump_female);
				treatTypeTexts[3].setTextColor(getResources().getColor(R.color.treat_font));
			}
			break;
		case 4:
			if (isMale) {
				treatTypeCombineImageView.setImageResource(R.drawable.combine_male);
				treatTypeTexts[4].setTextColor(getResources().getColor(R.color.et_focus));
			} else {
				treatTypeCombineImageView.setImageResource(R.drawable.combine_female);
				treatTypeTexts[4].setTextColor(getResources().getColor(R.color.treat_font));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Puts the default duration for a mode into the service, and does nothing until bound.
	 * Examples: mode 3 gives 5 minutes; mode 2 gives 10 for mask and 1 otherwise; a favorite gives
	 * its stored duration; scene positions 0 to 3 give 24, 20, 15 and 15. Unlisted modes and
	 * positions leave the minutes as they were.
	 */
	private void applyModeDuration(int modeSelect) {
		if(treatService == null)
			return;
		switch (modeSelect) {
			case 1:
				treatService.setMinutes(10);
				break;
			case 3:
				treatService.setMinutes(5);
				break;
			case 4:
				treatService.setMinutes(10);
				break;
			case 2:
				if("mask".equals(modePosition)){
					treatService.setMinutes(10);
				} else {
					treatService.setMinutes(1);
				}
				break;
			case 5:
				FavoriteVo vo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
				treatService.setMinutes(vo.duration);
				break;
			case 6:
				int scenePosition = getIntent().getIntExtra("scenePosition", 1);
				switch (scenePosition) {
					case 0:
						treatService.setMinutes(24);
						break;
					case 1:
						treatService.setMinutes(20);
						break;
					case 2:
						treatService.setMinutes(15);
						break;
					case 3:
						treatService.setMinutes(15);
						break;
					default:
					break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Program code saved on pause; resume compares it with the current code to choose between a
	 * full resend and a single resume value.
	 */
	int savedTreatCode = 0;
	/**
	 * Counter shared by handler codes 50 and 51; start resets it to 0.
	 */
	int retryCount = 2;
	/**
	 * Time of the last resend from code 51, in milliseconds from System.currentTimeMillis.
	 */
	private long lastRetryTime = 0;
	/**
	 * Created on first use in code 50 and reused afterwards.
	 */
	private AddCustomizeTreatDialog customizeDialog;

	/**
	 * Reads mode, position and gender before setupViews needs them, then starts binding; binding
	 * completes later in serviceConnection. BIND_AUTO_CREATE creates the service if it is not
	 * running.
	 */
	private void readExtrasAndBind() {
		modeSelect = getIntent().getIntExtra("modeSelectNub", 0);
		modePosition = getIntent().getStringExtra("modetPosniontNub");
		if (MyApplication.instance.currentUser != null) {
			if (MyApplication.instance.currentUser.gender == 2)
				isMale = false;
		}
		Intent serviceIntent = new Intent(this, UsbTreatService.class);
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Finds views, wires listeners and applies gender colours and language labels. It depends on
	 * isMale and modeSelect from readExtrasAndBind and must run before loadModeConfig, which
	 * writes into tvUserName and ivUserHead.
	 */
	private void setupViews() {
		// 标题栏
		titleBar = TitleBar.getTitleBar(this);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_top_bar);
		stopButton = (Button) findViewById(R.id.but_stop);
		startButton = (Button) findViewById(R.id.but_start);
		treatTypeLayout = (LinearLayout) findViewById(R.id.ll_treat_type);
		treatTypeTextLayout = (LinearLayout) findViewById(R.id.ll_treat_type_text);
		plusTimeButton = (ImageView) findViewById(R.id.but_time_plus);
		minusTimeButton = (LongClickButton) findViewById(R.id.img_time_minus);
		plusLevelButton = (ImageView) findViewById(R.id.but_level_plus);
		minusLevelButton = (LongClickButton) findViewById(R.id.img_level_minus);
		treatTypeKneedImageView = (ImageView) findViewById(R.id.img_treat_type_kneed);
		treatTypeMassageImageView = (ImageView) findViewById(R.id.img_treat_type_massage);
		treatTypePressImageView = (ImageView) findViewById(R.id.img_treat_type_press);
		treatTypeThumpImageView = (ImageView) findViewById(R.id.img_treat_type_thump);
		treatTypeCombineImageView = (ImageView) findViewById(R.id.img_treat_type_combine);
		timeArcView = (ArcAnimationTimeView) findViewById(R.id.view_arc_time);
		levelArcView = (ArcAnimationLevelView) findViewById(R.id.view_arc_level);
		vpMassage = (ViewPager) findViewById(R.id.viewpager_treat_massage);
		scrollIndex = (PageScroolIndexView) findViewById(
				R.id.scroolIndexView);

		// 文字
		timeText = (TextView) findViewById(R.id.text_time);
		levelText = (TextView) findViewById(R.id.text_level);

		plusTimeButton.setOnClickListener(this);
		minusTimeButton.setOnClickListener(this);
		plusLevelButton.setOnClickListener(this);
		minusLevelButton.setOnClickListener(this);
		bindRepeatButtons();
		stopButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		treatTypeKneedImageView.setOnClickListener(this);
		treatTypeMassageImageView.setOnClickListener(this);
		treatTypePressImageView.setOnClickListener(this);
		treatTypeThumpImageView.setOnClickListener(this);
		treatTypeCombineImageView.setOnClickListener(this);
		
		ivUserHead = (ImageView) findViewById(R.id.user_head_portrait);
		tvUserName = (TextView) findViewById(R.id.user_name);

		treatTypeTexts[0] = (TextView) findViewById(R.id.text_treat_type_kneed);
		treatTypeTexts[1] = (TextView) findViewById(R.id.text_treat_type_massage);
		treatTypeTexts[2] = (TextView) findViewById(R.id.text_treat_type_press);
		treatTypeTexts[3] = (TextView) findViewById(R.id.text_treat_type_thump);
		treatTypeTexts[4] = (TextView) findViewById(R.id.text_treat_type_combine);
		// Japanese labels are used only when the app language is JP, compared case-insensitively;
		// the chosen array needs at least five entries.
		String[] modetTypeResources;
		if(!TextUtils.isEmpty(MyApplication.instance.language) && "JP".equalsIgnoreCase(MyApplication.instance.language)){
			modetTypeResources = getResources().getStringArray(R.array.modet_treat_type_ja);
		} else {
			modetTypeResources = getResources().getStringArray(R.array.modet_treat_type);
		}
		for (int i = 0; i < treatTypeTexts.length; i++) {
			treatTypeTexts[i].setText(modetTypeResources[i]);
			treatTypeTexts[i].setTextColor(getResources().getColor(R.color.et_normal));
		}
		// Knead (index 0) starts highlighted to match treatType's initial value of 1.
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
		if (isMale) {
			treatTypeKneedImageView.setImageResource(R.drawable.knead_male);
		} else {
			treatTypeKneedImageView.setImageResource(R.drawable.knead_female);
		}

		// 设置圆形动画控件的尺寸与显示区域的尺寸一致
		int size1 = (int) (MyApplication.instance.screenWidth / 3.5);
		if(MyApplication.instance.screenWidth == 1440){
			size1 = (int) (MyApplication.instance.screenWidth/3.2);
		}else if(MyApplication.instance.screenWidth == 1080){
			size1 = (int) (MyApplication.instance.screenWidth/3.3);
		}else if(MyApplication.instance.screenWidth == 540) {
			size1 = (int) (MyApplication.instance.screenWidth/3.4);
		}
		RelativeLayout.LayoutParams arcTimeLp = new RelativeLayout.LayoutParams(size1, size1);
		arcTimeLp.addRule(RelativeLayout.LEFT_OF, R.id.div_arc);
		arcTimeLp.addRule(RelativeLayout.CENTER_VERTICAL);
		arcTimeLp.setMargins(0, 0, MyApplication.instance.screenWidth / 38, 0);
		timeArcView.setLayoutParams(arcTimeLp);
		RelativeLayout.LayoutParams arcLevelLp = new RelativeLayout.LayoutParams(size1, size1);
		arcLevelLp.addRule(RelativeLayout.RIGHT_OF, R.id.div_arc);
		arcLevelLp.addRule(RelativeLayout.CENTER_VERTICAL);
		arcLevelLp.setMargins(MyApplication.instance.screenWidth / 38, 0, 0, 0);
		levelArcView.setLayoutParams(arcLevelLp);

		// 标题栏
		titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
		titleBar.setLeftButtonVisible(View.VISIBLE);
		if(MyApplication.instance.currentUser.gender == 2) {
			titleBar.setBackgroundColor(getResources().getColor(
			R.color.bur_title));
			titleLayout.setBackgroundColor(getResources().getColor(
					R.color.bur_title));
		} else {
			titleBar.setBackgroundColor(getResources().getColor(
					R.color.bur_title_man));
			titleLayout.setBackgroundColor(getResources().getColor(
					R.color.bur_title_man));
		}
		// Scenes cannot be saved as favorites, so the favorite button is hidden for mode 6.
		if (modeSelect == 6) {
			titleBar.setRightButtonVisible(View.INVISIBLE);
		} else {
			titleBar.setRightButtonVisible(View.VISIBLE);
			titleBar.setRightButton(R.drawable.bg_corners, getResources()
					.getString(R.string.my_favorite));
		}
		titleBar.setRightLeftButtonVisible(View.INVISIBLE);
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
				// Saves the settings as a favorite: the original mode for favorites, the position
				// and type, level 1, and the service's minutes raised to at least 1. Mask sessions
				// store 10 or 15 from isExtendedSession instead. Settings already marked as a
				// favorite are not inserted again.
				if (!isFavorite) {
					isFavorite = true;
					boolean result;
					FavoriteVo vo = new FavoriteVo();
					vo.userName = MyApplication.instance.currentUser.userName;
					if (modeSelect == 5) {
						FavoriteVo extraVo = (FavoriteVo) getIntent()
								.getSerializableExtra("favoriteVo");
						if (extraVo != null)
							vo.mode_select = extraVo.mode_select;
					} else {
						vo.mode_select = modeSelect;
					}
					vo.mode_position = modePosition;
					vo.mode_treat_type = treatType;
					vo.level = 1;
					if(treatService.getMinutes() < 1) {
						vo.duration = 1;
					} else {
						vo.duration = treatService.getMinutes();
					}
					if(isMaskMode()) {
						if(isExtendedSession) {
							vo.duration = 15;
						} else {
							vo.duration = 10;
						}
					}
					vo.favorite_date = ToastUtil.getDate(1);
					result = FavoriteVoDao.getInstance().insert(vo);
					if (result) {
						titleBar.setRightButtonImageResourceFontColor(getResources().getColor(R.color.subway_line_color_lhx));
						showLongToast(getString(R.string.saved));
					}
				}
			}
		});
	}

	/**
	 * While running (mode 2) the user must confirm; only the "normal" result stops the device,
	 * saves and finishes, and every result dismisses the dialog. In any other mode the screen
	 * exits at once.
	 */
	private void confirmExit() {
		if (treatService.getMode() == 2) {
			UserConfirmDialog dialog = new UserConfirmDialog(TreatActivity.this,
					getString(R.string.dialog_stop_and_exit), new UserConfirmDialog.ResultListener() {
				@Override
				public void onResult(Dialog dialog, String result) {
					if ("retest".equals(result)) {

					} else if ("normal".equals(result)) {
						stopDevice();
						saveTreatRecord(false);
						finish();
					} else if ("abnormal".equals(result)) {
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			stopDevice();
			saveTreatRecord(false);
			finish();
		}
	}

	/**
	 * Sends value 1 to the device through the service; does nothing while unbound.
	 */
	private void stopDevice() {
		if (treatService != null) {
			treatService.sendValue(1);
		}
	}

	/**
	 * Holding a minus button repeats the same decrease as a tap, with 50 given as the repeat
	 * interval; time repeats are ignored in scene mode, just as taps are.
	 */
	private void bindRepeatButtons() {
		minusLevelButton.setRepeatListener(new LongClickButton.OnRepeatListener() {
			@Override
			public void onRepeat() {
				decreaseLevel();
			}
		}, 50L);
		minusTimeButton.setRepeatListener(new LongClickButton.OnRepeatListener() {
			@Override
			public void onRepeat() {
				if (modeSelect != 6) {
					decreaseTime();
				}
			}
		}, 50L);
	}

	/**
	 * Lowers the level to a floor of 1. During a run the new level is sent at once and saved as
	 * resumable; otherwise only the arc changes.
	 */
	private void decreaseLevel() {
			if (level > 1) {
				level--;
				updateArc(ArcKind.LEVEL);
				if (treatService.getMode() == 2) {
					sendTreatParams();
					saveTreatRecord(true);
				}
			} else {
				showShortToast(getString(R.string.toast_already_min_level));
			}
	}

	/**
	 * Lowers the duration to a floor of 1 minute and resets the remaining seconds to the new full
	 * length, restarting the countdown; for example, 10 minutes becomes 9 and 540 seconds.
	 * Favorite state is checked again because duration is part of the match.
	 */
	private void decreaseTime() {
			if (treatService.getMinutes() > 1) {
				treatService.setMinutes(treatService.getMinutes() - 1);
				treatService.setRemainingSeconds(treatService.getMinutes() * 60);
				updateArc(ArcKind.TIME);
				refreshFavoriteState();
			} else {
				showShortToast(getString(R.string.toast_already_min_time));
			}
	}

	/**
	 * Builds one ImageView per image id and gives the list to TreatPagerAdapter; on each page
	 * change the indicator gets the page count and position. A single image passes 0 pages to the
	 * indicator; a null images array leaves the pager empty and the indicator untouched.
	 */
	private void setupViewPager() {
			PagerAdapter mPagerAdapter = null;
			List<View> views = new ArrayList<View>();

			if (images != null) {
				for (int i = 0; i < images.length; i++) {
					ImageView imageView = new ImageView(TreatActivity.this);
					imageView
							.setBackgroundResource(images[i]);
					views.add(imageView);
				}
			}
			mPagerAdapter = new TreatPagerAdapter(views);
			vpMassage.setAdapter(mPagerAdapter);
			vpMassage
					.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							scrollIndex
									.updatePage(
											images.length,
											position);
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
			
			if (images != null) {
				if (images.length <= 1) {
					scrollIndex.updatePage(0, 0);
				} else {
					scrollIndex.updatePage(images.length, 0);
				}
			}
	}

	/**
	 * Combines the effective mode, type and position into a program code, and turns the level into
	 * a step value that depends on isMaskMode. Used at start, on level changes and by handler
	 * resends.
	 */
	private void sendTreatParams() {
		int resolvedCode = TreatmentHelper.resolveProgramCode(getCurrentMode(), treatType, modePosition);
		treatService.sendCommand(resolvedCode,
				TreatmentHelper.getStepValue(level, isMaskMode()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The limit is 30 minutes, or 15 in mode 2 or a favorite stored in it. Resetting the
		// remaining seconds restarts the countdown at the new total. Example: at 15 minutes in
		// mode 2, the max-time toast is shown.
		case R.id.but_time_plus:
			int maxTime = 30;// Maximum 30 minutes
			if (modeSelect == 5) {
				FavoriteVo vo = (FavoriteVo) getIntent().getSerializableExtra(
						"favoriteVo");
				if (vo != null && vo.mode_select == 2) {
					maxTime = 15;
				}
			} else if (modeSelect == 2) {
				maxTime = 15;
			}
			if (treatService.getMinutes() < maxTime) {
				treatService.setMinutes(treatService.getMinutes() + 1);
				treatService.setRemainingSeconds(treatService.getMinutes() * 60);
				updateArc(ArcKind.TIME);
				refreshFavoriteState();
			} else {
				showShortToast(getString(R.string.toast_already_max_time));
			}
			break;
		case R.id.img_time_minus:
			if (modeSelect != 6) {
				decreaseTime();
			}
			break;
		// The level can only go up while running, and the record is saved before the new
		// parameters are sent; for example, mode 2 stops at 5.
		case R.id.but_level_plus:
			int maxLevel = 25; // Maximum level 25
			if (modeSelect == 5) {
				FavoriteVo vo = (FavoriteVo) getIntent().getSerializableExtra(
						"favoriteVo");
				if (vo != null && vo.mode_select == 2) {
					maxLevel = 5;
				}
			} else if (modeSelect == 2) {
				maxLevel = 5;
			}
			if (level < maxLevel) {
				if (treatService.getMode() == 2) {
					level++;
					updateArc(ArcKind.LEVEL);
					saveTreatRecord(true);
					sendTreatParams();
				} else {
					showShortToast(getString(R.string.canot_increase_before_start));
				}
			} else {
				showShortToast(getString(R.string.toast_already_max_level));
			}
			break;
		case R.id.img_level_minus:
			decreaseLevel();
			break;
		// Each type icon sets treatType one higher than its index. During a run it also marks the
		// service ready and sends that type's own code with the current step value. Favorite state
		// is checked again because type is part of the match.
		case R.id.img_treat_type_kneed:
			selectTreatType(0);
			treatType = 1;
			if (treatService.getMode() == 2) {
				treatService.setReady(true);
				treatService.sendCommand(1,
						TreatmentHelper.getStepValue(level, isMaskMode()));
			}
			refreshFavoriteState();
			saveTreatRecord(true);
			break;
		case R.id.img_treat_type_massage:
			selectTreatType(1);
			treatType = 2;
			if (treatService.getMode() == 2) {
				treatService.setReady(true);
				treatService.sendCommand(4,
						TreatmentHelper.getStepValue(level, isMaskMode()));
			}
			refreshFavoriteState();
			saveTreatRecord(true);
			break;
		case R.id.img_treat_type_press:
			selectTreatType(2);
			treatType = 3;
			if (treatService.getMode() == 2) {
				treatService.setReady(true);
				treatService.sendCommand(2,
						TreatmentHelper.getStepValue(level, isMaskMode()));
			}
			refreshFavoriteState();
			saveTreatRecord(true);
			break;
		case R.id.img_treat_type_thump:
			selectTreatType(3);
			treatType = 4;
			if (treatService.getMode() == 2) {
				treatService.setReady(true);
				treatService.sendCommand(3,
						TreatmentHelper.getStepValue(level, isMaskMode()));
			}
			refreshFavoriteState();
			saveTreatRecord(true);
			break;
		case R.id.img_treat_type_combine:
			selectTreatType(4);
			treatType = 5;
			if (treatService.getMode() == 2) {
				treatService.setReady(true);
				treatService.sendCommand(15,
						TreatmentHelper.getStepValue(level, isMaskMode()));
			}
			refreshFavoriteState();
			saveTreatRecord(true);
			break;
		// Stopping needs an attached device. It sends the stop value, saves, unlocks the time
		// buttons, returns the service to mode 1 with the mode's default duration, and resets the
		// level to 1. Example: a mask favorite restoring 15 minutes gives 900 remaining seconds
		// and marks the session extended.
		case R.id.but_stop:
				if(treatService.isDeviceAttached()) {
					stopDevice();
					saveTreatRecord(false);
					setButtonsEnabled(true);
					treatService.setMode(1);
					startButton.setText(getString(R.string.start));
					level = 1;
					treatService.setEnabled(false);
					applyModeDuration(modeSelect);
					treatService.setRemainingSeconds(treatService.getMinutes() * 60);
					if(isMaskMode()) {
						if(modeSelect == 5 && treatService.getRemainingSeconds() == 15 * 60) {
							isExtendedSession = true;
						} else {
							isExtendedSession = false;
						}
					}
					updateArc(ArcKind.TIME);
					level = 1;
					updateArc(ArcKind.LEVEL);
				} else {
					showLongToast(getString(R.string.please_check_the_connection_of_device));
				}
			break;
		case R.id.but_start:
			// A session with fewer than 2 seconds left can be neither started nor toggled.
			if(treatService.getRemainingSeconds() < 2) {
				break;
			}
			if(!treatService.isDeviceAttached()) {
				showLongToast(getString(R.string.please_check_the_connection_of_device));
				// When no device is attached, the toast is shown but the flow only stops if
				// AppConstants.debug is false. Otherwise it continues as if a device were
				// present.
				if(!AppConstants.debug) {
					break;
				}
			}
			// Stops here when ensurePermission returns false, leaving the run mode unchanged.
			if (!treatService.ensurePermission()) {
				break;
			}
			// Mode 1 starts, mode 2 pauses and any other mode resumes. The pause branch returns
			// early, so its record is saved with false instead of the true saved after start and
			// resume.
			retryCount = 0;
			treatService.setEnabled(true);
			if (treatService.getMode() == 1) {
				treatService.setReady(true);
				treatService.setMode(2);
				startButton.setText(getString(R.string.pause));
				sendTreatParams();
				setButtonsEnabled(false);
			} else if (treatService.getMode() == 2) {
				// Remembered so resume can tell whether the type was changed while paused.
				savedTreatCode = TreatmentHelper.resolveProgramCode(getCurrentMode(), treatType, modePosition);
				treatService.setReady(false);
				treatService.setMode(3);
				startButton.setText(getString(R.string.resume));
				treatService.sendValue(3);
				saveTreatRecord(false);
				return;
			} else {
				treatService.setReady(true);
				treatService.setMode(2);
				startButton.setText(getString(R.string.pause));
				int recordCode = TreatmentHelper.resolveProgramCode(getCurrentMode(), treatType, modePosition);
				// Type clicks send nothing outside mode 2, so a type changed while paused makes
				// the codes differ and the full parameters are sent; otherwise only value 4 is
				// sent.
				if(savedTreatCode != recordCode) {
					sendTreatParams();
				} else {
					treatService.sendValue(4);
				}
			}
			saveTreatRecord(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Tells the service to stop running before the activity goes away. Unbinding is wrapped
	 * because unbindService throws when the connection is not bound.
	 */
	@Override
	protected void onDestroy() {
		if(treatService != null)
			treatService.setRunning(false);
		super.onDestroy();
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the tutorial pager if one is showing, and only otherwise goes through
		// the exit confirmation.
		if (vpTutorial != null) {
			vpTutorial.setVisibility(View.GONE);
			vpTutorial.removeAllViews();
			vpTutorial = null;
			return;
		}
		confirmExit();
	}

	/**
	 * Effective mode for program codes: the favorite's stored mode when modeSelect is 5, otherwise
	 * modeSelect itself.
	 */
	private int getCurrentMode() {
		if (modeSelect == 5) {
			FavoriteVo vo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");
			return vo.mode_select;
		}
		return modeSelect;
	}

	/**
	 * True for the mask position in mode 2, or for any favorite whose position is mask.
	 */
	private boolean isMaskMode() {
		if(modeSelect == 2 && "mask".equals(modePosition)){
			return true;
		}
		if(modeSelect == 5) {
			return "mask".equals(modePosition);
		}
		return false;
	}

	/**
	 * Adapter over prebuilt views. instantiateItem adds and returns the view itself, so
	 * isViewFromObject is an identity check, and destroyItem only removes the view from the
	 * container.
	 */
	private class TreatPagerAdapter extends PagerAdapter {
		private List<View> views;

		public TreatPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int postion) {
			View v = views.get(postion);
			container.addView(v);
			return v;
		}
	}

	/**
	 * Sends a broadcast with a fixed action string and FLAG_ACTIVITY_NEW_TASK set; called when
	 * leaving after the device is unplugged.
	 */
	private void sendConnectBroadcast() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("ACTION_BLUE_CONNET_SUCCESS");
		sendBroadcast(intent);
	}

	/**
	 * Clears queued handler messages first, so no resend, reset or dialog runs for a finishing
	 * activity.
	 */
	@Override
	public void finish() {
		uiHandler.removeCallbacksAndMessages(null);
		super.finish();
	}

	/**
	 * Setup order: read extras and bind, then build views, then mode content, then the pager that
	 * uses images. ActivityHelper.setup receives the device manufacturer.
	 */
	@Override
	protected void initViews() {
		PrefsUtils.loadUserCredentials();
		getHelper().init();
		readExtrasAndBind();
		setupViews();
		loadModeConfig();
		setupViewPager();
		PrefsUtils.getBooleanPref("KEY_RELAX_TUTORIAL", false);
		ActivityHelper.setup(model,this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_treat;
	}
}
