/*
 * Popup menu with a fixed two-row list, Chinese then English, shown relative to an anchor view.
 * The rows are set once in the constructor and never change, and the adapter reads itemList
 * directly. Callers can attach an anchor view and any tag object to read back later, and item
 * clicks go to the listener given to setOnItemClickListener.
 */
package io.vov.vitamio.activity;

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

import io.vov.vitamio.R;
import io.vov.vitamio.widget.ScreenUtil;

import java.util.ArrayList;

public class DownloadPopMenu {
	
	private Context context;
	private ArrayList<String> itemList;
	private ListView listView;
	
	private PopupWindow popupWindow;
	private PopAdapter popAdapter;
	
	private int width = 0;
	private int height = 0;
	// 默认展示的x坐标
	private int x = 0;
	private int y = 0;
	// 实际View
	private View tagView;
	// 实际View对应的数据实体
	private Object tag;
	
	public DownloadPopMenu(Context context) {
		this.context = context;
	    this.itemList = new ArrayList<String>();
	    // Row order fixes the positions: 0 for Chinese and 1 for English, which is the position a
	    // click callback receives.
	    this.itemList.add("中文");    this.itemList.add("英文");
	    
		View popView = LayoutInflater.from(context).inflate( R.layout.download_pop_menu,null);
		listView = (ListView)popView.findViewById(R.id.listView);
		popAdapter = new PopAdapter();
		listView.setAdapter(popAdapter);
		listView.setFocusableInTouchMode(true);
		listView.setFocusable(true);
		initSize();
		// The window is sized from initSize, which must run before this line.
		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(popView);
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		// A background is needed for the outside-touch setting in showAsDropDown to dismiss the
		// popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	}
	
	private void initSize() {
		width = ScreenUtil.dip2px(context, 50);
		height = ScreenUtil.dip2px(context, 80);
		x = 0;
		// The negative y offset places the 80dp-tall popup between 130dp and 50dp above the
		// anchor's bottom edge.
		y = -ScreenUtil.dip2px(context, 130);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
	
	public void setTagView(View v) {
		tagView = v;
	}
	
	public View getTagView() {
		return tagView;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void showAsDropDown(View parent) {
		// Focus and outside-touch flags are set after showing and are applied by the update call.
		popupWindow.showAsDropDown(parent, x, y);
		//使其聚集 ， 要想监听菜单里控件的事件就必须要调用此方法
		popupWindow.setFocusable(true);
		//设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);
		//刷新状态
		popupWindow.update();
	}
	
	public void dismiss() {
		popupWindow.dismiss();
	}
	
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
			// Ids are the row positions, so they match the order set in the constructor.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and get a ViewHolder; recycled rows recover theirs from the
			// view tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.download_pop_menu_item, null);
				holder = new ViewHolder();
				
				holder.groupItem = (TextView) convertView
						.findViewById(R.id.textView);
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
