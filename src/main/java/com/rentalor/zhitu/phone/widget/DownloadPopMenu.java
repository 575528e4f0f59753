/*
 * Popup menu shown relative to an anchor view, listing actions for one download according to its
 * HttpHandler state. The state picks the rows: LOADING gives clear and pause, STOPPED gives clear
 * and continue, and any other state leaves the list empty. The adapter reads itemList directly, so
 * setState rebuilds that list and then notifies the adapter. Callers can attach a lecture, an
 * anchor view and any tag object, and read them back later through the getters.
 */
package com.rentalor.zhitu.phone.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import io.vov.vitamio.widget.ScreenUtil;
import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;

public class DownloadPopMenu {

    private Context context;
    private ArrayList<String> itemList;
    private ListView listView;

    private PopupWindow popupWindow;
    private PopAdapter popAdapter;

    /**
     * Popup size in pixels; it stays zero until initSize runs, which must happen before the
     * PopupWindow is built.
     */
    private int width = 0;
    private int height = 0;
    // 默认展示的x坐标
    private int x = 0;
    private int y = 0;
    // 实际View
    private View tagView;
    // 实际View对应的数据实体
    private Object tag;
    // 关联的课程
    private Lecture lecture;
    // 关联课程的状态
    private HttpHandler.State mState;

    /**
     * setState fills itemList before the layout is inflated, so the adapter created just after
     * already sees the rows for the initial state.
     */
    public DownloadPopMenu(Context context, HttpHandler.State state) {
        this.context = context;
        this.itemList = new ArrayList<String>();
        this.setState(state);

        View popView = LayoutInflater.from(context).inflate(R.layout.download_pop_menu, null);
        listView = (ListView) popView.findViewById(R.id.listView);
        popAdapter = new PopAdapter();
        listView.setAdapter(popAdapter);
        listView.setFocusableInTouchMode(true);
        listView.setFocusable(true);
        initSize();
        popupWindow = new PopupWindow(popView, width, height);
        // Giving the window a background is what lets the outside-touch setting in showAsDropDown
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    private void initSize() {
        width = ScreenUtil.dip2px(context, 50);
        height = ScreenUtil.dip2px(context, 80);
        x = 0;
        // With an 80dp-tall popup and a -130dp offset from the anchor's bottom edge, the popup
        // spans from 130dp to 50dp above that edge.
        y = -ScreenUtil.dip2px(context, 130);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setState(HttpHandler.State state) {
        // A repeated call with the same state returns without touching the list or the adapter.
        if (mState != state) {
            mState = state;
            // The constructor calls this while popAdapter is still null, so the notify below is
            // skipped only then.
            int size = itemList.size();
            if (size > 0) {
                itemList.clear();
            }
            // Only LOADING and STOPPED add rows; any other state, including null, leaves the list
            // empty, so the popup shows no entries.
            if (mState == HttpHandler.State.LOADING) {
                itemList.add("清除");
                itemList.add("暂停");
            } else if (mState == HttpHandler.State.STOPPED) {
                itemList.add("清除");
                itemList.add("继续");
            }
            if (popAdapter != null) {
                popAdapter.notifyDataSetChanged();
            }
        }
    }

    public HttpHandler.State getState() {
        return mState;
    }

    public void setLecture(Lecture lec) {
        lecture = lec;
    }


    public void setTagView(View v) {
        tagView = v;
    }

    public View getTagView() {
        return tagView;
    }

    public Lecture getLecture() {
        return lecture;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showAsDropDown(View parent) {
        // The window is shown first; the focus and outside-touch flags set afterwards take effect
        // through the update call that follows.
        popupWindow.showAsDropDown(parent, x, y);
        // 使其聚集 ， 要想监听菜单里控件的事件就必须要调用此方法
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);
        // 刷新状态
        popupWindow.update();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Adapter over the outer itemList without a copy, so every change to that list needs
     * notifyDataSetChanged, as setState does.
     */
    private class PopAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal row positions, so position 0 is always the clear entry whenever the list
            // is non-empty.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its TextView looked up once; a recycled row brings its
            // ViewHolder back through its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.download_pop_menu_item, null);
                holder = new ViewHolder();
                holder.groupItem = (TextView) convertView.findViewById(R.id.textView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.groupItem.setText(itemList.get(position));
            convertView.setTag(holder);
            return convertView;
        }

        private class ViewHolder {
            TextView groupItem;
        }

    }

}
