/*
 * Shows the PNG logos of one asset folder in a grid and reports a tapped logo to the host
 * activity. onAttach casts the activity to OnLogoSelectedListener. onCreateView takes the folder
 * from the "arg" argument, creates logoList and calls loadLogos, which fills logoList and
 * brandNames before a VehicleLogoAdapter is built over logoList. When AppConfig.pidTimeout is 1 or
 * 11, only models that storageService authorizes are listed, and clicks then take the name from
 * logoList instead of brandNames.
 */
package com.ralbevex.diag.vehicles;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.prilelor.AppInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 車種ロゴ用フラグメントクラス
 * 
 * @see Fragment
 */
public class VehicleLogoFragment  extends Fragment{
	/** デバッグの出力を決める */
    private static boolean debug=ActivityState.active;
	/** 選択位置 */
	private int selected = 0 ; 
	/** イベントのリスナ */
    private OnLogoSelectedListener listener ; 
	/** view */	
	private View rootView;
	/** ブランド名 */
	String[] brandNames;
	/** ロゴ一覧 */
	private List<Map<String,Object>> logoList; 
	/**
	 * 車種ロゴ変更のインターフェース
	 */
	public interface OnLogoSelectedListener{
		/**
		 * イベント処理を行う
		 */
		public void onLogoSelected(String name, int position);
	} 
	/**
	 * 内部クラス、ロゴをクリックする時に呼ばるメゾット
	 */
	class LogoClickListener implements AdapterView.OnItemClickListener{  
    
		// ロゴ項目をクリックする時に呼ばるメゾット
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {  
        	// Logs the same text as onCreate; debug is a copy of ActivityState.active taken when
        	// the class loads.
        	if(debug)  Logger.log("ShowVehiclesLogoFragment", "onCreate called.");
        	// With filtering on, brandNames still counts every PNG, so its positions can differ
        	// from the grid's, while logoList holds exactly the shown items. E.g. with a.png and
        	// b.png and only b authorized, position 0 is "b" in logoList but "a" in brandNames.
        	if (AppConfig.pidTimeout == 1 || AppConfig.pidTimeout == 11) {
        		listener.onLogoSelected((String) logoList.get(position).get("name"), position);
        	} else {
        		listener.onLogoSelected(brandNames[position], position);
        	}
        } 
    }  
    /** 
     * ロゴの資源名を取る
     * 
     * @param folder	: 资料フォルダー名
     */ 
    public void loadLogos(String folder){
    	String[] files = null;  
    	try {
			files = getActivity().getAssets().list(folder); 
		}catch (IOException e1) { 
			e1.printStackTrace();
		}  
    	
        int len=files.length; 
        if(files.length>0){
            // Sized to all folder entries, but only PNGs are stored, so slots from i upward stay
            // null.
            brandNames = new String[files.length];  
            int i=0; 
        	
            for(int j =0 ;j < files.length; j++) { 
                if (files[j].toLowerCase().endsWith(".png")) {  
                	Map<String,Object> item = new HashMap<String,Object>();	
            		// The name is the text before the first dot, so "audi.png" gives "audi" and
            		// "a.b.png" gives "a".
            		StringTokenizer token = new StringTokenizer(files[j],  ".");
            		brandNames[i] = token.nextToken();
					item.put("name", brandNames[i]);       //ブランド名		
					item.put("path", folder + "/" + files[j]);   //パス	
					// The region is the last path segment of the folder, e.g. "logos/europe" gives
					// "europe"; the adapter later passes the same value to isModelAuthorized.
					item.put("region", folder.substring(folder.lastIndexOf("/") + 1));   //制品地域
					
					if(AppConfig.pidTimeout == 1 
							|| AppConfig.pidTimeout == 11) {
						String vehicleName = brandNames[i];
						String vehicleRegion = folder.substring(folder.lastIndexOf("/") + 1);
						boolean valid = AppInitializer.storageService.isModelAuthorized(vehicleRegion, vehicleName);
						if(valid) {
							logoList.add(item);
						}
					}else {
						logoList.add(item);	
					}	
					// i advances for every PNG, including filtered ones, so brandNames keeps
					// folder order whatever the authorization result.
					i++;
                }  
            } 
        }else {
        	// An empty folder yields one placeholder entry with an empty name and blank.png, and
        	// brandNames holds that one empty name.
        	brandNames = new String[] { "" };
        	Map<String,Object> item = new HashMap<String,Object>();	
			item.put("name", "");       	
			item.put("path", "blank.png");   //path
			logoList.add(item);
        }
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);   
	    System.out.println("LeftFragment--->onAttach");
	    try {
            // A host that does not implement the interface fails here at attach time, before any
            // click can reach listener.
            listener = (OnLogoSelectedListener) activity;  
        } catch (ClassCastException e) {  
            throw new ClassCastException(activity.toString() + "must implement OnArticleSelectedListener");  
        }  
	}   
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
        System.out.println("LeftFragment--->onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.diag_vehicleslogolist, container, false); 
		// The arguments must carry the folder under "arg"; a fragment created without arguments
		// throws NullPointerException here.
		String path = getArguments().getString("arg");
    	// logoList must exist before loadLogos runs, because loadLogos only appends to it.
    	logoList=new ArrayList<Map<String,Object>>(); 
		loadLogos(path);	//load logo name
      	//create data adapter
    	VehicleLogoAdapter myAdapter=new VehicleLogoAdapter(this.getActivity(), logoList); 
    	//add adapter to view
    	GridView gView=(GridView)rootView.findViewById(R.id.logogrid);
    	gView.setAdapter(myAdapter);
        gView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ 
        	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) { 
        		if(debug)  Logger.log("ShowVehiclesLogoFragment", "onCreate called."); 
            }  
            public void onNothingSelected(AdapterView<?> adapterView) {  
            }  
        });
        // Clicks, not selection, drive the listener; the selection listener above only logs.
        gView.setOnItemClickListener(new LogoClickListener());
        return rootView;
	} 
	
   @Override
   public void onDestroyView() {
       Log.v("ShowVehiclesLogoFragment", "Fragment1 onDestroyView");
      super.onDestroyView();
   }
}
