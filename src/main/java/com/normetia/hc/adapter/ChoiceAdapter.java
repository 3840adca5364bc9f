/*
 * Adapts a list of strings so that the tapped item is drawn with a selected background and every
 * other item with a normal one. Each row's tag stores its position; one shared click listener
 * reads the tag, records the selection through setSelection and then notifies the optional
 * OnItemClickListener. getView decides the highlight by comparing each row's title with
 * selectedValue. As a result, every row whose text equals the selected string is highlighted, not
 * only the tapped position.
 */
package com.normetia.hc.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.normetia.hc.R;

import java.util.List;

/**
 * 不同点击的显示不同的底色的适配器
 *
 */
public class ChoiceAdapter extends ArrayAdapter<String> {
    private Context context;
    private List<String> itemList;
    private String[] items;
    /**
     * A value of -1, paired with an empty selectedValue, means nothing is selected.
     */
    private int selectedPosition = -1;
    private String selectedValue = "";
    /**
     * The selected background is one Drawable resolved in the constructor, while the normal
     * background is kept as a resource id and resolved again for each row.
     */
    private Drawable selectedBackground;
    private int normalBackground;
    private float textSize;

    private OnItemClickListener onItemClickListener;

    //监听器相关
    private View.OnClickListener itemClickListener;
    //创建监听器
    private void createClickListener() {
        //统一创建监听器
        this.itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Tag里保存的position
                selectedPosition = (int) view.getTag();
                // setSelection redraws the rows before the external callback runs, so the callback
                // sees the new selection.
                setSelection(selectedPosition);

                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, selectedPosition);
                }
            }
        };
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public ChoiceAdapter(Context context, List<String> _list, int _selectedBackground, int _normalBackground) {
        super(context, R.string.save, _list);

        this.context = context;
        this.itemList = _list;
        this.selectedBackground = this.context.getResources().getDrawable(_selectedBackground);
        this.normalBackground = _normalBackground;

        //创建监听器
        this.createClickListener();
    }

    /**
     * Positions are checked against itemList first and then against items. With a 3-item list and
     * items null, position 5 returns without any change, while -1 clears the selection.
     */
    public void setSelection(int position) {
        // A negative position, such as -1, clears the selection.
        if (position < 0) {
            this.selectedPosition = -1;
            this.selectedValue = "";
        } else if (itemList != null && position < itemList.size()) {
            this.selectedPosition = position;
            this.selectedValue = itemList.get(position);
        } else {
            if (items == null || position >= items.length) return;
            this.selectedPosition = position;
            this.selectedValue = items[position];
        }

        //通知数据集变更，这样重绘时会调用getView重新绘制视图
        notifyDataSetChanged();
    }

    /**
     * 不通知数据集更改
     */
    public void selectWithoutNotify(int position) {
        // Unlike setSelection, the position is stored even when it is out of range, while
        // selectedValue keeps its old value; a negative position clears it.
        this.selectedPosition = position;
        if (position < 0) {
            this.selectedValue = "";
        } else if (itemList != null && position < itemList.size()) {
            this.selectedValue = itemList.get(position);
        } else {
            if (items == null || position >= items.length) return;
            this.selectedValue = items[position];
        }
    }

    /**
     * 设置监听
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * 点击
         * @param item View item
         * @param position 点击位置
         */
        void onItemClick(View item, int position);
    }

    /**
     * Parameter1：position用于指定我们要想获取哪一行的View；
     * Parameter2：convertView用于将之前加载好的布局进行缓存，以便之后可以进行重用
     * Parameter3：parent用于指定我们生成的View，我们填到哪一个view里面。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView item = null;

        // A reused convertView has its tag, text, size, background, padding and listener set again
        // below, so nothing from its previous row carries over.
        if (convertView == null) {
            item = (TextView) LayoutInflater.from(context).inflate(R.layout.choose_item, parent, false);
        } else item = (TextView) convertView;

        //在这里赋值
        item.setTag(position);
        String title = "";
        if (itemList != null) {
            if (position < itemList.size()) {
                title = itemList.get(position);
            }
        }else if (items != null) {
            if (position < items.length) {
                title = items[position];
            }
        }
        // Any title containing 不限 is displayed as just that word, but the highlight check still
        // compares the full title.
        if (title.contains("不限")) {
            item.setText("不限");
        } else {
            item.setText(title);
        }
        // The size is in sp and stays 0 until setTextSize is called.
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        if (this.selectedValue != null && this.selectedValue.equals(title)) {
            item.setBackgroundDrawable(this.selectedBackground);
        } else {
            item.setBackgroundDrawable(context.getResources().getDrawable(this.normalBackground));
        }

        // The padding is in pixels and is applied after the background, because setting a
        // background drawable can replace the view's padding.
        item.setPadding(20, 0, 0, 0);

        //给视图设置事件监听器
        item.setOnClickListener(this.itemClickListener);

        return item;
    }
}
