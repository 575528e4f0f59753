/*
 * Shows each Province of the given list as one category_item row whose only text is the province
 * name, and returns the list entries by position.
 */
package com.rentalor.zhitu.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.entity.school.Province;

import java.util.List;

public class ProvinceAdapter extends BaseAdapter {
	private Context mcontext;
	private LayoutInflater inflater;
	private List<Province> pList;

	public ProvinceAdapter(Context context, List<Province> slList) {
		this.mcontext = context;
		this.pList = slList;
		inflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return pList.size();
	}

	@Override
	public Object getItem(int position) {
		return pList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProvinceViewHolder svh;
		// A new row gets its text view looked up once; a recycled row brings its holder back from
		// the tag, which is stored again on every call before returning.
		if (convertView == null) {
			svh = new ProvinceViewHolder();
			convertView = inflater.inflate(R.layout.category_item, null);
			svh.Name = (TextView) convertView.findViewById(R.id.category_name);
		

		} else {

			svh = (ProvinceViewHolder) convertView.getTag();
		}

		// The list is read at bind time, so changes to it show after the owner notifies the
		// adapter.
		svh.Name.setText(pList.get(position).provinceName);

		convertView.setTag(svh);
		return convertView;
	}

	class ProvinceViewHolder {

		 TextView Name;
		
	}
}
