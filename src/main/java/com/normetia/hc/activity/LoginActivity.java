/*
 * Shows a login form and checks the entered name and password against UserDao on a background
 * AsyncTask, then opens MainActivity. onCreate first tries the name and password kept in
 * preferences, and when a user is found it skips the form. LoginTask stores the found user in
 * MyApplication.instance.currentUser. On success it saves or clears the stored credentials
 * according to the save-password checkbox. The loginTask field is a guard: it is set while a check
 * runs and reset in onPostExecute or onCancelled.
 */
package com.normetia.hc.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ToastUtil;

public class LoginActivity extends AppCompatActivity {
	private static final String[] demoAccounts = {
		"foo@example.com:hello", "bar@example.com:world"
	};
	/**
	 * Non-null only while a check is running; attemptLogin returns early while it is set, so a
	 * second tap cannot start a second task.
	 */
	private LoginTask loginTask = null;
	
	private AutoCompleteTextView userNameInput;
	private EditText passwordInput;
	private View loginFormView;
	private View progressView;
	private TextInputLayout userNameLayout;
	private TextInputLayout passwordLayout;
	private Button loginButton;
	private Button registerButton;
	private Button retrieveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Credentials written by onLoginResult after an earlier login; whether they match a user
		// is decided by UserDao.findByCredentials.
		String userName = PrefsUtils.getStringPref("KEY_USER_NAME");
		String pwd = PrefsUtils.getStringPref("KEY_USER_PWD");
		MyApplication.instance.currentUser = UserDao.getInstance().findByCredentials(userName, pwd);
		if(MyApplication.instance.currentUser!=null) {
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
    		startActivity(intent);
    		finish();
			// An Activity must still call through to super.onCreate even when it finishes at once;
			// this path never inflates the form.
			super.onCreate(savedInstanceState);
			return;
		}
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		setContentView(R.layout.activity_login);
		initViews();
		// Only above Lollipop; a denial is handled in onRequestPermissionsResult, which closes
		// this screen.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			if(ActivityCompat.checkSelfPermission(this, 
			         Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			    ActivityCompat.requestPermissions(this,
			    		ToastUtil.storagePermissions, 
		    				8);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An interrupted request delivers an empty results array; indexing it throws, the
		// exception is caught and the screen stays open.
		try {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Validates both fields before starting LoginTask, so both errors can show at once.
	 */
	private void attemptLogin() {
		if (loginTask != null) {
			return;
		}

		// Clears errors from the previous attempt so a corrected field stops showing one.
		userNameLayout.setError(null);
		passwordLayout.setError(null);

		String userName = userNameInput.getText().toString();
		String password = passwordInput.getText().toString();

		boolean cancel = false;
		View focusView = null;
		
		if (TextUtils.isEmpty(userName)) {
			userNameLayout.setError(getString(R.string.toast_validate_username));
			focusView = userNameInput;
			cancel = true;
		} 
		// Checked after the user name, so when both are empty the focus ends on the password
		// field.
		if (TextUtils.isEmpty(password)) {
			passwordLayout.setError(getString(R.string.toast_validate_password));
			focusView = passwordInput;
			cancel = true;
		}
		
		if (!cancel) {
			showProgress(true);
			loginTask = new LoginTask(userName, password);
			// The result comes back on the UI thread through onPostExecute.
			loginTask.execute((Void) null);
		} else {
			focusView.requestFocus();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is set now and set again by the listener when the fade ends.
			loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			loginFormView.animate().setDuration(shortAnimTime)
				.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});

			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate().setDuration(shortAnimTime)
				.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressView.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});
		} else {
			// Older versions switch visibility without animation.
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * One listener class serves all three buttons and dispatches on view id; other ids are
	 * ignored.
	 */
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
				case R.id.but_login:
					attemptLogin();
					break;
				case R.id.but_register:
					intent = new Intent(LoginActivity.this, RegisterActivity.class);
					startActivity(intent);
					break;
				case R.id.but_retrieve:
					intent = new Intent(LoginActivity.this, RetrieveActivity.class);
					startActivity(intent);
					break;
			}
		}
	}
	
	private void initViews() {
		userNameInput = (AutoCompleteTextView) findViewById(R.id.email);
		passwordInput = (EditText) findViewById(R.id.password);
		// The keyboard action with id R.id.login or IME_NULL (the Enter key) submits the form.
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		loginFormView = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);
		
		userNameLayout = (TextInputLayout) findViewById(R.id.til_user_name);
		passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
		
		loginButton = (Button) findViewById(R.id.but_login);
		registerButton = (Button) findViewById(R.id.but_register);
		retrieveButton = (Button) findViewById(R.id.but_retrieve);
		
		loginButton.setOnClickListener(new LoginActivity.ButtonClickListener());
		registerButton.setOnClickListener(new LoginActivity.ButtonClickListener());
		retrieveButton.setOnClickListener(new LoginActivity.ButtonClickListener());
		
		// A caller may pass a userName extra to prefill the field; the cursor goes to its end.
		String userName = getIntent().getStringExtra("userName");
		if(!TextUtils.isEmpty(userName)) {
			userNameInput.setText(userName);
			userNameInput.setSelection(userName.length());
		}
	}	
	
	/**
	 * authenticate runs on a worker thread via doInBackground; onLoginResult runs on the UI thread
	 * via onPostExecute.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Boolean> {
		private final String userName;
		private final String password;

		LoginTask(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		protected Boolean authenticate(Void... params) {
			try {
				// Waits 800 ms before the lookup; an interrupt yields false, shown to the user as
				// wrong credentials.
				Thread.sleep(800);
			} catch (InterruptedException e) {
				return false;
			}
			// Sets the shared current user from the worker thread; MainActivity reads it after the
			// switch.
			MyApplication.instance.currentUser = UserDao.getInstance().findByCredentials(userName, password);
			if(MyApplication.instance.currentUser != null) {
				return true;
			}
			return false;
		}
		
		protected void onLoginResult(Boolean success) {
			// Cleared first so a new attempt can start after a failure.
			loginTask = null;
			showProgress(false);

			if (success) {				
				// Re-reads the views instead of using the task's copies.
				String user = userNameInput.getText().toString();
				String pwd = passwordInput.getText().toString();
				
				CheckBox savePasswordBox = (CheckBox) findViewById(R.id.ck_save_password);
				// Checked: the name and password are stored for the auto-login in onCreate.
				// Unchecked: both are overwritten with empty strings.
				if(savePasswordBox.isChecked()) {
					PrefsUtils.putStringPref("KEY_USER_NAME", user);
				} else {
					PrefsUtils.putStringPref("KEY_USER_NAME", "");
					pwd = "";
				}
				PrefsUtils.putStringPref("KEY_USER_PWD", pwd);
				
				// Hides the soft keyboard before leaving this screen.
				ToastUtil.hideKeyboard(LoginActivity.this, loginFormView);
				
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
	    		startActivity(intent);
	    		finish();
			} else {
				passwordLayout.setError(getString(R.string.user_name_or_password_incorrect));
				passwordInput.requestFocus();
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return authenticate(params);
		}

		@Override
		protected void onCancelled() {
			// Cancellation resets the guard and restores the form without touching currentUser.
			loginTask = null;
			showProgress(false);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			onLoginResult(success);
		}
	}
}
