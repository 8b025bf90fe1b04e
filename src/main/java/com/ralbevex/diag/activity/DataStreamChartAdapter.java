/*
 * Shows each data-stream item as its own line chart in a ListView, converting values into the
 * selected unit system first. The constructor converts the initial values and units in place and
 * records a decimal code per row; the handler then reapplies only those codes to each later values
 * list before redrawing. Each getView call appends one point to that row's chart, using a counter
 * shared by all rows as x. updateChart either refreshes the existing dataset or builds a styled
 * one.
 */
package com.ralbevex.diag.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralbevex.config.AppConfig;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.jalbenor.buddy2.R;
import com.prilelor.convert.ConversionResult;
import com.prilelor.convert.UnitConverter;
import com.prilelor.util.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DataStreamChartAdapter extends BaseAdapter {
	private ArrayList<String> names = null;
	private ArrayList<String> values = null;
	private ArrayList<String> units = null;
	/**
	 * Per-row codes from the first conversion, where 0 means show the value as received. The list
	 * is filled only when AppConfig.unitSystemIndex is 1 or 2.
	 */
	private ArrayList<Integer> decimals = null;
	private LayoutInflater inflater = null;
	private Context context = null;
	private static HashMap<Integer, Boolean> checkedMap = null;
	private ListView listView;
	
	/**
	 * X position of the next chart point. It grows on every getView call for any row, so x values
	 * are shared across rows and keep rising with each redraw.
	 */
	private int count = 0;
	
	public DataStreamChartAdapter(ArrayList<String> names, ArrayList<String> values, ArrayList<String> units, Context context){
		this.context = context;
		this.names = names;
		this.values = values;
		this.units = units;
		this.decimals = new ArrayList<Integer>();
		this.inflater = LayoutInflater.from(context);
		checkedMap = new HashMap<Integer, Boolean>();
		// Index 1 uses UnitConverter.convert and index 2 uses convertUs; any other index leaves
		// values, units and decimals untouched. A result code above 0 overwrites that row's value
		// and unit in the caller's lists and is kept as the row's code. Rows with a null unit or a
		// code of 0 or below get 0.
		if(AppConfig.unitSystemIndex == 1){
			for(int i=0; i<values.size(); i++){
				if(units.get(i) != null && units.get(i) != ""){
					ConversionResult result = UnitConverter.convert(values.get(i), units.get(i));
					if(result.getCode() > 0){
						values.set(i, result.getValue());
						units.set(i, result.getUnit());
						decimals.add(result.getCode());
					}
					else{
						decimals.add(0);
					}
				}
				else{
					decimals.add(0);
				}
			} 
		}
		else if(AppConfig.unitSystemIndex == 2){
			for(int i=0; i<values.size(); i++){
				if(units.get(i) != null && units.get(i) != ""){
					ConversionResult result = UnitConverter.convertUs(values.get(i), units.get(i));
					if(result.getCode() > 0){
						values.set(i, result.getValue());
						units.set(i, result.getUnit());
						decimals.add(result.getCode());
					}
					else{
						decimals.add(0);
					}
				}
				else{
					decimals.add(0);
				}
			} 
		}
	}
	
	/**
	 * On what == 1 it takes a new values list from obj and reformats only rows whose stored code
	 * is above 0, using the formatter for the current unit system. The new list must line up row
	 * for row with the one given to the constructor. Units are not touched here because the
	 * constructor already converted them.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1){
				values = (ArrayList<String>)msg.obj;
				if(AppConfig.unitSystemIndex == 1){
					for(int i=0; i<values.size(); i++){
						if(decimals.get(i) > 0){
							values.set(i, UnitConverter.formatByCode(values.get(i), decimals.get(i)));
						}
					}
				}
				else if(AppConfig.unitSystemIndex == 2){
					for(int i=0; i<values.size(); i++){
						if(decimals.get(i) > 0){
							values.set(i, UnitConverter.formatUsByCode(values.get(i), decimals.get(i)));
						}
					}
				}
				notifyDataSetChanged();
				ActivityState.setCurrentActivity(ActivityState.ActivityId.DataStreamRefreshActivity);
			}
		}
	};
	
	public Handler getHandler(){
		return handler;
	}
	
	public void setListView(ListView lv){
		listView = lv;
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
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent){
    	ChartViewHolder holder = null;
		if (convertView == null){
			holder = new ChartViewHolder();  
			convertView = inflater.inflate(R.layout.diag_datastream_showmplinechart_item, null);
			holder.chart = (LineChart) convertView.findViewById(R.id.linechart);
			// no description text
	        holder.chart.getDescription().setEnabled(false);
	        holder.chart.setDrawGridBackground(false);
	        // enable touch gestures
	        holder.chart.setTouchEnabled(true);
	        // enable scaling and dragging
	        holder.chart.setDragEnabled(true);
	        holder.chart.setScaleEnabled(true);
	        holder.chart.setPinchZoom(false);
	        XAxis xAxis = holder.chart.getXAxis();
	        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
	        xAxis.setDrawGridLines(false);
	        xAxis.setLabelRotationAngle(0.0f);
	        
	        YAxis leftAxis = holder.chart.getAxisLeft();
	        leftAxis.setLabelCount(5, false);
	        leftAxis.setSpaceTop(15.0f);
	        leftAxis.setAxisMinimum(0.0f);
	        leftAxis.setDrawZeroLine(false);
	        
	        YAxis rightAxis = holder.chart.getAxisRight();
	        rightAxis.setEnabled(false);
	        holder.entries = new ArrayList<Entry>();
	        holder.labels = new ArrayList<String>();
	        convertView.setTag(holder);
		}else{
			holder = (ChartViewHolder)convertView.getTag();
			if(holder.position != position){
				holder.entries = new ArrayList<Entry>();
				holder.labels = new ArrayList<String>();
				holder.chart.clear();
			}
		}
		holder.position = position;
		
		count++;
		// A value that NumberUtil.isNumeric accepts is plotted as its parsed float. Other text is
		// plotted at its index in the row's label list and added there on first sight: with labels
		// [ON], a value OFF is appended and plotted at y = 1, and a later ON lands at y = 0.
		if(addToListIfAbsent(values.get(position), holder.labels)){
			holder.entries.add(new Entry(count, Float.parseFloat(values.get(position))));
		}else{
			// non-numeric values are plotted by their index in the label list
			int index = 0;
			while(index < holder.labels.size())
			{
				if(holder.labels.get(index).equals(values.get(position)))
					break;
				index++;
			}
			holder.entries.add(new Entry(count, index));
		}
		String legend = names.get(position) + "(" + units.get(position) + ")";
		updateChart(holder.chart, holder.entries, legend);
		
		return convertView;
    }
	
	/**
	 * When the chart already holds a dataset, its points are replaced by the full entries list and
	 * the chart is told to recompute, so the legend passed in is ignored. Otherwise a new dashed,
	 * filled, black dataset is created with the legend as its label, and its draw-values flag is
	 * inverted from its initial setting.
	 */
	private void updateChart(LineChart chart, ArrayList<Entry> entries, String legend){
		if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                LineDataSet lineDataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);

                lineDataSet.setValues(entries);
                lineDataSet.setDrawValues(lineDataSet.isDrawValuesEnabled());

                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                LineDataSet d = new LineDataSet(entries, legend);
                d.setDrawCircles(true);
                d.enableDashedLine(10f, 5f, 0f);
                d.enableDashedHighlightLine(10f, 5f, 0f);
                d.setColor(Color.BLACK);
                d.setCircleColor(Color.BLACK);
                d.setLineWidth(1f);
                d.setCircleRadius(3f);
                d.setDrawCircleHole(false);
                d.setValueTextSize(10f);
                d.setDrawFilled(true);
                d.setFormLineWidth(1f);
                d.setCubicIntensity(0.2f);
                d.setDrawValues(!d.isDrawValuesEnabled());
                d.setFormSize(10f);
                
                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                dataSets.add(d); // add the datasets
                LineData lineData = new LineData(dataSets);
                chart.setData(lineData);
            }
	}
	
	/**
	 * Returns true only for numeric text, which is never stored. Non-numeric text returns false
	 * and is appended unless an equal string is already present, so the list holds each label
	 * once, in order of first appearance.
	 */
	private boolean addToListIfAbsent(String e, ArrayList<String> valueList) {
        	boolean result = false;
        	
        	if(NumberUtil.isNumeric(e)){
        		result = true;
        	}else{
        		int i = 0;
	    		while(i < valueList.size() && !valueList.get(i).equals(e))
	    		{
	    			i++;
	    		}
	    		if(i == valueList.size())
	    		{
	    			valueList.add(e);
	    		}
        	}
            return result;
	}
    
    public final class ChartViewHolder{
	    public LineChart chart;
	    public ArrayList<Entry> entries;
	    public ArrayList<String> labels;
	    public int position = -1;
	}
};
