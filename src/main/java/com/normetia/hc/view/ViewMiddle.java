/*
 * Builds a two-column picker: a left list of ten group labels and a right list showing the fifteen
 * item labels of the chosen group. initView inflates the layout, fills both lists from generated
 * labels, wires the adapters and records the starting text. A left click refills the right list
 * from the stored group, and a right click stores that item's label as showText and reports it to
 * the OnSelectListener.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.normetia.hc.R;
import com.normetia.hc.adapter.ChoiceAdapter;

import java.util.ArrayList;
import java.util.LinkedList;

public class ViewMiddle  extends LinearLayout  implements Refreshable{

	private ListView leftListView;
	private ListView rightListView;

	private ChoiceAdapter leftAdapter;
	private ChoiceAdapter rightAdapter;

	private ArrayList<String> leftItems = new ArrayList<String>();
	private LinkedList<String> rightItems = new LinkedList<String>();
	/**
	 * Maps each group index, 0 to 9, to its item labels; rightItems holds a copy of the contents
	 * of one of these lists.
	 */
	private SparseArray<LinkedList<String>> itemsByGroup = new SparseArray<LinkedList<String>>();

	/**
	 * Read only by initView and scrollToSelection; nothing here changes either index, so both stay
	 * 0.
	 */
	private int leftSelectedIndex = 0;
	private int rightSelectedIndex = 0;

	/**
	 * Text handed to callers; it is reset from the right list in initView and replaced on each
	 * right-hand pick.
	 */
	private String showText = "不限";

	private OnSelectListener selectListener;

	public ViewMiddle(Context context) {
		super(context);
		initView(context);
	}

	public ViewMiddle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_region, this, true);
		leftListView = (ListView) findViewById(R.id.listView);
		rightListView = (ListView) findViewById(R.id.listView2);

		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));
		String district;
		for (int i = 0; i < 10; i++) {
			district = i + "行";
			leftItems.add(district);
			LinkedList<String> right = new LinkedList<String>();
			for (int j = 0; j < 15; j++) {
				district = i + "行" + j + "列";
				right.add(district);
			}
			itemsByGroup.put(i, right);
		}


		// The listener below refers to rightAdapter, which is assigned further down; this works
		// because no click can arrive before initView returns.
		leftAdapter = new ChoiceAdapter(context,
				leftItems, R.drawable.ic_launcher, R.drawable.ic_launcher);
		leftAdapter.setTextSize(17);
		leftAdapter.selectWithoutNotify(leftSelectedIndex);
		leftListView.setAdapter(leftAdapter);
		leftAdapter
				.setOnItemClickListener(new ChoiceAdapter.OnItemClickListener() {
					public void onItemClick(View view, int position) {

						// Positions past the stored groups are ignored; otherwise the right list's
						// contents are replaced in place before the adapter is told to refresh.
						// leftSelectedIndex and showText are left unchanged.
						if (position < itemsByGroup.size()) {
							rightItems.clear();
							rightItems.addAll(itemsByGroup.get(position));
							rightAdapter.notifyDataSetChanged();
						}
					}
				});

		if (leftSelectedIndex < itemsByGroup.size()) {
			rightItems.addAll(itemsByGroup.get(leftSelectedIndex));
		}

		rightAdapter = new ChoiceAdapter(context,
				rightItems, R.drawable.ic_launcher, R.drawable.ic_launcher);
		rightAdapter.setTextSize(15);
		rightAdapter.selectWithoutNotify(rightSelectedIndex);
		rightListView.setAdapter(rightAdapter);
		rightAdapter
				.setOnItemClickListener(new ChoiceAdapter.OnItemClickListener() {
					public void onItemClick(View view, int position) {
						// Each pick also sets the left list's layout to 50 by 60 px, and the label
						// is passed on without the 不限 stripping done in initView.
						showText = rightItems.get(position);

						LayoutParams layoutPram = new LayoutParams(50, 60);
						leftListView.setLayoutParams(layoutPram);

						if (selectListener != null) {
							selectListener.onSelect(showText);
						}
					}
				});

		// The starting text is the first item of group 0, "0行0列", which contains no 不限, so the
		// strip below leaves it as it is.
		if (rightSelectedIndex < rightItems.size()) {
			showText = rightItems.get(rightSelectedIndex);
		}
		if (showText.contains("不限")) {
			showText = showText.replace("不限", "");
		}
		scrollToSelection();
	}

	@Override
	public void onRegionChange() {
	}

	public void scrollToSelection() {
		leftListView.setSelection(leftSelectedIndex);
		rightListView.setSelection(rightSelectedIndex);
	}



	public String getShowText() {
		return showText;
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		selectListener = onSelectListener;
	}

	public interface OnSelectListener {
		public void onSelect(String content);
	}
}
