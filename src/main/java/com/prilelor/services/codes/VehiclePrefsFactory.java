/*
 * The singleton argument has no effect, and the returned object still needs init before use.
 */
package com.prilelor.services.codes;

public class VehiclePrefsFactory {

  /**
   * 车辆缓存服务工厂，每次返回新实例
   */
  public static VehiclePrefs create(boolean singleton) {
    return new VehiclePrefs();
  }
  
}
