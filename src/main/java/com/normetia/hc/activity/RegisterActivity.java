/*
 * A registration form that checks each field, stores a new user through UserDao and then restarts
 * the app at the login screen. onClick sends the join button to submitRegistration and the gender
 * button to an ActionSheet, and the terms text opens ClauseActivity. The sheet reports the picked
 * row back through onItemClick, which sets the gender field that submitRegistration requires.
 * initViews and getLayoutId are the BaseActivity overrides that supply the view setup and layout.
 */
package com.normetia.hc.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.normetia.hc.R;
import com.normetia.hc.activity.base.BaseActivity;
import com.normetia.hc.dialog.ActionSheet;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.model.UserVo;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.view.TitleBar;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, ActionSheet.ItemClickListener {
    public TitleBar titleBar;
    private Button butGender;
    private Button buttonJoin;
    private EditText EditTextNameID;
    private EditText EditTextPwd;
    private EditText EditTextPwdConfirm;
    private EditText EditTextQuestion;
    private EditText EditTextAnswer;
    /**
     * 0 means no gender picked yet; onItemClick sets 1 for man or 2 for woman, and
     * submitRegistration refuses 0.
     */
    private int gender = 0;
    private TextView TextViewTermsConditions;

    private void setupViews() {
        this.titleBar = TitleBar.getTitleBar(this);
        this.EditTextNameID = (EditText) findViewById(R.id.EditTextNameID);
        this.EditTextPwd = (EditText) findViewById(R.id.EditTextPwd);
        this.EditTextPwdConfirm = (EditText) findViewById(R.id.EditTextPwdConfirm);
        this.EditTextQuestion = (EditText) findViewById(R.id.EditTextQuestion);
        this.EditTextAnswer = (EditText) findViewById(R.id.EditTextAnswer);
        this.buttonJoin = (Button) findViewById(R.id.buttonJoin);
        this.buttonJoin.setOnClickListener(this);
        this.butGender = (Button) findViewById(R.id.butGender);
        this.butGender.setOnClickListener(this);
        this.TextViewTermsConditions = (TextView) findViewById(R.id.TextViewTermsConditions);
        this.TextViewTermsConditions.setOnClickListener(this);
        this.titleBar.setTitle(getString(R.string.register));
        this.titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        this.titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
        this.titleBar.setLeftButtonVisible(View.VISIBLE);
        this.titleBar.setRightButtonVisible(View.INVISIBLE);
        this.titleBar.setRightLeftButtonVisible(View.INVISIBLE);
        this.titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onMenuLeftClick() {
                RegisterActivity.this.finish();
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
     * Checks run in a fixed order and stop at the first failure with a toast: name, name
     * uniqueness, password, confirmation, match, gender, question, answer, terms. The uniqueness
     * query therefore runs before any password check. Inputs are not trimmed, so a name of only
     * spaces passes TextUtils.isEmpty and counts as a distinct name.
     */
    private void submitRegistration() {
        String userName = EditTextNameID.getText().toString();
        String password = EditTextPwd.getText().toString();
        String confirmPassword = EditTextPwdConfirm.getText().toString();
        String question = EditTextQuestion.getText().toString();
        String answer = EditTextAnswer.getText().toString();
        // CheckBox for accepting the terms
        CheckBox checkBoxTermsConditions = (CheckBox) findViewById(R.id.checkBoxAccept);

        if (TextUtils.isEmpty(userName)) {
            ToastUtil.showToast(this, getString(R.string.toast_validate_username));
            return;
        }

        // Check for unique username
        if (UserDao.getInstance().existsByUserName(userName)) {
            ToastUtil.showToast(this, getString(R.string.username_existed));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(this, getString(R.string.toast_validate_password));
            EditTextPwd.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtil.showToast(this, getString(R.string.toast_confirm_password));
            EditTextPwdConfirm.requestFocus();
            return;
        }

        // Exact, case-sensitive comparison of the two entries.
        if (!password.equals(confirmPassword)) {
            ToastUtil.showToast(this, getString(R.string.error_incorrect_password));
            return;
        }

        if(gender == 0){
            ToastUtil.showToast(this, getString(R.string.toast_validate_gender));
            return;
        }

        if (TextUtils.isEmpty(question)) {
            ToastUtil.showToast(this, getString(R.string.toast_validate_question));
            EditTextQuestion.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(answer)) {
            ToastUtil.showToast(this, getString(R.string.toast_validate_answer));
            EditTextAnswer.requestFocus();
            return;
        }

        // The checkbox is looked up on each submit rather than kept in a field.
        if (!checkBoxTermsConditions.isChecked()) {
            ToastUtil.showToast(this, getString(R.string.terms_and_conditions));
            return;
        }

        // Create a new UserVo object with the input data
        UserVo userVo = new UserVo();
        // Values are copied exactly as typed.
        userVo.userName = userName;
        userVo.password = password;
        userVo.question = question;
        userVo.answer = answer;
        userVo.gender = gender;

        // No head portrait yet
        userVo.bitmap_head_portrait = null;

        // Save the new user using UserDao
        if (UserDao.getInstance().insert(userVo)) {
            // Registration was successful
            ToastUtil.hideKeyboard(this, EditTextPwd);
            // The message is the user name followed directly by the string resource, with no
            // separator added.
            showLongToast(userName + getString(R.string.register_you_re_all_set));

            // Provide feedback and move to the next activity
            Intent intent = new Intent();
            intent.putExtra("userName", userName);
            intent.setClass(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from login cannot
            // return to this form; the "userName" extra carries the new name along.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Registration failed
            showLongToast(getString(R.string.toast_fail));
        }
    }

    @Override
    public void onItemClick(int clickItemIndex) {
        // Row indexes follow the item order given in onClick: 0 is man (gender 1) and 1 is woman
        // (gender 2). Any other index leaves the gender and button text unchanged.
        switch (clickItemIndex) {
            case 0:
                this.gender = 1;
                this.butGender.setText(R.string.man);
                return;
            case 1:
                this.gender = 2;
                this.butGender.setText(R.string.woman);
                return;
            default:
                return;
        }
    }

    @Override
    protected void initViews() {
        getSupportActionBar().hide();
        setupViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonJoin:
                submitRegistration();
                break;

            case R.id.butGender:
                // Switches the activity theme to this style before the sheet is created.
                setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet actionSheet = new ActionSheet(this);
                actionSheet.setCancelText("cancel");
                // The order here fixes the indexes onItemClick receives.
                actionSheet.setItems(getString(R.string.man), getString(R.string.woman));
                actionSheet.setOnItemClickListener(this);
                actionSheet.setOverlayDismissable(true);
                actionSheet.showSheet();
                break;
            case R.id.TextViewTermsConditions:
                Intent it = new Intent(this, ClauseActivity.class);
                startActivity(it);
                break;
        }
    }
}
