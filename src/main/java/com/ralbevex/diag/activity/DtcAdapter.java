/*
 * Shows trouble codes as rows of code, description and status, taken by position from three
 * parallel lists. Each row has three buttons whose clicks go to the DtcButtonListener given to the
 * constructor. A click reports the button view, a number for which button it was and the row
 * position, and leaves the action to the listener. Message 1 on the handler replaces the
 * descriptions and redraws the list, while codes and statuses stay as built.
 */
package com.ralbevex.diag.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class DtcAdapter extends BaseAdapter{
	private LayoutInflater inflater=null; //定义LayoutInflater用来解析布局文件
	private Context context;
	private DtcButtonListener listener;
	private ArrayList<String> codes;
	private ArrayList<String> descriptions;
	private ArrayList<String> statuses;
	
	   //定义Handler对象
	   public Handler handler=new Handler(){
		   //当有消息发送出来的时候就执行Handler的这个方法
		   @SuppressWarnings("unchecked")
		   @Override
		   public void handleMessage(Message msg){
			   // The new description list must be at least as long as codes, since getCount uses
			   // codes and getView reads descriptions at each position.
			   if(msg.what==1){       
				   descriptions=(ArrayList<String>) msg.obj;               
				   //更新列表
				   notifyDataSetChanged();
			   }
		   }
	   };
	   
	   public Handler getHandler(){   
		   return handler;   
	   }

   /**
    * The no-argument Handler in the field initializer binds to the Looper of the thread running
    * this constructor, which must be the UI thread for notifyDataSetChanged. l is called on every
    * button click, so it must be non-null.
    */
   public DtcAdapter(ArrayList<String> codes,ArrayList<String> descriptions,ArrayList<String> statuses,Context context,DtcButtonListener l){
	   this.context=context;
	   this.codes = codes;
	   this.descriptions = descriptions;
	   this.statuses = statuses;
	   inflater=LayoutInflater.from(context); //创建视图容器并设置上下文
	   listener = l;
   }
	
	@Override
	public int getCount() {
		return codes.size();
	}

	@Override
	public Object getItem(int position) {
		return codes.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DtcHolder holder =null;
		 if(convertView==null){
				holder=new DtcHolder();				
				//获得item.xml布局文件
				convertView=inflater.inflate(R.layout.diag_dtc_show_item_new, null);

				holder.codeView=(TextView)convertView.findViewById(R.id.dtc_show_code);
				holder.describeView=(TextView)convertView.findViewById(R.id.dtc_show_describe);
				holder.statusView=(TextView)convertView.findViewById(R.id.dtc_show_status);

				TextSizeSetter.setSizeLevel1(holder.codeView);
				TextSizeSetter.setSizeLevel1(holder.describeView);
				TextSizeSetter.setSizeLevel1(holder.statusView);
				
				holder.googleButton = (Button)convertView.findViewById(R.id.dtc_bt_google);
				holder.copyButton = (Button)convertView.findViewById(R.id.dtc_bt_toclipboard);
				holder.translateButton = (Button)convertView.findViewById(R.id.dtc_bt_translate);

				convertView.setTag(holder); //为View添加一个标签,以便回收再利用
			 }else{
				 holder=(DtcHolder)convertView.getTag(); // 取出Holder
			 }
			 // Listeners are replaced on every bind, not only when a row is inflated, because they
			 // capture position. Otherwise a recycled row would report the row it showed before.
			 holder.googleButton.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v) {
		            	listener.onButtonClick(v, 1, position);
		            }
		          });
			 holder.copyButton.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v) {
		            	listener.onButtonClick(v, 2, position);
		            }
		          });
			 holder.translateButton.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v) {
		            	listener.onButtonClick(v, 3, position);
		            }
		          });
			 holder.codeView.setText(codes.get(position));
			 holder.describeView.setText(descriptions.get(position));
			 holder.statusView.setText(statuses.get(position));
				 
		return convertView;       
	}
	
	public class DtcHolder{
		TextView codeView;
		TextView describeView;
		TextView statusView;
		Button googleButton;
		Button copyButton;
		Button translateButton;
	}
	
	/**
	 * bt is 1 for dtc_bt_google, 2 for dtc_bt_toclipboard and 3 for dtc_bt_translate, as set in
	 * DtcAdapter.getView.
	 */
	public interface DtcButtonListener{
		public void onButtonClick(View v , int bt, int position);	//callback
	}
}
