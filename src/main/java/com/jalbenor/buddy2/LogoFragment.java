/*
 * Shows a grid of PNG logos from an asset folder whose name arrives in the fragment arguments
 * under "arg", and captions them in order from a fixed list of menu labels. onCreateView builds
 * the labels, scans the folder into mItemList and the filelist array of base names, and hands the
 * list to a LogoAdapter. A click passes the cell's base name and position to the host activity,
 * which onAttach requires to implement OnLogoSelectedListener.
 */
package com.jalbenor.buddy2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralbevex.diag.activity.ActivityState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class LogoFragment extends Fragment {
	private View rootView;
	// 填充数据的list
	private List<Map<String, Object>> mItemList;
	/**
	 * Base names of the PNG files, in the same order as the grid cells; an empty folder leaves it
	 * unassigned, so clicks then do nothing.
	 */
	String[] filelist;
	/**
	 * Read once when the class loads, so later changes to ActivityState.active don't switch this
	 * logging.
	 */
	private static boolean DEBUG = ActivityState.active;
    public final static String TAG = "MainActivityLogoFragment" ;
    
    //Maintain the position of the current item selected.
	private int currentPosition = 0; //Initially defaults to 0.
	
	/*
    *******************************************************************************
    * A callback interface that all activities containing this fragment must
    * implement. This mechanism allows activities to be notified of item
    * selections.
    *******************************************************************************
     */
	public interface OnLogoSelectedListener{
    	/**
    	 * Receives the file name without its extension, e.g. "diag" for "diag.png", and the
    	 * clicked cell position.
    	 */
    	void onLogoSelected(String name, int position);
    }

	ArrayList<String> labels;
	
    // Reference to the Activity which implements the listener.
   	private OnLogoSelectedListener mListener;
   	
   	/*
   	 *******************************************************************************
   	 * Provide the labels of the menu items.
   	 *******************************************************************************
   	 */
   	private void initLabels() {
   	    loadLabels();
   	}
   	
   	/**
   	 * The list holds twelve captions followed by three empty ones, and it is matched to logo files
   	 * by position: the first PNG found gets the first label.
   	 */
   	private void loadLabels() {
	    labels = new ArrayList<String>();
	    labels.add(getString(R.string.diag_func));
	    labels.add(getString(R.string.menu_boxmanage));
	    labels.add(getString(R.string.menu_updatecenter));
	    labels.add(getString(R.string.menu_demoshow));
	    labels.add(getString(R.string.menu_historyrecords));
	    labels.add(getString(R.string.menu_verinfor));
	    labels.add(getString(R.string.menu_usercenter));
	    labels.add(getString(R.string.system_settings));
	    labels.add(getString(R.string.menu_feedbackproblem));
	    labels.add(getString(R.string.menu_selfcheck));
	    labels.add(getString(R.string.menu_faq));
	    labels.add(getString(R.string.menu_cautions));
	    labels.add("");
	    labels.add("");
	    labels.add("");
	    
   	}
   	
   	/**
	*******************************************************************************
	* read logo png from assets folder.
	*******************************************************************************
	*/
	public void loadLogoFiles(String arg) { 
	       String[] files = null; 
	       try { 
	           files = getActivity().getAssets().list(arg); 
	       } catch (IOException e) { 
	             e.printStackTrace(); 
	       } 
	       int size = files.length ;
	       // Non-PNG entries are skipped without advancing k, so captions and filelist slots
	       // follow only the PNGs; files {a.png, notes.txt, b.png} give filelist {"a","b",null}
	       // with captions labels[0] and labels[1].
	       if(files.length>0) { 
	           String strPath = arg ;
	           int k = 0;
	           filelist = new String[files.length];
	           for (int i = 0; i < files.length; i++) {
	        	   if(files[i].toLowerCase().endsWith(".png")) {
	        		   Map<String, Object> map = new HashMap<String, Object>();
	        		   // The name is cut at the first dot, so "logo.v2.png" yields "logo".
	        		   StringTokenizer str = new StringTokenizer(files[i], ".");
	        		   filelist[k] = str.nextToken();
	        		   // PNGs beyond the label count get an empty caption instead of an index
	        		   // error.
	        		   map.put("name", k < labels.size() ? labels.get(k) : "");
		               map.put("path", strPath + "/" + files[i]);
		               mItemList.add(map);
		               k++;
	        	   }
	           }    
	       }else{
	    	   // An empty folder still yields one placeholder cell pointing at blank.png at the
	    	   // assets root, with no entry in filelist.
	    	   Map<String, Object> map = new HashMap<String, Object>();
	    	   map.put("name", "");
               map.put("path", "blank.png");
               mItemList.add(map);
	       }
	}   
	
	/**
	*******************************************************************************
	* Override ->onAttach to make sure that the container activity has implemented
	* the callback interface. Instantiate the listener to handle the event selected
	* in the fragment.
	*******************************************************************************
	*/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
			System.out.println("LeftFragment--->onAttach");
		try{
			// The cast makes an unsuitable host fail at attach time rather than on the first
			// click.
			mListener = (OnLogoSelectedListener) activity;
		}catch(ClassCastException e) {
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
		rootView = inflater.inflate(R.layout.mainactivity_logolist, container, false); 
		
		// The arguments must carry an "arg" string naming the asset folder.
		String dirName = getArguments().getString("arg");
	    mItemList = new ArrayList<Map<String, Object>>();
	    
	    // The labels must exist before loadLogoFiles runs, because it reads them to caption each
	    // PNG.
	    initLabels();
	    
	    loadLogoFiles(dirName);
	    
	    LogoAdapter gdAdapter = new LogoAdapter(getActivity(), mItemList);

		GridView gd = (GridView) rootView.findViewById(R.id.logogrid);
		gd.setAdapter(gdAdapter);
		
		// Selection only logs in debug mode; the click listener below handles choosing a logo.
		gd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parent,
	                View view, int pos, long id) {
	           
	        	if(DEBUG)Log.i(TAG, "onCreate called.");
	        }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	    });
		
		gd.setOnItemClickListener(new ItemClickListener());  
		
		return rootView;
	}

	/**
	*******************************************************************************
	* handling item click.
	*******************************************************************************
	*/
	class ItemClickListener implements AdapterView.OnItemClickListener {  
        @Override  
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  
        	if(DEBUG)Log.i(TAG, "onCreate called.");
        	// Covers the empty-folder case, where the only cell is the placeholder and there are
        	// no file names.
        	if (filelist == null) return;
        	// position indexes filelist directly, which works because cells and filelist share the
        	// PNG order.
        	mListener.onLogoSelected(filelist[position], position);  
        }  
    }  
	
	@Override
	public void onDestroyView() {
		Log.v(TAG, "Fragment1 onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
