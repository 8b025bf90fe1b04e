/*
 * Supplies grid cells from a list of maps, each giving a "name" caption and an asset "path" to an
 * image. Every getView call inflates a fresh cell, sets the caption and its text size, then
 * decodes the image from the app's assets and stretches it to fill the view.
 */
package com.jalbenor.buddy2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class LogoAdapter extends BaseAdapter {
	// 填充数据的list
	private List<Map<String, Object>> mItemList = null;
	// 加载png文件
	AssetManager assetmgr = null;
	private LayoutInflater listContainer = null; // 视图容器
	private Context con;

	/**
	 * 实例化Adapter
	 */
	public LogoAdapter(Context mContext,
			List<Map<String, Object>> mImageItemList) {
		con = mContext;
		mItemList = mImageItemList;
		listContainer = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		convertView = listContainer.inflate(R.layout.mainactivity_logolist_item, null);
		// 获取控件对象
		
		ImageView img = (ImageView) convertView.findViewById(R.id.logoimgitem);
		TextView txt = (TextView) convertView.findViewById(R.id.logo_text);
		
		// Each map must hold a non-null "name"; calling toString on a missing entry throws here.
		txt.setText(mItemList.get(position).get("name").toString());
		TextSizeSetter.setSizeLevel2(txt);
		
		assetmgr = con.getAssets();
		InputStream is = null;
		// A missing or unreadable asset is logged and the cell keeps its caption with no bitmap;
		// the stream is closed in finally either way.
		try {
			is = assetmgr.open(mItemList.get(position).get("path").toString());
			img.setImageBitmap(BitmapFactory.decodeStream(is));
		} catch (Exception e) {
			Log.w("LogoAdapter", "Failed to load logo image", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
		img.setScaleType(ImageView.ScaleType.FIT_XY);

		return convertView;
	}
}
