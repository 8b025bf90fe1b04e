/*
 * Shows the selfcheck menu with three entries: system check, SD check and one-key delete. A tap
 * starts the matching activity with Action set to ReturnToMain, finishes this menu and fades
 * between the two. The title-bar button and the back key both go to the activity class named in
 * AppConfig.appClass. The menu key is swallowed.
 */
package com.ralbevex.selfcheck;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.MenuListAdapter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class SelfcheckMainActivity extends BaseActivity
{
   /**
    * This tag is the name Log.i writes under when debug is on.
    */
   private final String tag = "VehicleUpdateMenuActivity";
   /**
    * With debug false, the Log.i calls in the lifecycle methods never run.
    */
   private boolean debug = false;
   private ArrayList<String> menuItems;
   public MenuListAdapter adapter;
   public ListView menuList = null;
   private TextView titleText;
   private Button backButton;

   /**
    * The order here sets the list positions: 0 system, 1 SD and 2 one-key delete. The switch in
    * onItemClick relies on these positions.
    */
   private void initMenuItems()
   {
      menuItems = new ArrayList<String>();
      menuItems.add(getString(R.string.selfcheck_menu_system));
      menuItems.add(getString(R.string.selfcheck_menu_sd));
      menuItems.add(getString(R.string.selfcheck_onekeydelete));
   }

   private void returnToMain()
   {
      // The target comes from AppConfig.appClass rather than a fixed activity.
      Intent i = new Intent(this, AppConfig.appClass);
      Bundle b = new Bundle();
      b.putString("Action", "ReturnToMain");
      i.putExtras(b);
      startActivity(i);
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
   }

   /**
    * Finishes the menu after starting the SD screen. Returning here therefore depends on that
    * screen starting this menu again, as SDSelfcheckActivity's returnToMain does.
    */
   private void openSdCheck()
   {
      Intent intent = new Intent(this, SDSelfcheckActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("Action", "ReturnToMain");
      intent.putExtras(bundle);
      startActivity(intent);
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
   }

   private void openSystemCheck()
   {
      Intent intent = new Intent(this, SystemSelfcheckActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("Action", "ReturnToMain");
      intent.putExtras(bundle);
      startActivity(intent);
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
   }

   private void openOneKeyDelete()
   {
	   Intent intent = new Intent(this, OneKeyDeletActivity.class);
	      Bundle bundle = new Bundle();
	      bundle.putString("Action", "ReturnToMain");
	      intent.putExtras(bundle);
	      startActivity(intent);
	      finish();
	      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      if (debug) {
         Log.i(tag, "onCreate called.");
      }

      setContentView(R.layout.scanbox_main);
      titleText = (TextView) findViewById(R.id.title_bar_title);
      titleText.setText(this.getResources().getString(R.string.menu_selfcheck));
      backButton = (Button) findViewById(R.id.title_bar_btn_left);
      backButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            returnToMain();
         }
      });
      setTitle(getString(R.string.menu_selfcheck));
      initMenuItems();
      menuList = (ListView) findViewById(R.id.scanboxmenu_list);
      adapter = new MenuListAdapter(this, menuItems);
      menuList.setAdapter(adapter);
      menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // Positions outside 0 to 2 fall through and do nothing.
            switch (position) {
               case 0:
                  openSystemCheck();
                  break;
               case 1:
                  openSdCheck();
                  break;
               case 2:
                  openOneKeyDelete();
                  break;
            }
         }
      });
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (debug) {
         Log.i(tag, "onDestroy called.");
      }
   }

   /**
    * Back goes to the app's main class instead of only finishing, and the menu key is consumed.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         returnToMain();
         return true;
      }
      else if (keyCode == KeyEvent.KEYCODE_MENU) {
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      if (debug) {
         Log.i(tag, "onStart called.");
      }
   }
}
