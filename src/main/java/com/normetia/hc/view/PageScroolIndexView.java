/*
 * Draws a horizontal row of page dots, centred in the view, with the current page's dot in a focus
 * colour or focus bitmap and the rest in a second colour or bitmap. onSizeChanged derives the dot
 * size, the gap and how many dots fit from the view size. updatePage stores the page count and
 * selection and schedules a redraw. draw then renders either one dot per page or, when pages
 * outnumber the dots that fit, a fixed row whose focus is moved from its previous position
 * according to how the selection changed. That overflow mode keeps the previous selection and
 * focus in fields between draws, so its output depends on the order of updates.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class PageScroolIndexView extends View {
	private int selectedIndex = 0;
	private int pageCount = 0;
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int nCircleDiameter = 0;
	private int nCircleSpace = 0;
	private Bitmap bmFocusedBitmap = null;
	private Bitmap bmOtherBitmap = null;
	/**
	 * Number of dots that fit across the width, set in onSizeChanged; it stays 0 until the first
	 * size change, so until then any page count of 1 or more takes the overflow branch of draw and
	 * draws nothing.
	 */
	private int visibleDotCount = 0;
	/**
	 * Selection seen by the previous overflow-mode draw, compared with selectedIndex to tell which
	 * way the selection moved.
	 */
	private int lastSelectedIndex = 0;
	/**
	 * Dot (0 to visibleDotCount - 1) that was focused in the previous overflow-mode draw.
	 */
	private int currentFocusIndex = 0;
	private int focusDotColor = 0xff858bf7;//r:133 g:139 b:247
	/**
	 * ARGB white with alpha 0xb3, about 70% opaque.
	 */
	private int otherDotColor = 0xb3ffffff;
	private Resources resources = getResources();
	private Paint focusPaint = new Paint();
	private Paint otherPaint;
	public PageScroolIndexView(Context context) {
		this(context, null);
	}
	public PageScroolIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		focusPaint.setStyle(Paint.Style.FILL);
		focusPaint.setColor(focusDotColor);
		focusPaint.setAntiAlias(true);
		otherPaint = new Paint();
		otherPaint.setStyle(Paint.Style.FILL);
		otherPaint.setColor(otherDotColor);
		otherPaint.setAntiAlias(true);
	}
	/**
	 * No bounds check is made: when all pages fit, a selectedIndex outside 0 to pageCount - 1
	 * leaves every dot unfocused. postInvalidate lets this be called from a thread other than the
	 * UI thread.
	 */
	public void updatePage(int pageCount,int selectedIndex) {
		this.pageCount = pageCount;
		this.selectedIndex = selectedIndex;
		postInvalidate();
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if(pageCount < 1) {
			return;
		}
		if(pageCount <= visibleDotCount) {
			for(int i = 0;i < pageCount;i++) {
				// left is the width minus the row width (pageCount dots plus pageCount - 1 gaps),
				// so x works out to left / 2 + i * (gap + diameter) + diameter / 2, which centres
				// the row; with width 300, height 30 (diameter 10, gap 30) and 3 pages, left = 210
				// and the centres fall at 110, 150 and 190.
				int left = viewWidth - nCircleSpace * pageCount - nCircleDiameter * pageCount + nCircleSpace;
				int x = (left + nCircleSpace * (i * 2) + nCircleDiameter * (i * 2) + nCircleDiameter) / 2;
				int y = viewHeight / 2;
				if(i == selectedIndex) {
					if(bmFocusedBitmap == null) {
						canvas.drawCircle(x, y, nCircleDiameter / 2, focusPaint);
					}else {
						// The bitmap is scaled from its full size into a square of side 2 *
						// (diameter / 2) centred on the dot.
						Rect src = new Rect(0, 0, bmFocusedBitmap.getWidth(), bmFocusedBitmap.getHeight());
						Rect dst = new Rect(x - nCircleDiameter / 2, y - nCircleDiameter / 2, x + nCircleDiameter / 2, y + nCircleDiameter / 2);
						canvas.drawBitmap(bmFocusedBitmap, src, dst, null);
					}
				}else {
					if(bmOtherBitmap == null) {
						canvas.drawCircle(x, y, nCircleDiameter / 2, otherPaint);
					}else {
						Rect src = new Rect(0, 0, bmOtherBitmap.getWidth(), bmOtherBitmap.getHeight());
						Rect dst = new Rect(x - nCircleDiameter / 2, y - nCircleDiameter / 2, x + nCircleDiameter / 2, y + nCircleDiameter / 2);
						canvas.drawBitmap(bmOtherBitmap, src, dst, null);
					}
				}
			}
		}else {
			// Only visibleDotCount dots are drawn here, and nIndex is the one to focus, found by
			// shifting the previous focus according to how the selection changed since the last
			// draw.
			int nIndex = 0;
			// An unchanged selection keeps the previous focus, except that when both indices are 0
			// the focus is 0.
			if(selectedIndex == lastSelectedIndex){
				if(selectedIndex != 0 || lastSelectedIndex != 0) {
					nIndex = currentFocusIndex;
				}
			}else if((selectedIndex > lastSelectedIndex && (selectedIndex - lastSelectedIndex == 1) || (lastSelectedIndex - selectedIndex == pageCount - 1))) {
				if(currentFocusIndex != visibleDotCount - 1) {
					nIndex = currentFocusIndex + 1;
				}
			}else {
				// Every other change, whether backward or a jump of several pages, moves the focus
				// one dot left, wrapping from 0 to visibleDotCount - 1.
				nIndex = currentFocusIndex == 0 ? visibleDotCount : currentFocusIndex;
				nIndex--;
			}
			
			for(int i = 0;i < visibleDotCount;i++) {
				int left = viewWidth - nCircleSpace * visibleDotCount - nCircleDiameter * visibleDotCount + nCircleSpace;
				int x = (left + nCircleSpace * (i * 2) + nCircleDiameter * (i * 2) + nCircleDiameter) / 2;
				int y = viewHeight / 2;
				if(i == nIndex) {
					if(bmFocusedBitmap == null) {
						canvas.drawCircle(x, y, nCircleDiameter / 2, focusPaint);
					}else {
						Rect src = new Rect(0, 0, bmFocusedBitmap.getWidth(), bmFocusedBitmap.getHeight());
						Rect dst = new Rect(x - nCircleDiameter / 2, y - nCircleDiameter / 2, x + nCircleDiameter / 2, y + nCircleDiameter / 2);
						canvas.drawBitmap(bmFocusedBitmap, src, dst, null);
					}
				}else {
					if(bmOtherBitmap == null) {
						canvas.drawCircle(x, y, nCircleDiameter / 2, otherPaint);
					}else {
						Rect src = new Rect(0, 0, bmOtherBitmap.getWidth(), bmOtherBitmap.getHeight());
						Rect dst = new Rect(x - nCircleDiameter / 2, y - nCircleDiameter / 2, x + nCircleDiameter / 2, y + nCircleDiameter / 2);
						canvas.drawBitmap(bmOtherBitmap, src, dst, null);
					}
				}
			}
			// Saved for the next draw; only this branch updates them, so a draw through the
			// fitting branch leaves the older values in place.
			lastSelectedIndex = selectedIndex;
			currentFocusIndex = nIndex;
		}
		
		
	}
	public Bitmap getBmFocusedBitmap() {
		return bmFocusedBitmap;
	}
	public Bitmap getBmOtherBitmap() {
		return bmOtherBitmap;
	}
	public int getnCircleDiameter() {
		return nCircleDiameter;
	}
	public int getnCircleSpace() {
		return nCircleSpace;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// The dot size and gap follow the height: height 30 gives diameter 10 and gap 30, and at
		// width 300, (300 - 30) / 40 = 6 dots fit. This overwrites any values set through
		// setnCircleDiameter and setnCircleSpace.
		nCircleDiameter = viewHeight / 3;
		nCircleSpace = viewHeight;
		// A zero height leaves no room for dots.
		visibleDotCount = viewHeight == 0 ? 0 : (viewWidth - nCircleSpace) / (nCircleDiameter + nCircleSpace);
	}

	/**
	 * Used from the next draw on, which this setter does not request; null falls back to a circle
	 * drawn with the paint.
	 */
	public void setBmFocusedBitmap(Bitmap bmFocusedBitmap) {
		this.bmFocusedBitmap = bmFocusedBitmap;
	}
	public void setBmOtherBitmap(Bitmap bmOtherBitmap) {
		this.bmOtherBitmap = bmOtherBitmap;
	}
	public void setFocusDotColor(int focusDotColor) {
		this.focusDotColor = focusDotColor;
		focusPaint.setColor(focusDotColor);
	}
	public void setOtherDotColor(int otherDotColor) {
		this.otherDotColor = otherDotColor;
		otherPaint.setColor(otherDotColor);
	}
	/**
	 * Used from the next draw on; visibleDotCount is not recomputed, and the next size change
	 * replaces the value.
	 */
	public void setnCircleDiameter(int nCircleDiameter) {
		this.nCircleDiameter = nCircleDiameter;
	}
	public void setnCircleSpace(int nCircleSpace) {
		this.nCircleSpace = nCircleSpace;
	}
}
