/*
 * Base activity for dialog screens that applies shared display settings from AppConfig and builds
 * the window title. Every getResources call forces AppConfig.fontScaleFactor onto the
 * configuration. onCreate ends the process when the vehicle flags call for it; otherwise it
 * registers with ActivityPageManager until onDestroy and reapplies the fallback locale when the
 * orientation differs from the last one seen. The title combines the app name, an optional pairing
 * code and the vehicle name and version, or "DEMO" in demo mode.
 */
package com.ralbevex.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.ralbevex.config.AppConfig;
import com.jalbenor.buddy2.R;
import com.novacore.base.ActivityPageManager;

import java.util.Locale;

/**
 * 各弾窓画面Base処理クラス
 */
public class BaseDiagActivity extends Activity
{
	/**
	 * Read once in onCreate and compared against the shared AppConfig.screenOrientation, which all
	 * activities built on this class update.
	 */
	private int orientation;

	@Override
	public Resources getResources()
	{
		// The font scale is written into the shared Configuration and applied on every call, so
		// all resource lookups, including getString in onCreate, use the configured scale.
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		config.fontScale = AppConfig.fontScaleFactor; // 字体大小设定
		res.updateConfiguration(config, res.getDisplayMetrics()); // 重新设定
		return res;
	}

	// Activity生成
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// finish and System.exit run before addActivity, so an activity stopped here is never
		// registered with the page manager.
		if (AppConfig.vehicleSelected || !AppConfig.vehicleFavorite)
		{
			finish();
			System.exit(0);
			return;
		}
		// ActivityPageManagerにActivityを追加
		ActivityPageManager.getInstance().addActivity(this);

		// 画面方向はorientationを取得
		orientation = getResources().getConfiguration().orientation;

		// screenOrientation holds the last orientation seen. The fallback locale is reapplied only
		// when this differs, and the new value is stored so the next screen in the same
		// orientation skips it.
		if (orientation != AppConfig.screenOrientation)
		{
			if (AppConfig.fallbackLocale != null)
			{
				setLocale(AppConfig.fallbackLocale);
			}
			AppConfig.screenOrientation = orientation;
		}
		// タイトル用の文字列
		String titleHead = "";

		// BluetoothDevice has been input
		if (AppConfig.bluetoothPairingCode != null && !AppConfig.bluetoothPairingCode.isEmpty())
		{
			// With pairing code "X" the head becomes "<app_name> X "; the trailing space separates
			// whatever suffix follows.
			titleHead = getString(R.string.app_name) + " " + AppConfig.bluetoothPairingCode + " ";
		}
		else
		{
			titleHead = getString(R.string.app_name) + " ";
		}

		// 常規
		if (!AppConfig.recordPaused)
		{
			// The vehicle suffix is added only when both name and version are set, e.g. name "abc"
			// and version "v1" give "<head>ABC_v1"; otherwise the title is just the head.
			if (AppConfig.diagVehicleName != null && AppConfig.diagVehicleVersion != null)
			{
				titleHead = titleHead + AppConfig.diagVehicleName.toUpperCase() + "_" + AppConfig.diagVehicleVersion;
			}
			setTitle(titleHead);
		}
		else
		{
			// デモモード
			if (AppConfig.diagVehicleName == null || AppConfig.diagVehicleVersion == null)
			{
				// In demo mode a missing name or version gives "DEMO" in place of the vehicle
				// suffix.
				setTitle(titleHead + "DEMO");
			}
			else
			{
				setTitle(titleHead + AppConfig.diagVehicleName.toUpperCase() + "_" + AppConfig.diagVehicleVersion);
			}
		}

	}

	// Activity完了
	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the addActivity call in onCreate.
		ActivityPageManager.getInstance().removeActivity(this);
	}

	/**
	 * 语言转换方法
	 *
	 */
	private void setLocale(Locale locale)
	{
		try
		{
			// This changes the same Configuration object getResources returns, so the font scale
			// set there is kept; any exception is only printed and the locale stays as it was.
			Configuration config = getResources().getConfiguration();
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			config.locale = locale;
			res.updateConfiguration(config, dm);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Landscape and portrait both reapply the fallback locale; any other orientation value
		// leaves the configuration unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (AppConfig.fallbackLocale != null)
			{
				setLocale(AppConfig.fallbackLocale);
			}
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (AppConfig.fallbackLocale != null)
			{
				setLocale(AppConfig.fallbackLocale);
			}
		}
	}

}
