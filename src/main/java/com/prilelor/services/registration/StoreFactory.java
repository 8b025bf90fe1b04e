/*
 * Returns a new SnListStore for either value of onDevice, and the caller must still call init with
 * a Context before using it.
 */
package com.prilelor.services.registration;

public class StoreFactory {

    public static SnListStore createStore(boolean onDevice)
    {
        SnListStore store = null;
        if(onDevice)
        {
            store = new SnListStore();
        }
        else {
            store = new SnListStore();
        }
        return  store;
    }
}
