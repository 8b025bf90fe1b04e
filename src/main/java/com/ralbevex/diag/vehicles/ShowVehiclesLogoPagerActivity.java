/*
 * Shows vehicle logos in a tabbed pager with one tab per region. onCreate reads the launch
 * intent's Action and CommWay extras to set AppConfig.recordPaused and ActivityState.lastMessage.
 * loadRegions then picks the region list and maps each code to a localized title; if it succeeds,
 * a pager adapter creates one VehicleLogoFragment per region, and the tab indicator keeps
 * selectedRegion and AppConfig.regionPage in step with the visible page. Choosing a logo opens
 * ShowVehiclesVersionListActivity with the region and vehicle name and finishes this screen; Back
 * goes to the main activity.
 */
package com.ralbevex.diag.vehicles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.ralbevex.base.BaseFragmentActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.log.Logger;
import com.prilelor.services.codes.ProductCatalog;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class ShowVehiclesLogoPagerActivity extends BaseFragmentActivity implements VehicleLogoFragment.OnLogoSelectedListener {

	private final String tag = "ShowVehiclesLogoPagerActivity";
	private boolean debugEnabled = AppConfig.logCompressed;
	private Bundle extras;
	private String[] regionTitles;
	/**
	 * Static, so it is shared by all instances and replaced on every loadRegions call.
	 */
	private static String[] regionCodes;
	private String selectedRegion = null;

	/**
	 * Without extras nothing changes. When extras exist, an Action extra is expected, and a
	 * CommWay extra is expected for the Start, Restart and Demo actions.
	 */
	private void applyIntentAction() {
		extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}

		String action = extras.getString("Action");

		if (action.equals("ExitDiagFunc")) {
			return;
		}

		// Start and Restart clear recordPaused, Demo sets it, and Return and Exit leave it
		// unchanged. A CommWay other than "USB" or "BT" leaves lastMessage as it was.
		if (action.equals("StartShowVehicles")) {
			AppConfig.recordPaused = false;
			String commWay = extras.getString("CommWay");
			if (commWay.equals("USB")) {
				ActivityState.lastMessage = "USB";
			} else if (commWay.equals("BT")) {
				ActivityState.lastMessage = "BT";
			}
		} else if (action.equals("RestartShowVehicles")) {
			AppConfig.recordPaused = false;
			String commWay = extras.getString("CommWay");
			if (commWay.equals("USB")) {
				ActivityState.lastMessage = "USB";
			} else if (commWay.equals("BT")) {
				ActivityState.lastMessage = "BT";
			}
		} else if (action.equals("ReturnToShowVehicles")) {
		} else if (action.equals("DemoShowVehicles")) {
			String commWay = extras.getString("CommWay");
			if (commWay.equals("USB")) {
				ActivityState.lastMessage = "USB";
			} else if (commWay.equals("BT")) {
				ActivityState.lastMessage = "BT";
			}
			AppConfig.recordPaused = true;
		}
	}

	@Override
	public void onLogoSelected(String logoName, int logoId) {
		Intent intent = new Intent(ShowVehiclesLogoPagerActivity.this, ShowVehiclesVersionListActivity.class);
		Bundle extras = new Bundle();
		extras.putString("Action", "StartShowVehiclesVersion");
		// This stays null if no region was loaded.
		extras.putString("Region", selectedRegion);
		extras.putString("VehicleName", logoName);
		intent.putExtras(extras);
		startActivity(intent);
		ShowVehiclesLogoPagerActivity.this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * When recordPaused is set, regions come from getRegions if logAppend is true and from
	 * getDemoRegions otherwise; when it is not set, they come from getRegionNames. It returns
	 * false when the catalog gives null.
	 */
	public boolean loadRegions() {
		ArrayList<String> finalRegions = new ArrayList<String>();
		String[] tempRegions;
		
		if(AppConfig.pidTimeout==11){
			tempRegions = AppConfig.recordPaused 
					? (AppConfig.logAppend ?  ProductCatalog.getRegions(this) : ProductCatalog.getDemoRegions(this)) 
					: ProductCatalog.getRegionNames(this); 
			if (tempRegions == null) {
				return false;
			} 
			// With pidTimeout 11, only enabled regions are kept. For example, {"asia","europe"}
			// with only europe enabled gives {"europe"}.
			for(int i=0;i<tempRegions.length;i++){
				if(AppInitializer.storageService.isRegionEnabled(tempRegions[i])){
					finalRegions.add(tempRegions[i]);
				}
			}
			regionCodes = finalRegions.toArray(new String[finalRegions.size()]);
		}else{
			regionCodes = AppConfig.recordPaused 
					? (AppConfig.logAppend ?  ProductCatalog.getRegions(this) : ProductCatalog.getDemoRegions(this)) 
					: ProductCatalog.getRegionNames(this);  
			if (regionCodes == null) {
				return false;
			} 
		}

		regionTitles = new String[regionCodes.length];
		for (int i = 0; i < regionCodes.length; i++) {
			// A code outside the six listed values leaves a null title at that index.
			switch (regionCodes[i]) {
			case "asia":
				regionTitles[i] = getString(R.string.showlogo_region_asia);
				break;
			case "europe":
				regionTitles[i] = getString(R.string.showlogo_region_europe);
				break;
			case "special":
				regionTitles[i] = getString(R.string.showlogo_region_special);
				break;
			case "china":
				regionTitles[i] = getString(R.string.showlogo_region_china);
				break;
			case "demo":
				regionTitles[i] = getString(R.string.showlogo_region_demo);
				break;
			case "america":
				regionTitles[i] = getString(R.string.showlogo_region_america);
				break;
			}
		}

		return true;
	}

	public void returnToMain() {
		Intent intent = new Intent(this, AppConfig.appClass);
		Bundle extras = new Bundle();
		extras.putString("Action", "ReturnToMain");
		intent.putExtras(extras);
		startActivity(intent);
		ShowVehiclesLogoPagerActivity.this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugEnabled) {
			Logger.log(tag, "onCreate");
		}
		setContentView(R.layout.diag_vehicleslogopager);
		setTheme(R.style.StyledIndicators);
		applyIntentAction();
		if (loadRegions()) {
			// The adapter reads regionTitles and regionCodes directly, so it must be built after
			// loadRegions has filled them.
			class RegionPagerAdapter extends FragmentPagerAdapter {
				public RegionPagerAdapter(FragmentManager fragmentManager) {
					super(fragmentManager);
				}

				@Override
				public int getCount() {
					return regionTitles.length;
				}

				@Override
				public Fragment getItem(int position) {
					// Each page gets a new fragment whose "arg" is a logo folder prefix plus the
					// region code, such as "logo/europe".
					Fragment fragment = new VehicleLogoFragment();
					Bundle args = new Bundle();
					if(AppConfig.vehicleLogoStyle==1){
						args.putString("arg", "logo1/" + regionCodes[position]);
					}	
					args.putString("arg", AppConfig.vehicleLogoStyle==2?"logo2/" + regionCodes[position]:"logo/" + regionCodes[position]);
					fragment.setArguments(args);
					return fragment;
				}

				@Override
				public CharSequence getPageTitle(int position) {
					// For positions within range the modulo returns the same index.
					return regionTitles[position % regionCodes.length];
				}
			}

			FragmentPagerAdapter adapter = new RegionPagerAdapter(getSupportFragmentManager());

			ViewPager pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(adapter);

			TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
			indicator.setViewPager(pager);
			indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int arg0) {
					// Each page change records the region for onLogoSelected and the page index in
					// global config.
					selectedRegion = regionCodes[arg0];
					AppConfig.regionPage = arg0;
				}
			});
			// Resets to the first tab. The length check avoids indexing an empty region list.
			AppConfig.regionPage = 0;
			if (regionCodes.length > 0) {
				selectedRegion = regionCodes[AppConfig.regionPage];
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debugEnabled) {
			Logger.log(tag, "onDestroy");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the main activity; Menu is consumed with no action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
