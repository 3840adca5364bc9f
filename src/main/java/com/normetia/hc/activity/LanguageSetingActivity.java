/*
 * Lets the user switch the display language with three buttons. onClick maps each button to a
 * language code, and setLanguage turns that code into a Locale and updates the resources
 * configuration. It then reopens MainActivity so its strings are loaded again, and finishes this
 * screen.
 */
package com.normetia.hc.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.normetia.hc.R;

import java.util.Locale;

/**
 * 多语言设置页面Activity
 */
public class LanguageSetingActivity extends AppCompatActivity implements View.OnClickListener {
    private Button cnBtn, enBtn, defaultBtn;

    private void bindViews() {
        cnBtn = (Button) findViewById(R.id.but_chinese);
        cnBtn.setOnClickListener(this);
        enBtn = (Button) findViewById(R.id.but_english);
        enBtn.setOnClickListener(this);
        defaultBtn = (Button) findViewById(R.id.but_default);
        defaultBtn.setOnClickListener(this);
    }

    protected void setLanguage(String toLang) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Locale locale = Locale.getDefault();

        // Codes other than zh, en and ja keep Locale.getDefault(); the default button passes an
        // empty string and takes this path, and no button passes ja.
        switch (toLang) {
            case "zh":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "en":
                locale = Locale.ENGLISH;
                break;
            case "ja":
                locale = Locale.JAPAN;
                break;
        }
        config.locale = locale;
        // The configuration is updated before MainActivity is started, so that screen reads its
        // strings in the new locale.
        resources.updateConfiguration(config, dm);
        Intent intent = new Intent(this,MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity, and SINGLE_TOP reuses
        // that instance rather than creating another; finish then removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_chinese:
                setLanguage("zh");
                break;
            case R.id.but_english:
                setLanguage("en");
                break;
            case R.id.but_default:
                setLanguage("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_seting);
        bindViews();
    }
}
