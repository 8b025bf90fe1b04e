/*
 * Runs the settings screen. onCreate fills the option label arrays from resources, then reads
 * stored values from SettingsStore, which are keyed by small integers, and shows them in table
 * rows. Each row opens a single-choice dialog, a text dialog or a toggle that writes back to
 * SettingsStore. All list dialogs share selectedIndex. The language, font, server and vehicle-logo
 * saves leave the screen through returnToMain, while the unit, record time and toggle changes
 * update the screen in place. The load methods must run before loadSettings, because loadSettings
 * indexes languageNames, servers and vehicleLogoItems.
 */
package com.ralbevex.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.LocaleUtil;
import com.ralbevex.settings2.SettingsStore;
import com.ralbevex.util.ServerRegion;
import com.jalbenor.buddy2.R;

public class SettingsActivity extends BaseActivity {
	
	private DawApp app;
	
	private TextView titleView;
	private Button backButton;
	private TableRow languageRow, fontRow, unitRow, dsRecordRow, serverRow, vehicleLogoRow;
	private TextView languageValue, fontValue, dsRecordValue, unitValue, serverValue, vehicleLogoValue;
	private ToggleButton autoDeleteToggle, diagRecordToggle;
	/**
	 * languageNames, languageCodes and languageSupport are parallel arrays: one index selects a
	 * language's label, code and support value.
	 */
	private String[] languageNames, languageCodes, languageSupport, fontItems, unitItems, servers;
	private String[] vehicleLogoItems; // 车辆标志列表
	/**
	 * Shared by every list dialog. Each dialog resets it to -1 when it opens, so pressing OK
	 * without tapping an item saves nothing.
	 */
	private int selectedIndex = -1;
	private String languageName = null;
    private String fontSetting = null;
    private String unitSetting = null;
	private int languageIndex = 0, fontIndex = 0, dsRecordSeconds = 0, unitIndex = 0, 
	            serverIndex = 0, vehicleLogoIndex = 0;
	private boolean autoDelete = false;
	private boolean diagRecord = true;
	private String serverName = null;
	private String vehicleLogoName = null; // 当前车辆标志名称

	/**
	 * The position of each label is the index stored under key 4, and onCreate maps that index to
	 * a scale factor. Reordering these entries changes what stored values mean.
	 */
	private void loadFontItems() {
		int numberFontItems = 5;
		fontItems = new String[numberFontItems];
		fontItems[0] = getString(R.string.font_item_standard);
		fontItems[1] = getString(R.string.font_item_08);
		fontItems[2] = getString(R.string.font_item_12);
		fontItems[3] = getString(R.string.font_item_15);
		fontItems[4] = getString(R.string.font_item_20);
	}
	
	/**
	 * Writes five keys for one choice. Key 2 gets "AUTO" for position 0, while key 8 always gets
	 * the display label. Key 11 keeps the index as an Integer, which loadSettings falls back on
	 * when the label lookup yields 0.
	 */
	private void saveLanguage(int position) {
		if (position == -1)
			return;
		
		SettingsStore.putSettingValue(this, 1, languageSupport[position]);
		String newLanguage = (position == 0) ? "AUTO" : languageNames[position];
		SettingsStore.putSettingValue(this, 2, newLanguage);
		SettingsStore.putSettingValue(this, 3, languageCodes[position]);
		SettingsStore.putSettingValue(this, 8, languageNames[position]);
		SettingsStore.putSettingValue(this, 11, Integer.valueOf(position));
		returnToMain();
	}
	/**
	 * Stores the text "True" or "False", which loadSettings compares against, and also updates the
	 * AppConfig flag so it takes effect without reloading.
	 */
	private void setAutoDelete(boolean enabled) {
		if (enabled)
			SettingsStore.putSettingValue(this, 6, "True");
		else if (!enabled)
			SettingsStore.putSettingValue(this, 6, "False");
		
		AppConfig.autoDeleteOldVersions = enabled;
	}
	
	private void loadUnitItems() {
		int numberUnitItems = 3;
		unitItems = new String[numberUnitItems];
		unitItems[0] = getString(R.string.unit_item_metric);
		unitItems[1] = getString(R.string.unit_item_imperial);
		unitItems[2] = getString(R.string.unit_item_us);
	}
	
	/**
	 * Updates unitIndex so the next unit dialog opens with this item checked. The index is stored
	 * as a string ("0" to "2") to match the parsing in onCreate.
	 */
	private void saveUnit(int position) {
		if (position == -1)
			return;
		if (position == 0) {
			unitValue.setText(getString(R.string.unit_item_metric));
		} else if(position == 1) {
			unitValue.setText(getString(R.string.unit_item_imperial));
		} else if(position == 2) {
			unitValue.setText(getString(R.string.unit_item_us));
		}

		unitIndex = position;
		SettingsStore.putSettingValue(this, 5, Integer.toString(position));
	}
	
	/**
	 * Stores the text as typed, so "0045" is saved and shown as "0045 S". loadSettings later
	 * parses it to 45.
	 */
	private void saveDsRecordTime(String time) {
		SettingsStore.putSettingValue(this, 7, time);
		dsRecordValue.setText(time + " S");
	}
	
	/**
	 * Same "True"/"False" convention as setAutoDelete, but under key 13, and it sets
	 * AppConfig.recordAutoDelete.
	 */
	private void setDiagRecord(boolean enabled) {
		if (enabled)
			SettingsStore.putSettingValue(this, 13, "True");
		else if (!enabled)
			SettingsStore.putSettingValue(this, 13, "False");

		AppConfig.recordAutoDelete = enabled;
	}
	
	/**
	 * Index 0 is the automatic entry, whose code comes from LocaleUtil.currentCountryCode(). The
	 * other entries use fixed codes.
	 */
	private void loadLanguageItems() {
		
		int numberLanguageItems = 14;
		languageNames = new String[numberLanguageItems];
		languageNames[0] = getString(R.string.language_item_Auto);
		languageNames[1] = getString(R.string.language_item_Chinese);
		languageNames[2] = getString(R.string.language_item_English);
		languageNames[3] = getString(R.string.language_item_Dutch);
		languageNames[4] = getString(R.string.language_item_French);
		languageNames[5] = getString(R.string.language_item_German);
		languageNames[6] = getString(R.string.language_item_Japanese);
		languageNames[7] = getString(R.string.language_item_Italian);
		languageNames[8] = getString(R.string.language_item_Polish);
		languageNames[9] = getString(R.string.language_item_Portuguese);
		languageNames[10] = getString(R.string.language_item_Russian);
		languageNames[11] = getString(R.string.language_item_Spanish);
		languageNames[12] = getString(R.string.language_item_Bulgarian);
		languageNames[13] = getString(R.string.language_item_Finnish);

		languageCodes = new String[numberLanguageItems];
		languageCodes[0] = LocaleUtil.currentCountryCode();
		languageCodes[1] = "CN";
		languageCodes[2] = "EN";
		languageCodes[3] = "NL";
		languageCodes[4] = "FR";
		languageCodes[5] = "DE";
		languageCodes[6] = "JP";
		languageCodes[7] =  "IT";
		languageCodes[8] =  "PL";
		languageCodes[9] = "PT";
		languageCodes[10] = "RU";
		languageCodes[11] = "ES";
		languageCodes[12] = "BG";
		languageCodes[13] = "FI";

		languageSupport = new String[numberLanguageItems];
		// Reads locale keys 1 to 14 (i + 1). An empty string here marks the language as
		// unsupported, and showLanguageDialog refuses it.
		for (int i = 0; i < languageNames.length; i++) {
			languageSupport[i] = (String) SettingsStore.getLocaleValue(this, i + 1);
		}
	}
	
	/**
	 * Only stores the index. AppConfig.fontScaleFactor is derived from it in onCreate, not here.
	 */
	private void saveFont(int position) {
		if (position == -1)
			return;
		
		SettingsStore.putSettingValue(this, 4, Integer.toString(position));
		
		returnToMain();
	}
	
	/**
	 * Reads every stored value into fields that onCreate then shows. It requires the label arrays
	 * to be loaded already.
	 */
	private void loadSettings() {
        languageName = (String) SettingsStore.getSettingValue(this, 8);

        // The loop does not break, so the last matching label wins. If nothing matches,
        // languageIndex keeps its current value.
        for (int i = 0; i < languageNames.length; i++) {
            if (languageName.equals(languageNames[i])) {
                languageIndex = i;
            }
        }

        // An index of 0 also covers a stored label that matched no entry. In that case the Integer
        // under key 11, written by saveLanguage, decides the index.
        if (languageIndex == 0) {
            languageIndex = (Integer) SettingsStore.getSettingValue(this, 11);
        }
        languageName = languageNames[languageIndex];

        fontSetting = (String) SettingsStore.getSettingValue(this, 4);

        // "Standard" maps to 0. Any other non-numeric text prints a stack trace and leaves
        // fontIndex unchanged.
        try {
            if (fontSetting.equals("Standard")) {
                fontIndex = 0;
            } else {
                fontIndex = Integer.parseInt(fontSetting);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        unitSetting = (String) SettingsStore.getSettingValue(this, 5);

        String bAutoDelete = (String) SettingsStore.getSettingValue(this, 6);
        // A missing value is treated as "True" and written back, so the default is persisted on
        // first run. Text other than "True" or "False" leaves autoDelete as it was.
        if (bAutoDelete == null || bAutoDelete == "") {
            SettingsStore.putSettingValue(this, 6, "True");
            autoDelete = true;
        } else if (bAutoDelete.equals("True")) {
            autoDelete = true;
        } else if (bAutoDelete.equals("False")) {
            autoDelete = false;
        }
        // DS 记录时长 初始值
		
		String dsRecordCache = (String) SettingsStore.getSettingValue(this, 7);
		// With nothing stored, 30 seconds is saved and used. Otherwise the stored text is parsed
		// as an int.
		if (dsRecordCache == null || dsRecordCache == ""){
			SettingsStore.putSettingValue(this, 7, "30");
			dsRecordSeconds = 30;
		} else {
			dsRecordSeconds = Integer.parseInt(dsRecordCache);
		}
		
		// 服务器 Value
		serverIndex = ServerRegion.loadServerIndex(this);
		// The index from ServerRegion is used directly into servers, so it must lie within that
		// array.
		serverName = servers[serverIndex];
		
		// 车辆标志
		vehicleLogoIndex = (Integer)SettingsStore.getSettingValue(this, 12);
		// Key 12 holds an Integer, as written by saveVehicleLogo, and it must be 0 to 2 to index
		// vehicleLogoItems.
		vehicleLogoName = vehicleLogoItems[vehicleLogoIndex];
		
		// 诊断记录
		String cacheDiagRecord = (String) SettingsStore.getSettingValue(this, 13);
        // Same defaulting as the auto-delete flag: a missing value is saved as "True".
        if (cacheDiagRecord == null || cacheDiagRecord == "") {
            SettingsStore.putSettingValue(this, 13, "True");
            diagRecord = true;
        } else if (cacheDiagRecord.equals("True")) {
            diagRecord = true;
        } else if (cacheDiagRecord.equals("False")) {
            diagRecord = false;
        }
        
    }
	
	/**
	 * CheckedItem only pre-checks an item visually. selectedIndex stays -1 until the user taps
	 * one. Saving keeps this screen open and updates the unit label.
	 */
	private void showUnitDialog(int CheckedItem) {	
		selectedIndex = -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.set_unit));
		builder.setSingleChoiceItems(unitItems, CheckedItem, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dlg, int position) {
				selectedIndex = position;
			}
		});
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (selectedIndex == -1)
					return;

				if (unitItems[selectedIndex] != "") {
					saveUnit(selectedIndex);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
            }
        });
        builder.create().show();
	}
	
	/**
	 * Opens with the current language checked. A language whose support value is empty shows a
	 * toast naming it and stores nothing.
	 */
	private void showLanguageDialog() {
		selectedIndex = -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.set_language));
		builder.setSingleChoiceItems(languageNames, languageIndex, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dlg, int position) {
				selectedIndex = position;
			}
		});
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (selectedIndex == -1)
					return;

				// For example, if locale key 5 held "", choosing the entry at index 4 only shows
				// the formatted message.
				if ("".equals(languageSupport[selectedIndex])) {
					String msg = String.format(
							getString(R.string.set_language_notsupport),
							languageNames[selectedIndex]);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				} else {
					saveLanguage(selectedIndex);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}

	/**
	 * Saves the chosen index, then the index mapped by ServerRegion.mapServerIndex. The mapped
	 * index, not the list position, is what gets applied to the application object before leaving
	 * the screen.
	 */
	private void saveServer(int position) {
		if (position == -1)
			return;
		
		ServerRegion.saveServerIndex(this, position);
		
		int oldindex = ServerRegion.mapServerIndex(position);
		
		ServerRegion.saveSecondaryIndex(this, oldindex);
		
		ServerRegion.applyServer(app, oldindex);
		
		returnToMain();
	}

	/**
	 * Opens with fontIndex checked. Confirming a choice stores it and leaves the screen.
	 */
	private void showFontDialog() {
		selectedIndex = -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.set_font));
		builder.setSingleChoiceItems(fontItems, fontIndex, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dlg, int position) {
				selectedIndex = position;
			}
		});
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (selectedIndex == -1)
					return;

				if (fontItems[selectedIndex] != "") {
					saveFont(selectedIndex);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}
	
	/**
	 * Stored as an Integer because loadSettings casts key 12 to Integer.
	 */
	private void saveVehicleLogo(int position) {
		if(position == -1)
			return;
		
		SettingsStore.putSettingValue(this, 12, Integer.valueOf(position));
		returnToMain();
		
	}
	
	/**
	 * DigitsKeyListener(false, true) allows digits and a decimal point but no sign. isNumeric then
	 * rejects the point, so "12.5" or empty input is silently ignored.
	 */
	private void showDsRecordDialog() {
		EditText input = new EditText(this);
		input.setFocusable(true);
		input.setKeyListener(new DigitsKeyListener(false, true));
		AlertDialog.Builder inputbox =  new AlertDialog.Builder(this);
		
		inputbox.setTitle(getString(R.string.set_dsrecord_title))
		    .setView(input)
		    .setNegativeButton(getString(R.string.bt_cancel_Text), null);
		    	
		
		inputbox.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				String time = input.getText().toString();
				if (isNumeric(time)) {
					int seconds;
					try {
						seconds = Integer.parseInt(time);
					} catch (NumberFormatException e) {
						// too many digits for an int, treat as over the limit
						seconds = Integer.MAX_VALUE;
					}
					// Upper limit of 3600 seconds. For example, "4000" shows the message and keeps
					// the old value, and "99999999999" overflows parseInt, becomes
					// Integer.MAX_VALUE and is rejected the same way.
					if (seconds > 3600) {
						String msg = getString(R.string.set_dsrecord_cannt7200);
						Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
					} else {
						saveDsRecordTime(time);
					}
				}
			}
		});
		inputbox.show();
	}
	
	private void loadServers() {
		// Fills the list shown by the server dialog and indexed by loadSettings.
		servers = ServerRegion.getServerNames(this);
	}
	
	/**
	 * Opens with the stored server checked. Confirming a choice goes through saveServer, which
	 * leaves the screen.
	 */
	private void showServerDialog() {
		selectedIndex = -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.set_server));
		builder.setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dlg, int position) {
				selectedIndex = position;
			}
		});
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (selectedIndex == -1)
					return;
				
				saveServer(selectedIndex);
			}
		});
		builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}
	
	/**
	 * Three entries, so the index stored under key 12 must be 0, 1 or 2.
	 */
	private void loadVehicleLogoItems() {
		int numberlogoItems = 3;
		vehicleLogoItems = new String[numberlogoItems];
		vehicleLogoItems[0] = getString(R.string.vehicle_logo_type1);
		vehicleLogoItems[1] = getString(R.string.vehicle_logo_type2);
		vehicleLogoItems[2] = getString(R.string.vehicle_logo_type3);
	}
	
	/**
	 * Opens with the stored logo checked. Confirming a choice stores the index and leaves the
	 * screen.
	 */
	private void showVehicleLogoDialog(){
		selectedIndex = -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.set_vehicle_logo));
		builder.setSingleChoiceItems(vehicleLogoItems, vehicleLogoIndex, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dlg, int position) {
				selectedIndex = position;
			}
		});
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (selectedIndex == -1)
					return;
				
				saveVehicleLogo(selectedIndex);
			}
		});
		builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}
	
	/**
	 * Starts AppConfig.appClass with the extra Action = "ReturnToMain" and finishes this activity.
	 * The fade animation is set after startActivity and finish so it applies to this switch.
	 */
	private void returnToMain() {

		Intent mainIntent = new Intent(this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		mainIntent.putExtras(bundle);
		this.startActivity(mainIntent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	/**
	 * Returns true only for non-blank text made entirely of ASCII digits. "007" passes, while "
	 * 12" fails on the space and "   " fails the blank check.
	 */
	public boolean isNumeric(String str) {
		if (str.trim().length() == 0)
			return false;
		
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch < '0' || ch > '9')
				return false; 
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		// Kept for saveServer, which applies the server choice to the application object.
		app = (DawApp)getApplication();
				
		// The arrays must be filled before loadSettings runs, because it indexes them.
		loadLanguageItems();
		loadFontItems();
		loadUnitItems();
		loadServers();
		loadVehicleLogoItems();
		loadSettings();
		
        // Views are looked up only after the layout is set. The values shown come from the fields
        // that loadSettings has just filled.
        setContentView(R.layout.settings_main);

        titleView = (TextView) findViewById(R.id.title_bar_title);
        titleView.setText(getResources().getString(R.string.settings_title));
        backButton = (Button) findViewById(R.id.title_bar_btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
            	
    			returnToMain();
            }
        });
        languageRow = (TableRow) findViewById(R.id.set_language);
        languageRow.setClickable(true);
        languageRow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showLanguageDialog();
				
			}
		});
        languageValue = (TextView) findViewById(R.id.set_language_value);
		languageValue.setText(languageName);

		fontRow = (TableRow) findViewById(R.id.set_font);
		fontRow.setClickable(true);
		fontRow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showFontDialog();
				
			}
		});
		fontValue = (TextView) findViewById(R.id.set_font_value);

		unitRow = (TableRow) findViewById(R.id.set_unit);
		unitRow.setClickable(true);
		unitRow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showUnitDialog(unitIndex);
			}
		});
		unitValue = (TextView) findViewById(R.id.set_unit_value);

		// Maps the stored font index to a label and a global scale, for example "3" gives 1.5f.
		// "Standard" is an accepted text form of index 0. Any other value leaves both the label
		// and the scale unchanged.
		if (fontSetting.equals("Standard") || fontSetting.equals("0")) {
			fontValue.setText(getString(R.string.font_item_standard));
			AppConfig.fontScaleFactor = 1.0f;
		} else if (fontSetting.equals("1")) {
			fontValue.setText(getString(R.string.font_item_08));
			AppConfig.fontScaleFactor = 0.8f;
		} else if (fontSetting.equals("2")) {
			fontValue.setText(getString(R.string.font_item_12));
			AppConfig.fontScaleFactor = 1.2f;
		} else if (fontSetting.equals("3")) {
			fontValue.setText(getString(R.string.font_item_15));
			AppConfig.fontScaleFactor = 1.5f;
		} else if (fontSetting.equals("4")) {
			fontValue.setText(getString(R.string.font_item_20));
			AppConfig.fontScaleFactor = 2.0f;
		}
		// "Metric System" is accepted as an alternative stored form of index 0. Other values leave
		// unitIndex at 0 and the label empty.
		if (unitSetting.equals("Metric System") || unitSetting.equals("0")) {
			unitIndex = 0;
			unitValue.setText(getString(R.string.unit_item_metric));
		} else if (unitSetting.equals("1")) {
			unitIndex = 1;
			unitValue.setText(getString(R.string.unit_item_imperial));
		} else if (unitSetting.equals("2")) {
			unitIndex = 2;
			unitValue.setText(getString(R.string.unit_item_us));
		}

		autoDeleteToggle = (ToggleButton) findViewById(R.id.mAutodeleteTogBtn);
		// setChecked runs before the listener is attached, so restoring the stored state does not
		// call setAutoDelete and write it back.
		autoDeleteToggle.setChecked(autoDelete);
		autoDeleteToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						setAutoDelete(isChecked);
					}
				});

		dsRecordRow = (TableRow) findViewById(R.id.set_dsrecord_time);
		dsRecordRow.setClickable(true);
		dsRecordRow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showDsRecordDialog();
			}
		});
		dsRecordValue = (TextView) findViewById(R.id.set_dsrecord_time_value);
		// Shows the parsed number, so stored "0045" appears as "45 S" here.
		dsRecordValue.setText(String.valueOf(dsRecordSeconds) + " S");

		serverRow = (TableRow) findViewById(R.id.set_server);
		serverRow.setClickable(true);
		serverRow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showServerDialog();
			}
		});
		serverValue = (TextView) findViewById(R.id.set_server_value);
		serverValue.setText(serverName);
		
		vehicleLogoRow = (TableRow) findViewById(R.id.set_vehicle_logo);
		vehicleLogoRow.setClickable(true);
		vehicleLogoRow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				showVehicleLogoDialog();
			}
		});
		vehicleLogoValue = (TextView) findViewById(R.id.set_vehicle_logo_value);
		vehicleLogoValue.setText(vehicleLogoName);
		
		diagRecordToggle = (ToggleButton) findViewById(R.id.mDiagRecordBtn);
		// Set before the listener is attached, for the same reason as the auto-delete toggle.
		diagRecordToggle.setChecked(diagRecord);
		diagRecordToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						setDiagRecord(isChecked);
					}
				});

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){	
		// Back goes through returnToMain, so the main activity is restarted with the ReturnToMain
		// extra rather than this screen just closing. The menu key is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
			return true;			
		}	
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;			
		}
		return super.onKeyDown(keyCode, event);
	}
}
