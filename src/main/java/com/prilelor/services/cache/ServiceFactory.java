/*
 * Returns a new PreferencesStore for either flag value; its prefs stay unset until attach is
 * called on it.
 */
package com.prilelor.services.cache;

public class ServiceFactory {
  
  public static PreferencesStore create(boolean useDummyService) {
    PreferencesStore service;

    if(useDummyService) {
      service = new PreferencesStore();
    } else {
      service = new PreferencesStore();
    }

    return service;
  }
}
