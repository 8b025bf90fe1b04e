/*
 * Base for pager screens built on FragmentActivity. Each instance registers with
 * ActivityPageManager in onCreate and unregisters in onDestroy. Every getResources call forces
 * AppConfig.fontScaleFactor into the configuration. AppConfig.fallbackLocale, when set, is applied
 * in two cases: on creation when the orientation differs from the one stored in
 * AppConfig.screenOrientation, and on any change to landscape or portrait.
 */
package com.ralbevex.base;

import android.support.v4.app.FragmentActivity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.ralbevex.config.AppConfig;
import com.novacore.base.ActivityPageManager;

import java.util.Locale;

/**
 * Base of the pager screens (same start and end handling as BaseDiagActivity)
 */
public class BaseFragmentActivity extends FragmentActivity
{
	@Override
	public Resources getResources()
	{
		// text size follows the app setting
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		config.fontScale = AppConfig.fontScaleFactor;
		// The forced scale is written into the returned Resources, so every later lookup from this
		// screen uses it.
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// exiting, or the home screen has not run
		if (AppConfig.vehicleSelected || !AppConfig.vehicleFavorite)
		{
			finish();
			// The process is ended here, so nothing after this point runs and the instance is
			// never added to the page manager.
			System.exit(0);
			return;
		}
		ActivityPageManager.getInstance().addActivity(this);

		int orientation = getResources().getConfiguration().orientation;
		if (orientation != AppConfig.screenOrientation)
		{
			if (AppConfig.fallbackLocale != null)
			{
				setLocale(AppConfig.fallbackLocale);
			}
			// Because the stored orientation is updated, only the first screen created after a
			// rotation resets the locale; screens created afterwards in the same orientation do
			// not.
			AppConfig.screenOrientation = orientation;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityPageManager.getInstance().removeActivity(this);
	}

	private void setLocale(Locale locale)
	{
		// Uses the overridden getResources, which sets the font scale again before the locale is
		// changed.
		Resources res = getResources();
		Configuration config = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();
		config.locale = locale;
		res.updateConfiguration(config, dm);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (AppConfig.fallbackLocale != null && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			setLocale(AppConfig.fallbackLocale);
		}
	}
}
