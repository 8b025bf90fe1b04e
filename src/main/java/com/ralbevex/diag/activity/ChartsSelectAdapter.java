/*
 * Shows one row per item, each with a label and a spinner over the same option strings. Each row's
 * chosen option index is recorded in a static map keyed by row position. The constructor replaces
 * that map and sets every position to 0, so getSelectedMap returns the choices of the most
 * recently built adapter. getView restores a row's spinner from the map and writes user changes
 * back to it.
 */
package com.ralbevex.diag.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartsSelectAdapter extends BaseAdapter{
	private ArrayList<String> items;         
	private static HashMap<Integer,Integer> selectedMap; //用于记录每个Spinner选中的位置      
	private LayoutInflater inflater=null; //定义LayoutInflater用来解析布局文件
	private Context context; //定义上下文
	private String[] options;

  public ChartsSelectAdapter(ArrayList<String> items,String[] options,Context context){
	   this.context=context;
	   this.items = items;
	   inflater=LayoutInflater.from(context); //创建视图容器并设置上下文
	   selectedMap = new HashMap<Integer, Integer>();      
	   this.options = options;
	   initSelections();
  }

  //获得selectedMap
  public static HashMap<Integer, Integer> getSelectedMap(){
     return selectedMap;
  }

  //初始化selectedMap的值，默认为0  
  private void initSelections()
  {    
      for(int i=0;i< items.size();i++)
      {	   
          getSelectedMap().put(i, 0);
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
		ChartsSelectHolder holder =null;
		 if(convertView==null){
				holder=new ChartsSelectHolder();
				//获得item.xml布局文件
				convertView=inflater.inflate(R.layout.diag_datastream_chartsselect_item, null);
				holder.label=(TextView)convertView.findViewById(R.id.ds_select_item_tv);
				holder.spinner=(Spinner)convertView.findViewById(R.id.spinner);			
				TextSizeSetter.setSizeLevel1(holder.label);
				convertView.setTag(holder); //为View添加一个标签,以便回收再利用
			 }else{
				 holder=(ChartsSelectHolder)convertView.getTag(); // 取出Holder
			 }
		holder.label.setText(items.get(position));

		//为Spinner添加监听事件，保存选中的位置
		holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){          
			   @Override
			   public void onItemSelected(AdapterView<?> parent, View view, int sel, long id) {
					  // The listener is attached again on every bind because it captures position.
					  // A recycled spinner that kept its old listener would write into the map
					  // slot of the row it showed before.
					  getSelectedMap().put(position, sel);
			   }

			   @Override
			   public void onNothingSelected(AdapterView<?> parent) {
			   }
		});
		 
  		// A fresh ArrayAdapter is set on each bind, which resets the spinner, so the saved index
  		// has to be applied after it.
  		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_single_choice,options);
  		holder.spinner.setAdapter(adapter); 
  		Integer saved = getSelectedMap().get(position);
  		// Positions beyond the items present at construction have no entry, and their spinner
  		// keeps its first option.
  		if(saved != null){
  			holder.spinner.setSelection(saved);
  		}

		return convertView;       
	}

}
