/*
 * Builds a grid of logos from the PNG files in one asset folder and tells the hosting activity
 * which one was tapped. onCreateView reads the folder name from the "arg" argument and fills the
 * label list. loadLogos then turns each PNG into a name/path map for LogoListAdapter and records
 * its base name in logoPaths at the same index. A click passes logoPaths[position] and position to
 * the activity, and onAttach requires that activity to implement OnLogoSelectedListener.
 * onCreateView creates items before calling loadLogos, because loadLogos appends to it.
 */
package com.ralbevex.toolbox;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralbevex.diag.activity.ActivityState;
import com.jalbenor.buddy2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class LogoFragment extends Fragment {
	
    private View rootView;    
    private OnLogoSelectedListener listener;
    private int selectedPosition = 0;
    /**
     * Labels indexed by PNG position, filled by initLogoNames on each onCreateView.
     */
    ArrayList<String> logoNames;
	private List<Map<String, Object>> items;
	/**
	 * Read once when the class loads, so later changes to the flag do not affect logging here.
	 */
	private static boolean debug = ActivityState.active;
	
	/**
	 * Sized to the whole listing, but only the first PNG-count entries are filled; stays null when
	 * the folder has no entries.
	 */
	String[] logoPaths;
		
	private void initLogoNames() {
		// Names are matched by PNG index in the asset listing, not by file name. Only index 0 has a
		// label, and PNGs beyond the twelfth get an empty name.
		logoNames = new ArrayList<String>();
		logoNames.add(getString(R.string.wo100_title));
  	    logoNames.add("");  
  	    logoNames.add("");   	
  	    logoNames.add("");       
	    logoNames.add("");      
	    logoNames.add("");  
	    logoNames.add("");  
  	    logoNames.add("");      	
  	    logoNames.add(""); 	      
  	    logoNames.add("");  	         
  	    logoNames.add("");  
  	    logoNames.add("");	
	}

	/**
	 * Appends to items; parent is an asset folder such as "toolbox", and each item path is parent,
	 * a slash, then the file name.
	 */
	public void loadLogos(String parent) {

		String logos[] = null;
		AssetManager assetManager = getActivity().getAssets();
		try {
			logos = assetManager.list(parent);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int logoCount = logos.length;

		if (logos.length > 0) {
			logoPaths = new String[logos.length];
			// i walks every entry, while j counts only PNGs. For ["a.txt","b.png"], logoPaths[0]
			// is "b" and its name comes from logoNames.get(0).
			for (int i = 0, j = 0; i < logos.length; i++) {
				if (logos[i].toLowerCase().endsWith(".png")) {
					Map<String, Object> item = new HashMap<String, Object>();
					// Only the text before the first dot is kept, so "logo.v2.png" gives "logo".
					StringTokenizer st = new StringTokenizer(logos[i], ".");
					logoPaths[j++] = st.nextToken();
					// Past the end of logoNames the label falls back to an empty string.
					item.put("name", j - 1 < logoNames.size() ? logoNames.get(j - 1) : "");
					item.put("path", parent + "/" + logos[i]);
					items.add(item);
				}
			}		
		}else{
            Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", "");
			item.put("path", "blank.png");
			items.add(item);
		}
	}

   
	/**
	 * Implemented by the host activity; pos is the grid position, which equals the PNG index.
	 */
	public interface OnLogoSelectedListener {
        public void onLogoSelected(String path, int pos);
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
            // If the host does not implement the listener, attaching fails with a
            // ClassCastException.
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

		rootView = inflater.inflate(R.layout.mainactivity_logolist, container,	false);

		Bundle args = getArguments();
		String parent = args.getString("arg");
		items = new ArrayList<Map<String, Object>>();

		initLogoNames();

		loadLogos(parent);
		LogoListAdapter mAdapter = new LogoListAdapter(getActivity(), items);

		GridView logos = (GridView) rootView.findViewById(R.id.logogrid);
		logos.setAdapter(mAdapter);

		logos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
        		if (debug) Log.i("ToolboxMainActivityLogoFragment", "onCreate called.");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		logos.setOnItemClickListener(new LogoItemClickListener());

		return rootView;

    }

    @Override
	public void onDestroyView() {
	   Log.v("ToolboxMainActivityLogoFragment", "Fragment1 onDestroyView");
 	   super.onDestroyView();
	}

    class LogoItemClickListener implements AdapterView.OnItemClickListener {

  		@Override
  		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

           	if (debug) Log.i("ToolboxMainActivityLogoFragment", "onCreate called.");
  			
          	// position matches logoPaths because items and logoPaths are filled in the same PNG
          	// order.
          	if (logoPaths == null) return;
          	listener.onLogoSelected(logoPaths[position], position);
  		}

   	}

}
