/*
 * Recovers a forgotten password in two steps that share the userName field. As the name is typed,
 * the watcher looks up the user, shows that user's security question and enables the retrieve
 * button only on a match. On click, the trimmed answer is checked against the stored name. A match
 * shows the stored password in a dialog whose OK closes the screen; a mismatch shows a toast.
 */
package com.normetia.hc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.hc.R;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.model.UserVo;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.view.TitleBar;

public class RetrieveActivity extends AppCompatActivity {
    public final int colorOrange = 0xffe70074;
    public final int colorPink = 0xffe7a8cc;
    public final int colorGray = Color.GRAY;
    public final int colorLightGray = Color.LTGRAY;
    public final int colorWhite = Color.WHITE;
    public int step = 1;
    /**
     * Written by the watcher on every edit and read by the click listener, so the answer is
     * checked against the name as last typed.
     */
    public String userName = "";
    private Button retrieveButton;
    private EditText nameInput;
    private EditText answerInput;
    private TextView questionText;
    public TitleBar titleBar;

    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed, so " bob " is looked up as "bob". A lookup runs on every change to the
            // text.
            userName = s.toString().trim();

            // Call the method to find the user by username; an empty name finds none
            UserVo userVo = TextUtils.isEmpty(userName) ? null
                    : UserDao.getInstance().findByUserName(userName);

            // The button's enabled state and the question follow the latest lookup; clearing or
            // changing the name to an unknown one disables the button again.
            if (userVo != null) {
                // User found, enable the retrieve button and set the question
                retrieveButton.setEnabled(true);
                retrieveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_but_stop));
                retrieveButton.setTextColor(colorWhite);
                questionText.setText(userVo.question);
            } else {
                // User not found, disable the button and clear the question
                retrieveButton.setEnabled(false);
                retrieveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_but_start));
                retrieveButton.setTextColor(colorLightGray);
                questionText.setText("");
            }
        }
    };

    public View.OnClickListener retrieveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonRetrieve:
                    // The answer is trimmed the same way as the name before the lookup.
                    String answer = answerInput.getText().toString().trim();

                    if (TextUtils.isEmpty(answer)) {
                        ToastUtil.showToast(RetrieveActivity.this, getString(R.string.toast_validate_answer));
                        answerInput.requestFocus();
                    } else {
                        // Call the method to find the user by username and answer
                        UserVo userVo = UserDao.getInstance().findByUserNameAndAnswer(userName, answer);

                        // A null result means no user has this name and answer pair.
                        if (userVo != null) {
                            // Answer is correct, show the password
                            new AlertDialog.Builder(RetrieveActivity.this)
                                    .setTitle(getString(R.string.action_retrieve))
                                    .setMessage(getString(R.string.prompt_password) + " "
                                            + userVo.password)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Close the screen once the password has been shown
                                            finish();
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            // Answer is incorrect, show a toast message
                            Toast.makeText(RetrieveActivity.this, getString(R.string.answer_mismatch), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    private void initViews() {
        this.titleBar = TitleBar.getTitleBar(this);
        this.retrieveButton = (Button) findViewById(R.id.buttonRetrieve);
        // The click listener is attached before the watcher can enable the button.
        this.retrieveButton.setOnClickListener(this.retrieveClickListener);
        this.questionText = (TextView) findViewById(R.id.textRetrieveQuestion);
        this.nameInput = (EditText) findViewById(R.id.EditTextNameID);
        this.answerInput = (EditText) findViewById(R.id.EditTextAnswer);
        // The watcher is added only after retrieveButton and questionText are assigned, because it
        // touches both.
        this.nameInput.addTextChangedListener(this.nameWatcher);
        this.titleBar.setTitle(getString(R.string.action_retrieve));
        this.titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        this.titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
        this.titleBar.setLeftButtonVisible(View.VISIBLE);
        this.titleBar.setRightButtonVisible(View.INVISIBLE);
        this.titleBar.setRightLeftButtonVisible(View.INVISIBLE);
        this.titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom TitleBar replaces the support action bar.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_retrieve);
        initViews();
    }
}
