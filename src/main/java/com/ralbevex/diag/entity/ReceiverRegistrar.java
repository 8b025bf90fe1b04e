/*
 * Creates a DiagBoradcastReceiver bound to one activity and registers it with
 * LocalBroadcastManager for a fixed list of diagnostic action names; unregister later removes it.
 * The two public fields carry state from register to unregister, so register must be called first.
 */
package com.ralbevex.diag.entity;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 *  注册和注销诊断广播接收器 DiagBoradcastReceiver。
 */
public class ReceiverRegistrar {
    /**
     * Hold the receiver and manager from the most recent register call; a second call overwrites
     * them, and the earlier receiver stays registered with no reference kept here.
     */
    public DiagBoradcastReceiver receiver;
    public LocalBroadcastManager broadcastManager;

    public void unregister() {
        // Must follow register: before it runs, broadcastManager is null and this call throws a
        // NullPointerException.
        broadcastManager.unregisterReceiver(receiver);
    }

    public void register(Activity activity){
        receiver = new DiagBoradcastReceiver();
        receiver.setActivity(activity);

        // Only some of these actions have a branch in DiagBoradcastReceiver.onReceive; the rest,
        // like SPT_AGING_WINDOW, reach its final else and do nothing.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_BREAKOFF");
        intentFilter.addAction("EXIT_DIAGFUNC");
        intentFilter.addAction("SPT_MENU_ID");
        intentFilter.addAction("SPT_DS_MENU_ID");
        intentFilter.addAction("SPT_NOBUTTONBOX_TEXT");
        intentFilter.addAction("SPT_MESSAGEBOX_TEXT");
        intentFilter.addAction("SPT_TROUBLE_CODE_ID");
        intentFilter.addAction("SPT_STREAM_SELECT_ID");
        intentFilter.addAction("SPT_DATASTREAM_ID");
        intentFilter.addAction("SPT_INPUTBOX_TEXT");
        intentFilter.addAction("SPT_ACTIVE_TEST");
        intentFilter.addAction("SPT_FILELIST_ID");
        intentFilter.addAction("SPT_SPEC_BOX");
        intentFilter.addAction("SPT_SPEC_BOX_T1");
        intentFilter.addAction("SPT_STREAM_SELECT_ID_EX");
        intentFilter.addAction("feedbackMeauData");
        intentFilter.addAction("closeNobuttonBox");
        intentFilter.addAction("SPT_EXIT_SHOW_WINDOW");
        intentFilter.addAction("SPT_EX_DATASTREAM_ID");
        intentFilter.addAction("ConnectionLost");
        intentFilter.addAction("SPT_INPUTSTRING_EX");
        intentFilter.addAction("SPT_INPUT_NUMERIC");
        intentFilter.addAction("SPT_INPUTSTRING");
        intentFilter.addAction("SPT_TROUBLE_CODE_FROZEN");
        intentFilter.addAction("SPT_VW_DATASTREAM_ID");
        intentFilter.addAction("SPT_SHOW_PICTURE");
        intentFilter.addAction("SPT_DATASTREAM_ID_EX");
        intentFilter.addAction("SPT_SPECIAL_FUNCTION_ID");
        intentFilter.addAction("SPT_TROUBLE_CODE_ID_EX");
        intentFilter.addAction("SPT_TROUBLE_CODE_FROZEN_EX");
        intentFilter.addAction("SPT_TROUBLE_CODE_ID_BY_COMBINE");
        intentFilter.addAction("SPT_TROUBLE_CODE_FROZEN_BY_COMBINE");
        intentFilter.addAction("SPT_TROUBLE_CODE_ID_EX_BY_COMBINE");
        intentFilter.addAction("SPT_TROUBLE_CODE_FROZEN_EX_BY_COMBINE");
        intentFilter.addAction("SPT_TROUBLE_CODE_ID_BY_LOOPMODE");
        intentFilter.addAction("SPT_AGING_WINDOW");
        intentFilter.addAction("SPT_COMBINATION_MENU");
        intentFilter.addAction("SPT_NOWAITMESSAGEBOX_TEXT");
        intentFilter.addAction("SPT_PROGRESSBAR_BOX");
        intentFilter.addAction("SPT_FILE_MENU");

        intentFilter.setPriority(Integer.MAX_VALUE);
        // The manager delivers only broadcasts sent through LocalBroadcastManager inside this app,
        // so system broadcasts and broadcasts from other apps never reach the receiver.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.registerReceiver(receiver, intentFilter);
    }
}
