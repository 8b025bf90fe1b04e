/*
 * Shows live data-stream readings as name, value and unit rows, converted to the unit system
 * chosen in AppConfig.unitSystemIndex. For index 1 or 2, the constructor converts each value and
 * unit once, writes the results into the caller's lists and records a code per row in decimals.
 * Later value lists arrive as message 1 on the handler. The handler reformats them with those
 * codes, redraws the list and sets DataStreamRefreshActivity as current in ActivityState.
 */
package com.ralbevex.diag.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.config.AppConfig;
import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;
import com.prilelor.convert.ConversionResult;
import com.prilelor.convert.UnitConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class DataStreamAdapter extends BaseAdapter{
	private ArrayList<DataStreamHolder> holders;	
	private static HashMap<Integer,Boolean> selectedMap;      
	private LayoutInflater inflater=null; //定义LayoutInflater用来解析布局文件
	private Context context;
	private ListView listView;
	private ArrayList<String> names;
	private ArrayList<String> values;
	private ArrayList<String> units;
	/**
	 * Holds one entry per value and is filled only when unitSystemIndex is 1 or 2. An entry of 0
	 * means the row was not converted, and its incoming values are shown as received.
	 */
	private ArrayList<Integer> decimals;	

	   //定义Handler对象
	   public Handler handler=new Handler(){
		   //当有消息发送出来的时候就执行Handler的这个方法
		   @SuppressWarnings("unchecked")
		   @Override
		   public void handleMessage(Message msg){
			   if(msg.what==1){       
				   values=(ArrayList<String>) msg.obj;      
				   // Indexes 1 and 2 read decimals at every value position, so the incoming list
				   // must be no longer than the one given to the constructor under the same
				   // setting. For example, decimals [0, 2] leaves row 0 as received and passes row
				   // 1 with code 2 to the formatter. The msg.obj list is changed in place.
				   if (AppConfig.unitSystemIndex == 1){
					   	for(int i=0;i < values.size();i++){
					   		if(decimals.get(i) > 0){
					   			values.set(i, UnitConverter.formatByCode(values.get(i),decimals.get(i)));
					   		}
					   	}
				   }else if(AppConfig.unitSystemIndex == 2){
					   	for(int i=0;i < values.size();i++){
					   		if(decimals.get(i) > 0){
					   			values.set(i, UnitConverter.formatUsByCode(values.get(i),decimals.get(i)));
					   		}
					   	}
				   } 
				   //更新列表
				   notifyDataSetChanged();
				   ActivityState.setCurrentActivity(ActivityState.ActivityId.DataStreamRefreshActivity);
			   }
		   }
	   };
	   
	   public Handler getHandler(){   
		   return handler;   
	   }
	   
	   public void setListView(ListView lv){
		   this.listView = lv;   
	   }
	
	   /**
	    * The no-argument Handler in the field initializer binds to the Looper of the thread
	    * running this constructor, which must be the UI thread.
	    */
	   public DataStreamAdapter(ArrayList<String> names,ArrayList<String> values,ArrayList<String> units,Context context){
		   this.context=context;
		   this.names = names;
		   this.values = values;
		   this.units = units;
		   decimals = new ArrayList<Integer>();
		   inflater=LayoutInflater.from(context); //创建视图容器并设置上下文
		   selectedMap = new HashMap<Integer, Boolean>();      
		   holders = new ArrayList<DataStreamHolder>();
		   // A row keeps its value and unit and gets 0 in decimals if its unit is null or empty,
		   // or if conversion returns a code of 0 or less. Otherwise its value and unit are
		   // replaced. The loop reads units at each value index, so units must be at least as long
		   // as values. Under any other index, nothing is converted and decimals stays empty.
		   if (AppConfig.unitSystemIndex == 1){
			   	ConversionResult r;
				for(int i=0;i < values.size();i++){
					if(units.get(i) != null && !"".equals(units.get(i))){
						r = UnitConverter.convert(values.get(i),units.get(i));
						if (r.getCode() > 0){
							values.set(i, r.getValue());
							units.set(i, r.getUnit());
							decimals.add(r.getCode());
						}else{
							decimals.add(0);
						}
					}else{
						decimals.add(0); 
					}
				}
		   }else if(AppConfig.unitSystemIndex == 2){
			   	ConversionResult r;
				for(int i=0;i < values.size();i++){
					if(units.get(i) != null && !"".equals(units.get(i))){
						r = UnitConverter.convertUs(values.get(i),units.get(i));
						if (r.getCode() > 0){
							values.set(i, r.getValue());
							units.set(i, r.getUnit());
							decimals.add(r.getCode());
						}else{
							decimals.add(0);
						}
					}else{
						decimals.add(0);
					}
				}
		   } 
	   }
	
	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 DataStreamHolder holder =null;
		 if(convertView==null){
				holder=new DataStreamHolder();				
				//获得item.xml布局文件
				convertView=inflater.inflate(R.layout.diag_datastream_show_item, null);

				holder.nameView=(TextView)convertView.findViewById(R.id.ds_show_name);
				holder.valueView=(TextView)convertView.findViewById(R.id.ds_show_value);
				holder.unitView=(TextView)convertView.findViewById(R.id.ds_show_unit);
				
				TextSizeSetter.setSizeLevel4(holder.nameView);
				TextSizeSetter.setSizeLevel4(holder.valueView);
				TextSizeSetter.setSizeLevel4(holder.unitView);

				convertView.setTag(holder); //为View添加一个标签,以便回收再利用
			 }else{
				 holder=(DataStreamHolder)convertView.getTag(); // 取出Holder
			 }
				// All three texts are set on every bind since recycled rows keep the previous
				// row's text. Values and units must cover every position below names.size().
				holder.nameView.setText(names.get(position));
				holder.valueView.setText(values.get(position));
				holder.unitView.setText(units.get(position));

		return convertView;       
	}
	
	public class DataStreamHolder{
		TextView nameView; //声明一个textView对象 
		TextView valueView;
		TextView unitView;
	}

}
