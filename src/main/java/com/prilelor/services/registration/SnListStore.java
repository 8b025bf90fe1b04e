/*
 * Keeps registration records in a private SharedPreferences file. Each record's JSON text is
 * stored under its sn as the key, and a comma-joined list of all stored sn values sits under the
 * snlist key. init must be called with an Android Context before any other method, because it
 * opens the preferences.
 */
package com.prilelor.services.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilelor.base.ServiceBase;

public class SnListStore extends ServiceBase {

    private SharedPreferences prefs;

    @Override
    public void init(Object context)
    {
        super.init(context);
        prefs = ((Context)context).getSharedPreferences(
                "NebulaSNListPrefs", (Context.MODE_PRIVATE)
        );
    }

    public void putRecord(String sn, JSONObject jobj)
    {
        // Adds the sn to the list before writing the record; commit writes synchronously.
        addSn(sn);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(sn, jobj.toJSONString());
        editor.commit();

    }

    public void addSn(String sn)
    {
        String tmpList = prefs.getString("snlist", "");

        // When a list exists, the method returns early if sn is already in it; otherwise it
        // rebuilds the list with sn appended, so A,B plus C becomes A,B,C. An sn that contains a
        // comma would later split into two entries.
        if(tmpList != null && tmpList != "") {
            String[] snList = getSnList();
            int i = 0;
            for ( i=0; i<snList.length; i++) {
                if (snList[i].equals(sn) ){
                    break;
                }
            }
            // to return if sn is existed
            if( i != snList.length)
            {
                return;
            }
            tmpList = "";
            for ( i=0; i<snList.length; i++) {
                tmpList += snList[i];
                tmpList += ",";
            }
            tmpList += sn;
            sn = tmpList;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("snlist", sn);
        editor.commit();

    }

    public void clearAll()
    {
        // clear removes every key in this file, both the snlist entry and all stored records.
        String tmpList = prefs.getString("snlist", "[]");

        if(tmpList != null && tmpList != "[]") {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    public String[] getSnList()
    {
        String tmpList = prefs.getString("snlist", "");
        // An absent list yields an empty array rather than the single empty string that split
        // would return.
        if (tmpList.equals("")) return new String[0];
        return tmpList.split(",");
    }

    public int getSnCount()
    {
        String tmpList = prefs.getString("snlist", "");
        // Follows the same rule as getSnList, so an empty store counts 0 rather than 1.
        if (tmpList.equals("")) return 0;
        return tmpList.split(",").length;
    }

    public JSONObject getRecord(String sn)
    {
        JSONObject ja  = new JSONObject();
        ja = JSON.parseObject(prefs.getString(sn, ""));
        return ja;
    }
}
