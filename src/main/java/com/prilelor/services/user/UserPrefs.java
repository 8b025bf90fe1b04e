/*
 * UserPrefs stores User fields in a private SharedPreferences file. attach must run first to open
 * the file; saveUser writes nine fields in one commit, loadUser reads them back, and clearUser
 * empties the file. Each preference key is a UUID derived from the enum constant's name.
 */
package com.prilelor.services.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilelor.base.ServiceBase;

import java.util.UUID;

public class UserPrefs extends ServiceBase {
    /**
     * Stays null until attach runs, so the other methods throw NullPointerException if called
     * before it.
     */
    private SharedPreferences prefs;

    @Override
    public void attach(Object context) {
        super.attach(context);
        prefs = ((Context) context).getSharedPreferences("NebulaPUserPrefs", Context.MODE_PRIVATE);
    }

    public void saveUser(User user) {
        final SharedPreferences.Editor editor = prefs.edit();
        // Each value is cast to String, so a non-String value throws ClassCastException; updated
        // and registerip are not saved.
        editor.putString(PrefKey.USER_ID.hashedKey(), (String) user.getProperty(user.idKey));
        editor.putString(PrefKey.EMAIL.hashedKey(), (String) user.getProperty(user.emailKey));
        editor.putString(PrefKey.PASSWORD.hashedKey(), (String) user.getProperty(user.passwordKey));
        editor.putString(PrefKey.NAME.hashedKey(), (String) user.getProperty(user.nameKey));
        editor.putString(PrefKey.ADDRESS.hashedKey(), (String) user.getProperty(user.addressKey));
        editor.putString(PrefKey.COUNTRY.hashedKey(), (String) user.getProperty(user.countryKey));
        editor.putString(PrefKey.PHONENUMBER.hashedKey(), (String) user.getProperty(user.phoneNumberKey));
        editor.putString(PrefKey.POSTCODE.hashedKey(), (String) user.getProperty(user.postcodeKey));
        editor.putString(PrefKey.CHANNEL.hashedKey(), (String) user.getProperty(user.channelKey));
        // commit writes synchronously, so the values are on disk before saveUser returns.
        editor.commit();
    }

    public User loadUser() {
        final User user = new User();
        // Missing entries come back as "", so the returned user always has all nine fields set and
        // never an empty map.
        user.setId(prefs.getString(PrefKey.USER_ID.hashedKey(), ""));
        user.setEmail(prefs.getString(PrefKey.EMAIL.hashedKey(), ""));
        user.setName(prefs.getString(PrefKey.NAME.hashedKey(), ""));
        user.setPassword(prefs.getString(PrefKey.PASSWORD.hashedKey(), ""));
        user.setAddress(prefs.getString(PrefKey.ADDRESS.hashedKey(), ""));
        user.setCountry(prefs.getString(PrefKey.COUNTRY.hashedKey(), ""));
        user.setPostcode(prefs.getString(PrefKey.POSTCODE.hashedKey(), ""));
        user.setPhoneNumber(prefs.getString(PrefKey.PHONENUMBER.hashedKey(), ""));
        user.setChannel(prefs.getString(PrefKey.CHANNEL.hashedKey(), ""));
        return user;
    }

    public void clearUser() {
        final SharedPreferences.Editor editor = prefs.edit();
        // clear removes every key in this file, not just the nine PrefKey entries.
        editor.clear();
        editor.commit();
    }

    enum PrefKey {
        USER_ID, EMAIL, PASSWORD, NAME, ADDRESS, COUNTRY, PHONENUMBER, POSTCODE, CHANNEL;

        String hashedKey() {
            // nameUUIDFromBytes gives the same UUID for the same name on every run, so renaming a
            // constant leaves values stored under the old key out of reach.
            return UUID.nameUUIDFromBytes(this.name().getBytes()).toString();
        }
    }
}
