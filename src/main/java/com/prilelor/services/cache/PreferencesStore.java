/*
 * Holds the app's private SharedPreferences file, which attach opens from the given object; prefs
 * stays null until attach runs.
 */
package com.prilelor.services.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilelor.base.ServiceBase;

public class PreferencesStore extends ServiceBase {
  private SharedPreferences prefs;

  @Override
  public void attach(Object context) {
    super.attach(context);
    prefs = ((Context)context).getSharedPreferences("NebulaAppPrefs", Context.MODE_PRIVATE);
  }
}
