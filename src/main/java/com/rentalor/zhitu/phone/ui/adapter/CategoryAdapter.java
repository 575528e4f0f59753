/*
 * Backs a list or grid of categories, showing each Category's name and an image fetched through
 * the shared Universal Image Loader singleton. getView reuses each row's holder from the view tag
 * and chooses between a full and a server-relative image address. A single DisplayImageOptions,
 * built in the constructor, gives every row the same placeholder and memory and disk caching.
 */
package com.rentalor.zhitu.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.entity.Category;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Kept by reference, so getCount and getView always read the caller's current list contents.
	 */
	private List<Category> list;
	
	private ImageLoader imageloader = ImageLoader.getInstance();
	
	private DisplayImageOptions coverOptions;
	
	public CategoryAdapter(Context context,List<Category> list){
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		// The same placeholder is used while loading, for an empty address and on failure, so a
		// row never shows a blank image slot.
		coverOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.course_suf) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.course_suf) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.course_suf) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.displayer(new SimpleBitmapDisplayer()) // 不带圆角
		.build();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder cvh = null;
		if(convertView == null){
			cvh = new CategoryViewHolder();
			// A null parent means the item's root layout params are not resolved against the list.
			convertView = inflater.inflate(R.layout.category_item, null);
			cvh.categoryName = (TextView)convertView.findViewById(R.id.category_name);
			cvh.iamgeView = (ImageView)convertView.findViewById(R.id.imageView1);
		} else {
			// Recycled views carry the holder stored by setTag below, so the findViewById lookups
			// are skipped.
			cvh = (CategoryViewHolder) convertView.getTag();
		}
		
		// Any URL containing "http" is used as is; other values are taken as paths relative to
		// Constants.Http_RentaLor. A null url throws here.
		if(list.get(position).url.contains("http")){
			imageloader.displayImage(list.get(position).url, cvh.iamgeView, coverOptions);
		} else {
			imageloader.displayImage(Constants.Http_RentaLor+list.get(position).url, cvh.iamgeView, coverOptions);
		}
			cvh.categoryName.setText(list.get(position).name);
		// The tag is set on every call; for a recycled view it is the same holder read above.
		convertView.setTag(cvh);
		return convertView;
	}
	class CategoryViewHolder {
		TextView categoryName;
		ImageView iamgeView;
	}
}
