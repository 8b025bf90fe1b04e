/*
 * Hosts the toolbox screen as one swipeable page of logos with a tab indicator. The pager adapter
 * builds a LogoFragment that reads the "toolbox" asset folder. This activity is that fragment's
 * listener and opens the self-check activity when the first logo is tapped. Back starts the main
 * app class with a "ReturnToMain" action instead of just closing this screen. Both exits start the
 * next activity, finish this one, and fade between them.
 */
package com.ralbevex.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.ralbevex.base.BaseFragmentActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.toolbox.oscilloscope.WO100MainActivity;
import com.jalbenor.buddy2.R;
import com.viewpagerindicator.TabPageIndicator;

public class ToolboxMainActivity extends BaseFragmentActivity implements LogoFragment.OnLogoSelectedListener{

	/**
	 * Has one slot that is never filled, so currentTitle is always null; its length of 1 also
	 * drives the modulo in getPageTitle.
	 */
	private static final String[] titles = new String[1];
	private String[] pageTitles;

    private Bundle extras;
	private String currentTitle = null;
	private final String logTag = "ToolboxMainActivity";

	/**
	 * Reads the "Action" extra when there is one, but the value changes nothing.
	 */
	private void readExtras() {
    	 extras = getIntent().getExtras();
    	 if(extras == null) {return;}
     	     	
     	 String sID = extras.getString("Action");
	     if (sID == null ){
	     }
	}

	private void returnToMain()
	{
	    Intent iChat = new Intent(this, AppConfig.appClass);
	    
	    Bundle b = new Bundle();
	    b.putString("Action", "ReturnToMain");
	    iChat.putExtras(b);
	    startActivity(iChat);
	    finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
    public void initPageTitles() {
	    pageTitles = new String[1];
	    pageTitles[0] = getString(R.string.menu_toolbox);
  	    return;
	}

    /**
     * Only position 0, the first PNG in the folder, has an action; other taps are ignored.
     */
    @Override
	public void onLogoSelected(String path, int position) {
        if (position == 0)
            openSelfcheck();
    }

	public void openSelfcheck()
	{
	        // Starts WO100MainActivity with action StartSelfcheck, then finishes, so back from
	        // there does not return here.
	        Intent dCheck = new Intent(this, WO100MainActivity.class);
	        
	        Bundle b = new Bundle();
	        b.putString("Action", "StartSelfcheck"); 
	        dCheck.putExtras(b);
	        startActivity(dCheck);
	        finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

    @Override
    protected void onCreate(Bundle instance)
    {
    	super.onCreate(instance);

		readExtras();  
        setContentView(R.layout.mainactivity_logopager);
        setTheme(R.style.StyledIndicators);

		// Must run before the adapter is set, because getCount and getPageTitle read pageTitles.
		initPageTitles();
	
		LogoPagerAdapter adapter = new LogoPagerAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentTitle = titles[position];
			}
		});
		
		currentTitle = titles[0];
    }
   
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//判断是否为返回键 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//重写处理事件
			returnToMain();
			// Back always leaves through returnToMain, while menu is consumed with no action.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			//重写处理事件
			return true;//不做任何处理
		} 
		
		return super.onKeyDown(keyCode, event);
	}


	class LogoPagerAdapter extends FragmentPagerAdapter {

	public LogoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pageTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			
			// Every page gets a new fragment over the same "toolbox" asset folder; position is not
			// used.
			Fragment fm = new LogoFragment();
	         Bundle bundle = new Bundle();
	         bundle.putString("arg", "toolbox");
	         fm.setArguments(bundle);
	         return fm;
		}

		@Override 
		public CharSequence getPageTitle(int position) {
			// titles has length 1, so the index is always 0 and each page shows the first title.
			return pageTitles[position % titles.length];
		}

	}
}
