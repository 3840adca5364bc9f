/*
 * A bottom-anchored sheet offering two photo sources and a close entry. The photograph and album
 * entries only forward to PhotoOptionListener and leave the dialog open, so the listener or caller
 * must dismiss it; the confirm entry dismisses without any callback. A touch outside also cancels
 * it, as set in onCreate.
 */
package com.normetia.hc.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.normetia.hc.R;

public class PhotoOptionDialog  extends Dialog {
	
	private LayoutInflater inflater;
	private TextView photographText, albumText, confirmText;

	private TextView titleView = null;

	public interface PhotoOptionListener {
		public void onPhotograph();
		public void onAlbum();
	}

	public PhotoOptionDialog(Context context, final PhotoOptionListener listener) {
		super(context, R.style.dataOptionDialog);
		Window window = getWindow();
		// Animation and gravity are set on the window before content is added, so the dialog sits
		// at the bottom of the screen and uses the dataOptionAnim transitions.
		window.setWindowAnimations(R.style.dataOptionAnim);
		android.view.WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);
		
        inflater = LayoutInflater.from(context);		
		ViewGroup content = (ViewGroup) inflater.inflate(R.layout.dialog_update_picture, null);
		setContentView(content);

		photographText = (TextView) content.findViewById(R.id.txt_photograph);
		albumText = (TextView) content.findViewById(R.id.txt_album);

		confirmText = (TextView) content.findViewById(R.id.txt_data_option_ok);
		//设置拍照
		photographText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With a null listener these entries do nothing, not even close the dialog.
				if(listener != null){
					listener.onPhotograph();
				}
			}
		});

		//设置相册
		albumText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null){
					listener.onAlbum();
				}
			}
		});

		confirmText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
	
	

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Placed in onCreate, this runs when the dialog is first shown, after the constructor.
		setCanceledOnTouchOutside(true);
	}

}
