/*
 * Shows one row per item with a text and a check box, taking each box's state from a static map
 * keyed by row position. The constructor replaces that map and sets every position to false, so
 * getCheckedMap exposes the states of the most recently built adapter. This class writes the map
 * only during construction; getView just reads it.
 */
package com.ralbevex.diag.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckBoxAdapter extends BaseAdapter{
	private ArrayList<String> items; //声明用于存放CheckBox的context的ArrayList对象         
	private static HashMap<Integer,Boolean> checkedMap; //用于记录每个CheckBox的勾选状态      
	private LayoutInflater inflater=null; //定义LayoutInflater用来解析布局文件
	private Context context; //定义上下文

  //CheckboxAdapter的构造器，用于控制CheckBox的选中状况  
  public CheckBoxAdapter(ArrayList<String> items,Context context){
	   this.context=context;
	   this.items = items; //将listItem的应用赋给CheckboxAdapter的items
	   inflater=LayoutInflater.from(context); //创建视图容器并设置上下文
	   checkedMap = new HashMap<Integer, Boolean>();      
	   initChecked();
  }

  //获得checkedMap
  public static HashMap<Integer, Boolean> getCheckedMap(){
     return checkedMap;
  }

  //初始化checkedMap的值，默认为没有勾选状态  
  private void initChecked()
  {    
      for(int i=0;i< items.size();i++)
      {	   
          getCheckedMap().put(i, false);		  
      }
  }
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder =null;
		 // Only a newly inflated row has its views looked up and its text size set. Recycled rows
		 // come back with the holder in their tag.
		 if(convertView==null){
				holder=new ItemViewHolder();
				//获得item.xml布局文件
				convertView=inflater.inflate(R.layout.diag_datastream_select_item, null);
				holder.textView=(TextView)convertView.findViewById(R.id.ds_select_item_tv);
				holder.checkBox=(CheckBox)convertView.findViewById(R.id.ds_select_item_cb);
				TextSizeSetter.setSizeLevel1(holder.textView);
				convertView.setTag(holder); //为View添加一个标签,以便回收再利用
			 }else{
				 holder=(ItemViewHolder)convertView.getTag(); // 取出Holder
			 }
		//将items的文本设置到texView中，所以在增加或删减items里的字符串时，CheckBox也相应的增减，这样就实现了checkBox的动态增加
				holder.textView.setText(items.get(position));

		// Every position shown needs an entry. A missing key returns null, and unboxing it for
		// setChecked throws NullPointerException, which is what happens for items added after
		// construction.
		holder.checkBox.setChecked(getCheckedMap().get(position)); //根据checkedMap中的布尔值逐项决定每一项CheckBox是否勾选

		return convertView;       
	}

}
