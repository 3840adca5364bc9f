/*
 * Lays out page dots from the view's height and width and renders them centred, with one of them
 * focused. onSizeChanged sets a dot diameter of half the height and a gap equal to the height, and
 * from these works out how many dots fit. updatePage feeds in the page count and selection. When
 * there are too many pages for the dots, draw cycles the focus over a fixed row, using the
 * selection and focus it saved on its previous call. Colours and bitmaps can be swapped at any
 * time and are picked up at the next draw.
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

/**
 * Same dot indicator as PageScroolIndexView, but with larger dots and different default colours.
 * Until updatePage gives it a page count, draw returns right after the background.
 */
public class PageScroolIndexViewTutorial extends View {
	private int selectedIndex = 0;
	private int pageCount = 0;
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int nCircleDiameter = 0;
	private int nCircleSpace = 0;
	private Bitmap bmFocusedBitmap = null;
	private Bitmap bmOtherBitmap = null;
	/**
	 * Dots that fit across the width, from onSizeChanged; with the default 0, every page count
	 * above 0 goes to the overflow branch, which draws nothing.
	 */
	private int visibleDotCount = 0;
	/**
	 * Selection at the previous overflow-mode draw, used to tell a forward step from any other
	 * change.
	 */
	private int lastSelectedIndex = 0;
	/**
	 * Index among the visible dots that was focused at the previous overflow-mode draw.
	 */
	private int currentFocusIndex = 0;
	private int focusDotColor = 0xffededed;//r:237 g:237 b:237
	/**
	 * Alpha 0x32, about 20% opaque.
	 */
	private int otherDotColor = 0x32ffffff;//r:255 g:255 b:255


	private Resources resources = getResources();
	private Paint focusPaint = new Paint();
	private Paint otherPaint;
	public PageScroolIndexViewTutorial(Context context) {
		this(context, null);
	}
	public PageScroolIndexViewTutorial(Context context, AttributeSet attrs) {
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
	 * Stores the count and selection and schedules a redraw, as PageScroolIndexView does.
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
		// With width 300, height 30 (diameter 15, gap 30) and 3 pages, left = 300 - 90 - 45 + 30 =
		// 195, and the centres fall at 105, 150 and 195, centring the row on 150.
		if(pageCount <= visibleDotCount) {
			for(int i = 0;i < pageCount;i++) {
				int left = viewWidth - nCircleSpace * pageCount - nCircleDiameter * pageCount + nCircleSpace;
				int x = (left + nCircleSpace * (i * 2) + nCircleDiameter * (i * 2) + nCircleDiameter) / 2;
				int y = viewHeight / 2;
				if(i == selectedIndex) {
					if(bmFocusedBitmap == null) {
						canvas.drawCircle(x, y, nCircleDiameter / 2, focusPaint);
					}else {
						// The whole bitmap is stretched into a square of side 2 * (diameter / 2)
						// around the dot centre, so odd diameters lose a pixel.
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
			// nIndex starts at 0, which is also the result when the selection stays at 0 or when a
			// forward step leaves the last visible dot.
			int nIndex = 0;
			if(selectedIndex == lastSelectedIndex){
				if(selectedIndex != 0 || lastSelectedIndex != 0) {
					nIndex = currentFocusIndex;
				}
			}else if((selectedIndex > lastSelectedIndex && (selectedIndex - lastSelectedIndex == 1) || (lastSelectedIndex - selectedIndex == pageCount - 1))) {
				if(currentFocusIndex != visibleDotCount - 1) {
					nIndex = currentFocusIndex + 1;
				}
			}else {
				// Backward steps and jumps of any other size move the focus left; focus 0 wraps to
				// visibleDotCount - 1, which is 5 with 6 dots.
				nIndex = currentFocusIndex == 0 ? visibleDotCount : currentFocusIndex;
				nIndex--;
			}
			
			// Same centring formula as the fitting branch, with visibleDotCount in place of
			// pageCount.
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
			// Kept for the next call, so redrawing without a selection change leaves the focus
			// where it is.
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
		// Half the height, against a third in PageScroolIndexView: height 30 gives diameter 15 and
		// gap 30, and at width 300, (300 - 30) / 45 = 6 dots.
		nCircleDiameter = viewHeight / 2;
		nCircleSpace = viewHeight;
		// A zero height leaves no room for dots.
		visibleDotCount = viewHeight == 0 ? 0 : (viewWidth - nCircleSpace) / (nCircleDiameter + nCircleSpace);
	}
	/**
	 * Takes effect at the next draw; null goes back to drawing circles with the paint.
	 */
	public void setBmFocusedBitmap(Bitmap bmFocusedBitmap) {
		this.bmFocusedBitmap = bmFocusedBitmap;
	}
	public void setBmOtherBitmap(Bitmap bmOtherBitmap) {
		this.bmOtherBitmap = bmOtherBitmap;
	}
	/**
	 * Stores the colour and updates the paint, so the next draw uses it without any other call.
	 */
	public void setFocusDotColor(int focusDotColor) {
		this.focusDotColor = focusDotColor;
		focusPaint.setColor(focusDotColor);
	}
	public void setOtherDotColor(int otherDotColor) {
		this.otherDotColor = otherDotColor;
		otherPaint.setColor(otherDotColor);
	}
	/**
	 * Used from the next draw; visibleDotCount keeps its old value, and the next onSizeChanged
	 * overwrites this.
	 */
	public void setnCircleDiameter(int nCircleDiameter) {
		this.nCircleDiameter = nCircleDiameter;
	}
	public void setnCircleSpace(int nCircleSpace) {
		this.nCircleSpace = nCircleSpace;
	}
}
