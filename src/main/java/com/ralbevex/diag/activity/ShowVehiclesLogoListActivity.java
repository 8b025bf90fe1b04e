package com.ralbevex.diag.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.diag.vehicles.VehicleLogoAdapter;
import com.jalbenor.buddy2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a grid of logo images read from an assets subfolder. Only the "asia" folder is loaded.
 */
public class ShowVehiclesLogoListActivity extends BaseActivity {
	List<Map<String, Object>> logoItems;
	int position = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.diag_vehicleslogolist);
		logoItems = new ArrayList<Map<String, Object>>();
		loadLogos("asia");
		VehicleLogoAdapter logoAdaper = new VehicleLogoAdapter(this, logoItems);
		GridView grid = (GridView) findViewById(R.id.logogrid);
		grid.setAdapter(logoAdaper);
		grid.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		grid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			}
		});
	}

	/**
	 * Each item is a map with the keys VehicleLogoAdapter reads: "path", the asset path relative to
	 * the assets root, e.g. "asia/x.png", "name" ("x") and "region". Nothing is added if the folder
	 * holds no .png file.
	 */
	public void loadLogos(String region) {
		String[] logoFiles = null;
		try {
			logoFiles = getAssets().list(region);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int i;
		String path;
		// once any .png is present, every .png file of the folder is added
		for (i = 0; i < logoFiles.length; i++) {
			if (logoFiles[i].endsWith(".png")) {
				Map<String, Object> map;
				for (int j = 0; j < logoFiles.length; j++, i++) {
					if (!logoFiles[j].endsWith(".png")) {
						continue;
					}
					map = new HashMap<String, Object>();
					path = region + "/" + logoFiles[j];
					map.put("path", path);
					map.put("name", logoFiles[j].substring(0, logoFiles[j].indexOf('.')));
					map.put("region", region);
					logoItems.add(map);
				}
				break;
			}
		}
	}
}
