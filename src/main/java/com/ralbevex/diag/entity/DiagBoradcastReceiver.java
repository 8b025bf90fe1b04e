/*
 * Turns diagnostic broadcasts into screen changes for the host activity given to setActivity. For
 * most actions it marks no current activity, saves the broadcast's extras and builds an intent for
 * the matching screen. A shared tail then passes those extras on, starts that screen without
 * animation, finishes the host and fades between the two. A Refresh on a data stream is instead
 * posted on the default EventBus, as a SectionWrapper or, for the VW stream, a DataStreamEvent, so
 * the open screen updates in place. Unhandled actions and Action values return without effect.
 */
package com.ralbevex.diag.entity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralbevex.diag.activity.ActiveTestShowActivity;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.activity.DTCShowActivity;
import com.ralbevex.diag.activity.DataStreamSelectActivity;
import com.ralbevex.diag.activity.DataStreamShowActivity;
import com.ralbevex.diag.activity.FileExplorerActivity;
import com.ralbevex.diag.activity.InputBoxActivity;
import com.ralbevex.diag.activity.MenuShowActivity;
import com.ralbevex.diag.activity.ShowMessageBoxActivity;
import com.ralbevex.diag.activity.SpecBoxShowActivity;
import com.ralbevex.diag.activity.SpecBoxShowActivityT1;
import com.ralbevex.diag.activity.VWDataStreamShowActivity;
import com.ralbevex.diag.util.ExitDialogs;

import org.greenrobot.eventbus.EventBus;

/*****
 *  接收诊断广播，跳转到对应的诊断界面或通过EventBus转发刷新数据。
 ******/
public class DiagBoradcastReceiver extends BroadcastReceiver {
    /**
     * Host screen that supplies the Context for new intents and is finished when another screen
     * opens; it must be set through setActivity before any broadcast arrives.
     */
    Activity activity;
    /**
     * Extras of the handled broadcast, kept because intent is then reassigned to the outgoing
     * screen intent.
     */
    Bundle extras;

    public void setActivity(Activity context) {
        this.activity = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("DiagBoradcastReceiver", "onReceive");
        intent.getAction().equals("feedbackMeauData");
        // After the dialog, this action matches no later branch and reaches the final else, so the
        // host stays open.
        if (intent.getAction().equals("BLUETOOTH_BREAKOFF")) {
            ExitDialogs.showBreakoffDialog(activity);
        }
        // Finishes the host and then also ends in the final else return.
        if (intent.getAction().equals("EXIT_DIAGFUNC")) {
            activity.finish();
        }
        // Extras must be read before intent is overwritten; SPT_MENU_ID and SPT_DS_MENU_ID both
        // open MenuShowActivity.
        if (intent.getAction().equals("SPT_MENU_ID")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            intent = new Intent(activity, MenuShowActivity.class);
        } else if (intent.getAction().equals("Action.diagRefreshMenu")) {
            return;
        } else if (intent.getAction().equals("SPT_DS_MENU_ID")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            intent = new Intent(activity, MenuShowActivity.class);
        } else if (intent.getAction().equals("SPT_TROUBLE_CODE_ID")) {

            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            intent = new Intent(activity, DTCShowActivity.class);
        } else if (intent.getAction().equals("SPT_STREAM_SELECT_ID")) {

            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            intent = new Intent(activity, DataStreamSelectActivity.class);
        } else if (intent.getAction().equals("SPT_DATASTREAM_ID")) {

            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            // The Action extra must be present: a missing one makes strAction null, and equals
            // then throws a NullPointerException.
            String strAction = extras.getString("Action");
            if (strAction.equals("New")) {
                intent = new Intent(activity, DataStreamShowActivity.class);
            } else if (strAction.equals("Refresh")) {
                // A refresh posts the section stored under the action's own key and returns before
                // the screen switch, so the open data-stream screen stays and updates through
                // EventBus.
                DiagSection diagSection = (DiagSection) extras.getSerializable("SPT_DATASTREAM_ID");
                SectionWrapper sectionWrapper = new SectionWrapper(diagSection);
                EventBus.getDefault().post(sectionWrapper);
                return;
            } else {
                return;
            }
        } else if (intent.getAction().equals("SPT_MESSAGEBOX_TEXT") || intent.getAction().equals("SPT_NOBUTTONBOX_TEXT")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            intent = new Intent(activity, ShowMessageBoxActivity.class);
        } else if (intent.getAction().equals("SPT_INPUTBOX_TEXT")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            intent = new Intent(activity, InputBoxActivity.class);
        } else if (intent.getAction().equals("SPT_ACTIVE_TEST")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            String strAction = extras.getString("Action");
            if (strAction.equals("New")) {
                intent = new Intent(activity, ActiveTestShowActivity.class);
            } else if (strAction.equals("Refresh")) {
                return;
            } else {
                return;
            }
        } else if (intent.getAction().equals("SPT_VW_DATASTREAM_ID")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            String strVW_DS_Action = extras.getString("Action");
            if (strVW_DS_Action.equals("New")) {
                intent = new Intent(activity, VWDataStreamShowActivity.class);
            } else if (strVW_DS_Action.equals("Refresh")) {
                // The VW refresh posts a DataStreamEvent, not a SectionWrapper, so VW subscribers
                // must accept that type.
                DiagSection vwDataStream = (DiagSection) extras.getSerializable("SPT_VW_DATASTREAM_ID");
                DataStreamEvent vwEvent = new DataStreamEvent(vwDataStream);
                EventBus.getDefault().post(vwEvent);
                return;
            } else {
                return;
            }
        } else if (intent.getAction().equals("SPT_FILELIST_ID")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            intent = new Intent(activity, FileExplorerActivity.class);
        } else if (intent.getAction().equals("SPT_SPEC_BOX")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            String strAction = extras.getString("Action");
            if (strAction.equals("New")) {
                intent = new Intent(activity, SpecBoxShowActivity.class);
            } else if (strAction.equals("Refresh")) {
                return;
            } else {
                return;
            }
        } else if (intent.getAction().equals("SPT_SPEC_BOX_T1")) {
            ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
            extras = intent.getExtras();
            String strAction = extras.getString("Action");
            if (strAction.equals("New")) {
                intent = new Intent(activity, SpecBoxShowActivityT1.class);
            } else if (strAction.equals("Refresh")) {
                return;
            } else {
                return;
            }
        } else {
            // Registered actions with no branch, such as SPT_FILE_MENU, end here without effect.
            return;
        }
        // Shared tail for every branch that built a new intent: the saved extras travel to the new
        // screen.
        intent.putExtras(extras);
        // setFlags replaces any existing flags rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        // Finishing the host right after starting the next screen means the new screen replaces it
        // rather than stacking on it, and the fade set just after replaces the default transition.
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
