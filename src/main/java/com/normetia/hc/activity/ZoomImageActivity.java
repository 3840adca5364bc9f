/*
 * Full-screen viewer that hides the action bar and puts the massage mipmap, decoded with
 * BitmapFactory, into the ZoomImageView with id img_zoom.
 */
package com.normetia.hc.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.normetia.hc.R;
import com.normetia.hc.view.ZoomImageView;

public class ZoomImageActivity extends AppCompatActivity {

    private ZoomImageView zoomImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_zoom_image);
        zoomImageView = (ZoomImageView) findViewById(R.id.img_zoom);
        zoomImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.massage));
    }
}
