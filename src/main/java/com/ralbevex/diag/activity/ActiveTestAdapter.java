/*
 * Shows test readings as rows of name, value and unit, taken by position from three parallel
 * lists. Other code refreshes the rows by sending messages to the handler. Each handled message
 * swaps in new lists, redraws with notifyDataSetChanged and then sets ActiveTestRefreshActivity as
 * current in ActivityState. getView reuses row views through a tagged holder, so layout lookups
 * and text sizing run once per inflated row.
 */
package com.ralbevex.diag.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ActiveTestAdapter extends BaseAdapter{
	private ArrayList<ActiveTestHolder> holders;	
	private static HashMap<Integer,Boolean> selectedMap;      
	private LayoutInflater inflater=null; //定义LayoutInflater用来解析布局文件
	private Context context;
	private ArrayList<String> names;
	private ArrayList<String> values;
	private ArrayList<String> units;

	   //定义Handler对象
	   public Handler handler=new Handler(){
		   //当有消息发送出来的时候就执行Handler的这个方法
		   @SuppressWarnings("unchecked")
		   @Override
		   public void handleMessage(Message msg){
			   // Code 1 replaces only the values. The new list must be at least as long as names,
			   // because getView reads values at every position below names.size().
			   if(msg.what==1){       
				   values=(ArrayList<String>) msg.obj;               
				   //更新列表
				   notifyDataSetChanged();
				   ActivityState.setCurrentActivity(ActivityState.ActivityId.ActiveTestRefreshActivity);
			   }
			   if(msg.what==2){            
				   // Code 2 reads names and values from the bundle keys Text and Value. Units stay
				   // as they were, so they must still cover the new row count.
				   Bundle data=msg.getData();
				   //从data中取出各个数据
				   names=data.getStringArrayList("Text");
				   values=data.getStringArrayList("Value");
				   //更新列表
				   notifyDataSetChanged();
				   ActivityState.setCurrentActivity(ActivityState.ActivityId.ActiveTestRefreshActivity);
			   }
			   if(msg.what==3){            
				   // Code 3 does what code 2 does and also reads units from the Unit key.
				   Bundle data=msg.getData();
				   //从data中取出各个数据
				   names=data.getStringArrayList("Text");
				   values=data.getStringArrayList("Value");
				   units=data.getStringArrayList("Unit");
				   //更新列表
				   notifyDataSetChanged();
				   ActivityState.setCurrentActivity(ActivityState.ActivityId.ActiveTestRefreshActivity);
			   }
		   }
	   };
	   
	   public Handler getHandler(){   
		   return handler;   
	   }
	   
	   /**
	    * The caller's lists are kept by reference. The no-argument Handler in the field
	    * initializer binds to the Looper of the thread running this constructor, which must be the
	    * UI thread for notifyDataSetChanged.
	    */
	   public ActiveTestAdapter(ArrayList<String> names,ArrayList<String> values,ArrayList<String> units,Context context){
		   this.context=context;
		   this.names = names;
		   this.values = values;
		   this.units = units;
		   inflater=LayoutInflater.from(context); //创建视图容器并设置上下文
		   selectedMap = new HashMap<Integer, Boolean>();      
		   holders = new ArrayList<ActiveTestHolder>();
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
		ActiveTestHolder holder =null;
		 if(convertView==null){
				holder=new ActiveTestHolder();				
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
				 holder=(ActiveTestHolder)convertView.getTag(); // 取出Holder
			 }
				// All three texts are set on every bind because a recycled row still shows the
				// previous row's text.
				holder.nameView.setText(names.get(position));
				holder.valueView.setText(values.get(position));
				holder.unitView.setText(units.get(position));

		return convertView;       
	}
	
	public class ActiveTestHolder{
		TextView nameView; //声明一个textView对象 
		TextView valueView;
		TextView unitView;
	}

}
