/*
 * Shows a settings screen with a title bar and five tappable rows, each paired with a value
 * TextView. onCreate finds the views, attaches a click listener to the title button and to each
 * row, and then fills onOffOptions. The on/off row opens a single-choice dialog over those options
 * and stores the tapped index in selectedOption. The title button and the back key both leave for
 * AppConfig.appClass.
 */
package com.ralbevex.record;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.jalbenor.buddy2.R;

public class RecordMainActivity extends BaseActivity
{
	private TextView titleView; 
	private Button leftButton;
	
	private TableRow diagRow;
	private TextView diagValue;
	
	private TableRow pictureRow;
	private TextView pictureValue;
	
	private TableRow videoRow;
	private TextView videoValue;
	
	private TableRow onOffRow;
	private TextView onOffValue;
	
	private TableRow formRow;
	private TextView formValue;

	/**
	 * Index 0 holds the "on" label and index 1 the "off" label, which match the indexes the dialog
	 * reports.
	 */
	private String[] onOffOptions;
	/**
	 * Stays -1 until a choice is tapped in the on/off dialog. After that it keeps the last tapped
	 * index, even across later openings of the dialog.
	 */
	private int selectedOption = -1;
	/**
	 * The index preselected each time the dialog opens; 0 preselects the "on" label.
	 */
	private int defaultOption = 0;

	private String savedValueOne = null;
	private String savedValueTwo = null;
	private String savedValueThree = null;

	/**
	 * Must run before the on/off dialog opens. onCreate calls it last, which is enough because row
	 * taps only arrive after onCreate returns.
	 */
	private void initOptions()
	{
		onOffOptions = new String[2];
		onOffOptions[0] = this.getString(R.string.set_record_on);
		onOffOptions[1] = this.getString(R.string.set_record_off);
	}
	
	private void showOnOffDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(this.getString(R.string.set_record_onoff));
		// A tap on an item only records its index; the dialog stays open until OK or Cancel,
		// because single-choice items do not close it.
		builder.setSingleChoiceItems(onOffOptions, defaultOption, new DialogInterface.OnClickListener() 
		{
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
				selectedOption = which;
            }
        });
		builder.setPositiveButton(this.getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() 
		{
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            	if (selectedOption == -1)
            	{
            		
            	}
            	else
            	{
            		
            	}
            }
        });
		builder.setNegativeButton(this.getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() 
		{
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
		
            }
        });
		
        AlertDialog dlg = builder.create();
        dlg.show();
	}
	
	/**
	 * Leaves for the activity class set in AppConfig with Action "ReturnToMain", finishing this
	 * screen and fading between the two.
	 */
	private void returnToMain()
	{
		Intent intent = new Intent(this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void openDiagSettings()
	{
		
	}
	
	private void openPictureSettings()
	{
		
	}
	
	private void openVideoSettings()
	{
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.record_main);
		
		titleView = (TextView) findViewById(R.id.title_bar_title);
		titleView.setText(getResources().getString(R.string.settings_title));
		leftButton = (Button) findViewById(R.id.title_bar_btn_left);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnToMain();
			}
		});
		
		
		// Each row gets its own click listener, while the value TextView next to it is only looked
		// up and stored.
		diagRow = (TableRow) findViewById(R.id.record_diag);
		diagRow.setClickable(true);
		diagRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openDiagSettings();
			}
		});
		diagValue = (TextView) findViewById(R.id.record_diag_value);
		
		pictureRow = (TableRow) findViewById(R.id.record_picture);
		pictureRow.setClickable(true);
		pictureRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openPictureSettings();
			}
		});
		pictureValue = (TextView) findViewById(R.id.record_picture_value);
		
		videoRow = (TableRow) findViewById(R.id.record_video);
		videoRow.setClickable(true);
		videoRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openVideoSettings();
			}
		});
		videoValue = (TextView) findViewById(R.id.record_video_value);
		
		onOffRow = (TableRow) findViewById(R.id.set_record_onoff);
		onOffRow.setClickable(true);
		onOffRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOnOffDialog();
			}
		});
		onOffValue = (TextView) findViewById(R.id.set_record_onoff_value);
		
		formRow = (TableRow) findViewById(R.id.set_record_form);
		formRow.setClickable(true);
		formRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		formValue = (TextView) findViewById(R.id.set_record_form_value);
		
		
		initOptions();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back runs returnToMain instead of the default finish, and the menu key is consumed
		// without any action.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			returnToMain();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
