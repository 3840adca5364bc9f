/*
 * Runs the main screen after login. It has a navigation drawer, a fragment area that starts with
 * MainFragment, and a head portrait in the drawer header. A portrait change is a chain of activity
 * results: camera capture (code 1) or picker (code 2) leads to a crop (code 3). The cropped file
 * is decoded, stored as PNG bytes on currentUser and saved through UserDao. The class reads and
 * changes shared state on MyApplication.instance: currentUser, wiredMode and bluetoothManager. It
 * uses them to choose between USB and Bluetooth, to log out, and to decide whether back needs
 * confirmation.
 */
package com.normetia.hc.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.dialog.DeviceSelectDialog;
import com.normetia.hc.dialog.PhotoOptionDialog;
import com.normetia.hc.dialog.UserConfirmDialog;
import com.normetia.hc.fragment.MainFragment;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.model.UserVo;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.BitmapUtils;
import com.normetia.hc.util.InstanceCache;
import com.normetia.hc.util.PathUtil;
import com.normetia.hc.util.PermissionUtils;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.util.TreatmentHelper;
import com.normetia.hc.view.CustomImageView;

import java.io.File;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	private FragmentManager fragmentManager;
	private Toolbar toolbar;
	private PhotoOptionDialog portraitDialog;
	/**
	 * Target file shared by the capture, crop and save steps; when it is null it is rebuilt from
	 * cacheDir and portraitFileName.
	 */
	private File tempPortraitFile;
	/**
	 * Directory on external storage, created on demand by onPhotograph and cropImage.
	 */
	private static final File cacheDir = new File(Environment.getExternalStorageDirectory() + "/CameraCache");
	private static String portraitFileName = "head_portrait.jpg";
	private CustomImageView portraitView;
	/**
	 * The visible fragment; switchFragment hides it before showing another, and
	 * showDefaultFragment sets it first.
	 */
	private Fragment currentFragment;
	
	private final String tag = "MainActivity";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		Uri uri = null;
		switch (requestCode) {
			case 1: //拍照
				if (resultCode != RESULT_OK) {
					break;
				}
				// The camera wrote to tempPortraitFile through EXTRA_OUTPUT; if the field is null
				// or the file is missing, the fixed path is rebuilt and used as the crop source.
				if (tempPortraitFile != null && tempPortraitFile.exists()) {
					uri = Uri.fromFile(tempPortraitFile);
				} else {
					tempPortraitFile = new File(cacheDir, portraitFileName);
					uri = Uri.fromFile(tempPortraitFile);
				}
				cropImage(uri);
				break;
			case 2: //相册
				// No resultCode check here; only a non-null result intent with data goes on to
				// cropping.
				if (intent != null) {
					uri = intent.getData();
					cropImage(uri);
				}
				break;
			case 3: //图片裁剪
				if (resultCode != RESULT_OK) {
					break;
				}
				// Crop output goes to the same fixed path set in cropImage, so a null field is
				// rebuilt from it.
				if (tempPortraitFile == null) {
					tempPortraitFile = new File(cacheDir, portraitFileName);
				}
				saveHeadPortrait(tempPortraitFile.getAbsolutePath());
				break;
			case 35: //个人资料
				// Result of openUserUpdate; only result code 1 reloads the portrait in the header
				// and in MainFragment.
				if (resultCode == 1) {
					refreshPortrait();
					if(currentFragment instanceof MainFragment) {
						((MainFragment) currentFragment).loadHeadPortrait();
					}
				}
				break;
			case 17:
				//蓝牙启用请求回调
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter adapter = bluetoothManager.getAdapter();
				// If the adapter is on, the scanning flag is reset, and Bluetooth is set up when
				// requestRequiredPermissions returns false; otherwise a hint toast is shown.
				if (adapter.isEnabled()) {
					if(MyApplication.instance.bluetoothManager != null) {
						MyApplication.instance.bluetoothManager.scanning = false;
					}
					boolean unGranted = TreatmentHelper.requestRequiredPermissions(this, false);
					if(!unGranted) {
						//蓝牙已启用，初始化蓝牙
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyApplication.instance.initBluetooth(null, MainActivity.this);							
							}
						});
					}
					
				} else {
					ToastUtil.showToast(MainActivity.this, getResources().getString(R.string.open_bluetooth_hint));
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Items that open another screen only set intent, which is started at the end; the other
		// items act directly.
		Intent intent = null;
		int id = item.getItemId();
		if (id == R.id.nav_mode_select) {
			toolbar.setTitle("　　");
			switchFragment(MainFragment.class);
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);
		} else if (id == R.id.nav_manage) {
			openUserUpdate();
		} else if (id == R.id.nav_about_us) {
			intent = new Intent(MainActivity.this, AboutUsActivity.class);
		} else if (id == R.id.nav_terms) {
			intent = new Intent(MainActivity.this, ClauseActivity.class);
		} else if (id == R.id.log_out) {
			// Overwrites the credentials LoginActivity reads for auto-login.
			PrefsUtils.putStringPref("KEY_USER_NAME", "");
			PrefsUtils.putStringPref("KEY_USER_PWD", "");
			
			MyApplication.instance.currentUser = null;
			// In Bluetooth mode the connection is closed and this activity finishes. In wired mode
			// it stays open below the new LoginActivity.
			if(!MyApplication.instance.wiredMode) {
				try {
					MyApplication.instance.bluetoothManager.connected = false;
					MyApplication.instance.bluetoothManager.close();
					MyApplication.instance.bluetoothManager = null;
				} catch (Exception e) {
					e.printStackTrace();
				}				
				finish();
			}
			intent = new Intent(MainActivity.this, LoginActivity.class);
		} else if (id == R.id.device_change) {
			// The language only decides the order of the two strings in each toast: for "en" the
			// device string comes first.
			final String language = Locale.getDefault().getLanguage();
			DeviceSelectDialog dialog = new DeviceSelectDialog(this, new DeviceSelectDialog.SelectListener() {

				@Override
				public void onUsbSelected() {
					if ("en".equals(language)) {
						ToastUtil.showToast(MainActivity.this, getResources().getString(R.string.hc_130) + getResources().getString(R.string.update_usb));
					} else {
						ToastUtil.showToast(MainActivity.this, getResources().getString(R.string.update_usb) + getResources().getString(R.string.hc_130));
					}
					try{
						if(MyApplication.instance.bluetoothManager != null) {
							MyApplication.instance.bluetoothManager.connected = false;
							MyApplication.instance.bluetoothManager.close();
							MyApplication.instance.bluetoothManager = null;
						}	
					}catch (Exception e) {
						e.printStackTrace();
					}
					DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
					drawer.closeDrawer(GravityCompat.START);
				}

				@Override
				public void onBluetoothSelected() {
					if ("en".equals(language)) {
						ToastUtil.showToast(MainActivity.this, getResources().getString(R.string.hc_140) + getResources().getString(R.string.update_usb));
					} else {
						ToastUtil.showToast(MainActivity.this, getResources().getString(R.string.update_usb) + getResources().getString(R.string.hc_140));
					}
					
					//蓝牙模式且正在运行时，不做处理
					if(!MyApplication.instance.wiredMode && 
							MyApplication.instance.bluetoothManager != null &&
							MyApplication.instance.bluetoothManager.connected) {
						return;
					}
					
					DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
					drawer.closeDrawer(GravityCompat.START);
					
					// When this returns true the Bluetooth setup is skipped.
					boolean unGranted = TreatmentHelper.requestRequiredPermissions(MainActivity.this, true);
					if(unGranted) {
						return;
					}
					
					// Resets the scanning flag before initBluetooth starts again.
					if (MyApplication.instance.bluetoothManager != null) {
						MyApplication.instance.bluetoothManager.scanning = false;
					}
					MyApplication.instance.initBluetooth(null, MainActivity.this);
				}
				
			});
			dialog.show();
		}
		if (intent != null) {
			startActivity(intent);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// An open drawer absorbs the back press.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
			return;
		}
		
		//USB模式，或者蓝牙未在运行，则直接退出
		if(MyApplication.instance.wiredMode || 
				MyApplication.instance.bluetoothManager == null || 
				!MyApplication.instance.bluetoothManager.connected) {
			super.onBackPressed();
			return;
		}
		
		//蓝牙运行中，要提醒是否确定退出
		new UserConfirmDialog(this, getString(R.string.dialog_stop_and_exit), new UserConfirmDialog.ResultListener() {
			
			@Override
			public void onResult(Dialog dialog, String cmd) {
				// "normal" closes the Bluetooth link and ends the process; System.exit sits in
				// finally, so it runs even if close throws. Other commands only dismiss the
				// dialog.
				if("retest".equals(cmd)) {
					
				} else if("normal".equals(cmd)) {
					try {
						MyApplication.instance.bluetoothManager.connected = false;
						MyApplication.instance.bluetoothManager.close();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						System.exit(0);
					}
					
				} else if("abnormal".equals(cmd)) {
					
				}
				dialog.dismiss();
			}
			
		}).show();
	}
	
	public void refreshPortrait() {
		// Needs a non-null currentUser; a null portrait keeps the image that is already shown.
		byte[] data = MyApplication.instance.currentUser.bitmap_head_portrait;
		if (data != null) {
			Bitmap headBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			portraitView.setBitmap(headBitmap);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
			case 1:
				// Code 1 is used by both requests in the portrait click handler; PermissionUtils
				// runs the callback registered there.
				PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults); //分发
				break;
			case 18:
				// Only the first result is checked; on a grant Bluetooth is set up, otherwise a
				// toast asks for the permission.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					MyApplication.instance.initBluetooth(null, this);
				} else {
					ToastUtil.showToast(MainActivity.this, getResources().getString(R.string.location_permission));
				}
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With a logged-in user, its name and password are copied to the TEMP preference keys;
		// otherwise PrefsUtils loads credentials.
		if(MyApplication.instance.currentUser != null) {
			PrefsUtils.putStringPref("KEY_USER_NAME_TEMP", MyApplication.instance.currentUser.userName);
			PrefsUtils.putStringPref("KEY_USER_PWD_TEMP", MyApplication.instance.currentUser.password);
		} else {
			PrefsUtils.loadUserCredentials();
		}
		
		//关闭仍在显示的蓝牙对话框
		if (AppConstants.debug 
				&& MyApplication.instance.bluetoothManager != null 
				&& !MyApplication.instance.wiredMode 
				&& MyApplication.instance.bluetoothManager.scanDialog != null 
				&& MyApplication.instance.bluetoothManager.scanDialog.isShowing()) {
			MyApplication.instance.bluetoothManager.scanDialog.dismiss();
		}
		
		setContentView(R.layout.activity_main);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		fragmentManager = getSupportFragmentManager();
		
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		try {
			// The menu item at index 6 shows the app version; any exception is printed and the
			// default title stays.
			MenuItem version  = navigationView.getMenu().getItem(6);
			version.setTitle("Ver " + AboutUsActivity.getVersionName(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		navigationView.setItemTextAppearance(R.style.addressDetail);
		
		navigationView.setNavigationItemSelectedListener(this);
		View headerView = navigationView.getHeaderView(0);
		// Gender value 2 gives the bur_title color; any other value, or no user, gives
		// bur_title_man.
		if (MyApplication.instance.currentUser != null && MyApplication.instance.currentUser.gender == 2){
			headerView.setBackgroundColor(getResources().getColor(R.color.bur_title));
			toolbar.setBackgroundColor(getResources().getColor(R.color.bur_title));
		} else {
			headerView.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
			toolbar.setBackgroundColor(getResources().getColor(R.color.bur_title_man));
		}
		
		// Runs before the user check below, so the device dialog may appear even when the activity
		// then finishes.
		initDeviceSelection();
		
		//用户姓名
		TextView userNameText = (TextView) headerView.findViewById(R.id.txt_user_name);
		portraitView = (CustomImageView) headerView.findViewById(R.id.img_user_head_portrait);
		
		portraitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both requests here use code 1, so their results reach PermissionUtils through
				// onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ActivityCompat.checkSelfPermission(MainActivity.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MainActivity.this,
								ToastUtil.storagePermissions,
								1);
					}
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				    PermissionUtils.requestPermissions(MainActivity.this, 1, new String[] {
				    		Manifest.permission.WRITE_EXTERNAL_STORAGE
				    },
				    new PermissionUtils.PermissionCallback() {
				        @Override
				        public void onPermissionGranted() {
				        }
		
				        @Override
				        public void onPermissionDenied() {
				        	// A denial closes the photo dialog, which is shown below without
				        	// waiting for the result.
				        	if (portraitDialog != null) {
				        		portraitDialog.dismiss();
				        	}
				        }
				    });
				}
				portraitDialog = new PhotoOptionDialog(MainActivity.this, new PhotoOptionDialog.PhotoOptionListener() {
					@Override
					public void onPhotograph() {
						if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
							if(!cacheDir.exists()){
								cacheDir.mkdirs();
							}
							tempPortraitFile = new File(cacheDir, portraitFileName);

							Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// From Nougat a file URI in an intent is rejected, so the capture
							// target is passed as a FileProvider content URI with read access
							// granted.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
							    Uri contentUri = FileProvider.getUriForFile(MainActivity.this,
							    		"com.normetia.hc.fileprovider",
							    		tempPortraitFile);
							    imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
							} else {
								imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPortraitFile));
							}
							startActivityForResult(imageCaptureIntent, 1);
						}else {
							Toast.makeText(MainActivity.this, getResources().getText(R.string.not_sdcard), Toast.LENGTH_LONG).show();
						}
					}
					
					@Override
					public void onAlbum() {
						Intent intent = new Intent();
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						// GET_CONTENT before KitKat, OPEN_DOCUMENT from KitKat on; both return
						// through request code 2.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							intent.setAction(Intent.ACTION_GET_CONTENT);
						} else {
							intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
						}
						startActivityForResult(intent, 2);
					}
				});
				portraitDialog.show();
			}
		});
		
		// Checked only after the listeners are set; with no user the activity ends before any
		// fragment is added.
		if (MyApplication.instance.currentUser == null) {
			finish();
			return;
		}
		
		userNameText.setText(MyApplication.instance.currentUser.userName);
		refreshPortrait();
		
		showDefaultFragment();
	}
	
	/**
	 * 初始化选择设备
	 */
	private void initDeviceSelection() {
		// "usb" and "blue" set wiredMode directly; any other value, including none, shows the
		// dialog. There a USB choice does nothing and a Bluetooth choice sets up Bluetooth when
		// permissions allow.
		String deviceTag = PrefsUtils.getStringPref("KEY_SELECT_DEVICE");
		if("usb".equals(deviceTag)) {
			MyApplication.instance.wiredMode = true;
		} else if("blue".equals(deviceTag)) {
			MyApplication.instance.wiredMode = false;
			
		} else {
			//需要客户选择
			new DeviceSelectDialog(this, new DeviceSelectDialog.SelectListener() {

				@Override
				public void onUsbSelected() {
					
				}

				@Override
				public void onBluetoothSelected() {
					boolean unGranted = TreatmentHelper.requestRequiredPermissions(MainActivity.this, true);
					if(unGranted) {
						return;
					}
					MyApplication.instance.initBluetooth(null, MainActivity.this);
				}
				
			}).show();
		}
	}
	
	private void cropImage(Uri uri) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// The crop always writes to the fixed file; for a camera capture the source and output are
		// the same file.
		tempPortraitFile = new File(cacheDir, portraitFileName);
		Uri outuri = Uri.fromFile(tempPortraitFile);
		// Converts the source URI to a file path; from Nougat that file is wrapped in a
		// FileProvider URI with read access.
		String realPath = PathUtil.getPath(this, uri);

		Intent intent = new Intent("com.android.camera.action.CROP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
		    uri = FileProvider.getUriForFile(MainActivity.this,
		    		"com.normetia.hc.fileprovider",
		    		new File(realPath));
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    intent.putExtra("noFaceDetection", true);//关闭人脸检测
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				//4.4以上系统
				uri = Uri.fromFile(new File(realPath));
			} 
		}
		intent.setDataAndType(uri, "image/*");
		int screenWidth = MyApplication.instance.screenWidth;
        // Square output a quarter of the screen width: 1080 px gives 270 by 270; aspect 20:20 is
        // 1:1.
        int mWidth = screenWidth / 4;
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 20);
		intent.putExtra("aspectY", 20);
		intent.putExtra("outputX", mWidth);
        intent.putExtra("outputY", mWidth);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outuri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 3);
	}
	
	private void switchFragment(Class<?> clazz) {
		// InstanceCache hands back the same instance for a class, so a fragment added once is
		// later only shown again.
		Fragment targetFragment = InstanceCache.getInstance(clazz);
		FragmentTransaction transaction;
		if(targetFragment.isAdded()) {
			transaction = fragmentManager.beginTransaction().hide(currentFragment).show(targetFragment);
		} else {
			transaction = fragmentManager.beginTransaction().hide(currentFragment).add(R.id.frame_content, targetFragment);
		}
		// Allowing state loss keeps a commit made after the state was saved from throwing.
		transaction.commitAllowingStateLoss();
		currentFragment = targetFragment;
	}
	
	private void saveHeadPortrait(String filePath) {
		// An undecodable or missing file does nothing, and the photo dialog stays open.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if(bitmap != null) {
			UserVo user = MyApplication.instance.currentUser;
			user.bitmap_head_portrait = BitmapUtils.toPngBytes(this, bitmap);
			
			boolean success = UserDao.getInstance().update(user);
			// The dialog closes and the temp file is deleted whether or not the update succeeded;
			// the views refresh only on success.
			if (portraitDialog != null) {
				portraitDialog.dismiss();
			}
			if (tempPortraitFile != null && tempPortraitFile.exists()) {
				tempPortraitFile.delete();
			}
			if(success) {
				refreshPortrait();
				
				if(currentFragment instanceof MainFragment) {
					((MainFragment) currentFragment).loadHeadPortrait();
				}
			}
		}
	}
	
	private void openUserUpdate() {
		Intent intent = new Intent(MainActivity.this, UserUpdateActivity.class);
		// The result arrives in onActivityResult under code 35.
		startActivityForResult(intent, 35);
	}
	
	private void showDefaultFragment() {
		// Must run before switchFragment, which hides currentFragment.
		currentFragment = InstanceCache.getInstance(MainFragment.class);
		
		fragmentManager.beginTransaction().add(R.id.frame_content, currentFragment).commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
