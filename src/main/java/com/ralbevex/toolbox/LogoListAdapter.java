/*
 * Supplies the logo grid cells, each showing the item's "name" text over the image decoded from
 * the asset at its "path". The adapter stores the list it was given by reference, so it shows
 * whatever that list holds.
 */
package com.ralbevex.toolbox;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
* 自定义列表适配器
*/
public class LogoListAdapter extends BaseAdapter{


    private List<Map<String, Object>> items = null;
    
    AssetManager assets = null;
    private LayoutInflater inflater = null;
    private Context context=null;


    /**
     * 构造函数
     * @param ctx
     * @param items
     */
    public LogoListAdapter(Context ctx, List<Map<String, Object>> items) {
            this.context = ctx;
            this.items = items;
            //LayoutInflater将xml布局文件解析成View,解析的实际上就是一个View的组件。
            //如实现自定义的ListView，也能够通过这个来加载一个列表项
            inflater = LayoutInflater.from(ctx);
    }

    /** 组件集合里包含组件的个数**/
    @Override
    public int getCount() {
            return items.size();
    }


    /** 获得某一位置的数据 **/
    @Override
    public Object getItem(int position) {
            // Returns the position itself rather than the map, and every item id is 0.
            return position;
    }

    /** 获得唯一标识 **/
    @Override
    public long getItemId(int position) {
            return 0;
    }

    /** 绘制整个List中的一项**/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is never reused.
            View view=inflater.inflate(R.layout.mainactivity_logolist_item, null);
            ImageView imageView = (ImageView)view.findViewById(R.id.logoimgitem);
            TextView textView = (TextView)view.findViewById(R.id.logo_text);
            textView.setText(items.get(position).get("name").toString());
            TextSizeSetter.setSizeLevel2(textView);

            assets=this.context.getAssets();
            // Any failure to open or decode the asset is swallowed, so the cell shows only its
            // text; the finally block closes the stream whether or not decoding succeeds.
            try {
            	InputStream in = assets.open(items.get(position).get("path").toString());
            	try {
            		imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            	} finally {
            		in.close();
            	}
            	}catch (Exception e) {
            	}
            	imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            return view;
    }

}
