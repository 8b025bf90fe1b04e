/*
 * Lists the Bluetooth devices bonded to the phone that look like scan boxes and marks which one is
 * connected. onCreate binds the title bar and the list, then initBluetooth either asks the user to
 * turn Bluetooth on, with the answer coming back through onActivityResult, or goes straight to
 * loadBondedDevices. That method fills snNames and connectStates as parallel lists, and
 * populateList turns each index into one row map for the SimpleAdapter. Tapping any row, the
 * title-bar button or Back leaves this screen by starting another activity and finishing this one.
 */
package com.ralbevex.scanbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.ExitDialogs;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanboxInforActivity extends BaseActivity{
    private TextView titleView;
    private Button leftButton;
    private BluetoothAdapter bluetoothAdapter;
    
    private ListView snList = null;
    /**
     * Row maps for the adapter, each holding the keys "sn_name" and "bt_connect"; the adapter
     * reads this same list object, so rows appear in the order they were added.
     */
    private List<Map<String, String>> snItems = new ArrayList<Map<String, String>>();
    private SimpleAdapter snAdapter = null;
    /**
     * Parallel to connectStates: index i in both lists describes the same row, and
     * loadBondedDevices always adds to the two together so their sizes match.
     */
    private List<String> snNames = new ArrayList<String>();
    private List<String> connectStates = new ArrayList<String>();
    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult checks for the same value 2
     * to recognise the answer.
     */
    private final int requestCode = 2;
    
    private class SnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            Map<String, String> item;
            
            item = (Map<String, String>) snAdapter.getItem(position);
            
            String snName = item.get("sn_name");
            String btConnect = item.get("bt_connect");
            
            // Every row leads to the same connector screen whichever position was tapped,
            // including a placeholder row.
            openConnectorInfo();
        }
    }
    
    private void populateList()
    {
        // Walks snNames by index and reads connectStates at the same index, which depends on both
        // lists having equal length; the second value is the connection-state label, not an
        // address.
        for (int i = 0; i < snNames.size(); i++) {
            String deviceName = snNames.get(i);
            String deviceMac = connectStates.get(i);
            Map<String,String> item = new HashMap<String, String>();
            item.put("sn_name", deviceName);
            item.put("bt_connect", deviceMac);
            snItems.add(item);
        }
        
        // The from and to arrays pair by position, so "sn_name" fills R.id.sn_name and
        // "bt_connect" fills R.id.bt_connect in each scanbox_sn_list row.
        snAdapter = new SimpleAdapter(this, snItems, R.layout.scanbox_sn_list,
                                      new String[] {"sn_name", "bt_connect"},
                                      new int[] {R.id.sn_name, R.id.bt_connect});
        snList.setAdapter(snAdapter);
        snList.setOnItemClickListener(new SnItemClickListener());
    }
    
    private void initBluetooth()
    {
        try 
        {           
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            
            // If Bluetooth is off, the device list is not loaded now; loading waits for
            // onActivityResult after the user answers the system prompt.
            if (bluetoothAdapter.isEnabled() == false) 
            {
                final Intent intentBluetoothEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intentBluetoothEnabled, requestCode);
            } 
            else 
            {
                loadBondedDevices();
            }
        }
        catch (RuntimeException e)
        {
            // getDefaultAdapter returns null on hardware without Bluetooth, so the isEnabled call
            // then throws NullPointerException; that exception and a SecurityException from a
            // missing permission both end here and send the user back to the box menu.
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.bt_no_permission), Toast.LENGTH_LONG).show();
            returnToMain();
        }
    }
    
    /**
     * Rebuilds both lists from the bonded set. When AppConfig.recordFileName is set, only a device
     * with exactly that name is listed. Otherwise the name must contain "LM16", "BD", "AD" or "KD"
     * and have a length equal to AppConfig.snLength. A row is shown as connected
     * only when its name equals AppConfig.bluetoothPairingCode.
     */
    private void loadBondedDevices()
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();   
        // Both lists are cleared before rebuilding, so a load after the enable prompt starts from
        // empty name and state lists.
        snNames.clear();
        connectStates.clear();
        
        if (pairedDevices.size() > 0) 
        {
            for (BluetoothDevice device : pairedDevices) 
            {
                // Devices whose name cannot be read are skipped, since every later test calls
                // methods on the name.
                if (device.getName() == null) 
                {
                    continue;
                }
                if (AppConfig.recordFileName!=null) 
                {
                    if (device.getName().equals(AppConfig.recordFileName)) 
                    {
                        snNames.add(device.getName());
                        if (device.getName().equals(AppConfig.bluetoothPairingCode)) 
                        {
                            connectStates.add(getResources().getText(R.string.scanbox_connect).toString());
                        }
                        else
                        {
                            connectStates.add(getResources().getText(R.string.scanbox_notconnect).toString());
                        }
                    }
                } 
                else 
                {
                    // Example: with snLength 10, a bonded device named "BD12345678" contains "BD"
                    // and has length 10, so it is listed, while "BD123" fails the length test and
                    // is dropped.
                    if (device.getName().contains("LM16")||device.getName().contains("BD")||device.getName().contains("AD")||device.getName().contains("KD")) 
                    {
                        if (device.getName().length()==AppConfig.snLength) 
                        {
                            snNames.add(device.getName());
                            if (device.getName().equals(AppConfig.bluetoothPairingCode)) 
                            {
                                connectStates.add(getResources().getText(R.string.scanbox_connect).toString());
                            }
                            else
                            {
                                connectStates.add(getResources().getText(R.string.scanbox_notconnect).toString());
                            }
                        }
                        
                    }
                } 
            }

            // When devices are bonded but none pass the filters, one none_found row is added so
            // the list is never empty.
            if (snNames.isEmpty()) 
            {
                snNames.add(getResources().getText(R.string.none_found).toString());
                connectStates.add(getResources().getText(R.string.scanbox_notconnect).toString());
            }
            
        } 
        else 
        {
            // With nothing bonded at all, a single none_paired row with the not-connected label is
            // shown instead.
            snNames.add(getResources().getText(R.string.none_paired).toString());
            connectStates.add(getResources().getText(R.string.scanbox_notconnect).toString());
        }
        populateList();
    }
    
    private void openConnectorInfo()
    {
        Intent intent = new Intent(this, ReadConnectorInforActivity.class);
        Bundle bl = new Bundle();
        bl.putString("Action","ReadVCI");
        intent.putExtras(bl);
        startActivity(intent);
        this.finish();
        
        int enter_anim = android.R.anim.fade_in;
        int exit_anim = android.R.anim.fade_out;      
        // overridePendingTransition applies to the transition just requested by startActivity and
        // finish, giving a fade instead of the default animation.
        overridePendingTransition(enter_anim, exit_anim);
    }
    
    private void returnToMain()
    {
        Intent intent = new Intent(this, ScanboxMainActivity.class);
        Bundle bl = new Bundle();
        bl.putString("Action","ReturnToMain");
        intent.putExtras(bl);
        startActivity(intent);
        this.finish();
        
        int enter_anim = android.R.anim.fade_in;
        int exit_anim = android.R.anim.fade_out;      
        overridePendingTransition(enter_anim, exit_anim);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Answers carrying any other request code are ignored.
        if (requestCode == 2) 
        {             
            if (resultCode == RESULT_OK) 
            {              
               loadBondedDevices();
            } 
            else
            {
                // Any result other than RESULT_OK, including the user cancelling the prompt, shows
                // a notice through ExitDialogs and closes this screen without loading devices.
                ExitDialogs.ignore(this, getResources().getString(R.string.bt_not_enabled_leaving));
                this.finish();
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.scanbox_sn_infor);
        
        titleView = (TextView) this.findViewById(R.id.title_bar_title);
        titleView.setText( this.getResources().getString(R.string.menu_boxmanage) );
        
        leftButton = (Button) super.findViewById(R.id.title_bar_btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
                
            }
        });
        
        snList = (ListView) super.findViewById(R.id.scanboxsn_list);
        initBluetooth();                 
    }
    
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) 
    {
        // Back returns to the box menu like the title-bar button; the Menu key is consumed and
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            returnToMain();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

}
