/*
 * Supplies grid cells for a list of logo entries. Each entry is a map whose "name", "region" and
 * "path" keys give the label, the region used for visibility and authorization, and the path of an
 * asset image. getView builds a cell once per position and keeps it in viewCache, so the entry is
 * read, the bitmap decoded and isModelAuthorized called only on the first request for that
 * position. getDisplayName picks a localized label by the name's suffix, or upper-cases the name.
 */
package com.ralbevex.diag.vehicles;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevex.config.AppConfig;
import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Appベースアダプタークラスを継承
 * 
 * @see BaseAdapter
 */
public class VehicleLogoAdapter extends BaseAdapter {
	/** 車種情報のリスト */
	private List<Map<String, Object>> data = null;
	/** AssetManager オブジェクト */
	AssetManager assets = null;
	/** レイアウトインフレーター */
	private LayoutInflater inflater = null;
	/** コンテキスト */
	private Context context;
	/**	車種アイテムのView情報のハッシュテーブル */
	private HashMap<Integer, View> viewCache; 
	/**
	 * コンストラクタ
	 * 
	 * @param [in] context	: コンテキスト
	 * @param [in] data		: 車種情報のリスト
	 */
    public VehicleLogoAdapter(Context context, List<Map<String, Object>> data){
        this.context=context;
        // data is held by reference: getCount follows its current size, but cells already cached
        // keep their first content.
        this.data=data;
        this.inflater=LayoutInflater.from(context);
        this.viewCache = new HashMap<Integer, View>();
    } 
    /**
     * 画像のラベルを取得する
     * 
     * @param [in] name	: 車種名
     */
    private String getDisplayName(String name) {
    	
    	int id = -1;
    	
    	// Suffixes are tested in this order and the first match wins, so any name ending in "bms",
    	// such as "vwbms", gets the bms label; a name ending in none of them is shown upper-cased,
    	// e.g. "audi" as "AUDI".
    	if (name.endsWith("bms")) {
    		id = R.string.vehicle_name_bms;
    	} else if (name.endsWith("dpf")) {
    		id = R.string.vehicle_name_dpf;
    	} else if (name.endsWith("epb")) {
    		id = R.string.vehicle_name_epb;
    	} else if (name.endsWith("fic")) {
    		id = R.string.vehicle_name_fic;
    	} else if (name.endsWith("keyprogrammer")) {
    		id = R.string.vehicle_name_kp;
    	} else if (name.endsWith("oa")) {
    		id = R.string.vehicle_name_oa;
    	} else if (name.endsWith("oilreset")) {
    		id = R.string.vehicle_name_oilreset;
    	} else if (name.endsWith("sas")) {
    		id = R.string.vehicle_name_sas;
    	} else if (name.endsWith("tpr")) {
    		id = R.string.vehicle_name_tpr;
    	} else if (name.endsWith("tsa")) {
    		id = R.string.vehicle_name_tsa;
    	} else  if (name.endsWith("fineobd")) {
    		id =  R.string.vehicle_name_fineobd;
    	} else {
    		return name.toUpperCase();
    	} 
    	
    	return context.getString(id);
    } 
	/**
	 * 項目の総数の取得
	 * 
	 * @return 項目の総数
	 */
   	public int getCount() { 
        return data.size();
    } 
	/**
	 * 指定するpositionを取得
	 * 
	 * @return position
	 */
    public Object getItem(int position) {
        // Returns the position itself, not the map entry, and getItemId below is 0 for every row,
        // so callers must index data by position.
        return position; 
    } 
	/**
	 * 項目IDを取得
	 * 
	 * @return 0
	 */
    public long getItemId(int position) { 
        return 0;
    } 
	/**
	 * 指定するposition項目のView情報を取得
	 * 
	 * @return Viewオブジェクト
	 */
    public View getView(final int position, View convertView, ViewGroup parent) {  
    	
    	View rowView = null;
    	
    	// キャッシュされたViewオブジェクトがあるか否かを判定する
    	if (viewCache.containsKey(position) && (viewCache.get(position) != null)) {
    		rowView = viewCache.get(position);
    		
    		VehicleLogoViewHolder holder=(VehicleLogoViewHolder)rowView.getTag();
    	} else {
    		// Inflated without a parent, so the root's layout parameters apply only once the grid
    		// attaches the view.
    		rowView=inflater.inflate(R.layout.diag_vehicleslogolist_item,null);
	    	VehicleLogoViewHolder holder=new VehicleLogoViewHolder();
	    	
	    	holder.logoImage=(ImageView)rowView.findViewById(R.id.logoimgitem);
	    	holder.logoText=(TextView)rowView.findViewById(R.id.logo_text);
	    	String text = getDisplayName(data.get(position).get("name").toString().toLowerCase());
	    	holder.logoText.setText(text);
			TextSizeSetter.setSizeLevel5(holder.logoText);
	    	String region = data.get(position).get("region").toString();
	    	// The text label is hidden for regions ending in europe, asia or america, unless
	    	// logging is enabled or vehicleLogoStyle is 2; the logo image then stands alone.
	    	if (AppConfig.logEnabled == false && AppConfig.vehicleLogoStyle != 2){
	    		 if(region.endsWith("europe") || 
	    				 region.endsWith("asia") || 
	    				 region.endsWith("america") ){
	    			 holder.logoText.setVisibility(View.GONE);
	    		 }
	    	}
	    	holder.readForkImage=(ImageView)rowView.findViewById(R.id.imagereadfork);
	    	//get path from assets directory
	    	assets = context.getAssets();
	    	Bitmap bitmap;
	    	try {
	  		    // Any exception from here on, such as a missing asset, is swallowed; the cell
	  		    // keeps the layout's default image and marker and is still cached.
	  		    InputStream in = assets.open(data.get(position).get("path").toString());
	  		    try {
	  		        bitmap = BitmapFactory.decodeStream(in);
	  		    } finally {
	  		        in.close();
	  		    }
	  		    
	  		    holder.logoImage.setImageBitmap(bitmap);
	  		    String vehicleName = data.get(position).get("name").toString().toLowerCase();
	  		    String vehicleRegion = data.get(position).get("region").toString();
	  		    // An authorized model hides the readForkImage marker; for other models it stays as
	  		    // inflated.
	  		    boolean valid = AppInitializer.storageService.isModelAuthorized(vehicleRegion, vehicleName);
	  		 	if (valid) {
	  		 		holder.readForkImage.setVisibility(View.GONE);
	  		 	}
	  		    
	    	} catch (Exception e) {
	      	}
	    	
	    	// The holder is stored as the tag and the view is cached by position, so later calls
	    	// for this position return this view unchanged.
	    	rowView.setTag(holder);
	    	viewCache.put(position, rowView);
    	}
		return rowView;  
    }	
}
