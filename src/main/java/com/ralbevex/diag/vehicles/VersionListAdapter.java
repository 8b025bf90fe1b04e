/*
 * Lists version entries, each a map whose "VerName" and "VerNotice" values fill the two text views
 * of a row. getItem returns the map itself and getItemId returns the position.
 */
package com.ralbevex.diag.vehicles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbenor.buddy2.R;

import java.util.List;
import java.util.Map;

/**
 * Appベースアダプタークラスを継承
 * 
 * @see BaseAdapter
 */
public class VersionListAdapter  extends BaseAdapter{
	/** アイテムリスト */
	private List<Map<String, Object>> items=null;
	/** レイアウトインフレーター */
	private LayoutInflater inflater=null;
	/** コンテキスト */
	private Context context;
	/**
	 * コンストラクタ
	 * 
	 * @param [in] context	: コンテキスト
	 * @param [in] items	: アイテムリスト
	 */
    public VersionListAdapter(Context context,List<Map<String, Object>> items){
        this.context=context;
        this.items=items; 
        this.inflater=LayoutInflater.from(context);
    } 
	/**
	 * リストアイテム数を取得
	 * 
	 * @return アイテム数
	 */
   	public int getCount() { 
        return items.size();
    } 
	/**
	 * 指定するアイテムを取得
	 * 
	 * @param [in] position	: 位置
	 * @return 選択したアイテム
	 */
    public Object getItem(int position) {
        return items.get(position); 
    } 
	/**
	 * 項目IDを取得
	 * 
	 * @return position
	 */
    public long getItemId(int position) { 
        return position;
    } 
	/**
	 * 指定するposition項目のView情報を取得
	 * 
	 * @return Viewオブジェクト
	 */
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        // A new row is inflated on every call and convertView is not reused, so no state carries
        // over between rows. Each map must hold both keys, because a missing value makes toString
        // throw NullPointerException.
        View  view=inflater.inflate(R.layout.diag_vehilcesversionlist_item, null); 
        TextView name=(TextView)view.findViewById(R.id.vehicles_vername);
        TextView info=(TextView)view.findViewById(R.id.vehicles_vertpye); 
       
        name.setText(items.get(position).get("VerName").toString());
        info.setText(items.get(position).get("VerNotice").toString()); 
	    
        return view;
    } 
}
