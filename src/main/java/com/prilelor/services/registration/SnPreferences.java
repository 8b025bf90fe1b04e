/*
 * Persists the registration record's fields and a due-over flag in a private Android
 * SharedPreferences file, under keys derived from enum constant names. attach must run before any
 * other method, because it opens prefs. loadSn rebuilds a RegisterRecord from the keys saveSn
 * writes. Readers return "" or false for a missing key, and writers commit synchronously.
 */
package com.prilelor.services.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilelor.base.ServiceBase;

import java.util.UUID;

public class SnPreferences extends ServiceBase {

    private SharedPreferences prefs;

    @Override
    public void attach(Object context) {
        super.attach(context);
        // The context argument must be an Android Context, or the cast throws ClassCastException.
        prefs = ((Context)context).getSharedPreferences("NebulaSNPrefs", Context.MODE_PRIVATE);
    }

    public void saveSn(RegisterRecord reg) {
        // Each value is cast to String, so a non-string entry throws ClassCastException; REGCODE
        // and DUEOVER are not written by this method.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SnField.PRODUCT_ID.toKey(), (String) reg.getValue("productid"));
        editor.putString(SnField.SN.toKey(), (String) reg.getValue("sn"));
        editor.putString(SnField.EMAIL.toKey(), (String) reg.getValue("email"));
        editor.putString(SnField.ASIA.toKey(), (String) reg.getValue("diagasia"));
        editor.putString(SnField.EURO.toKey(), (String) reg.getValue("diageuro"));
        editor.putString(SnField.AMER.toKey(), (String) reg.getValue("diagamer"));
        editor.putString(SnField.CHINA.toKey(), (String) reg.getValue("diagchina"));
        editor.putString(SnField.SPEC.toKey(), (String) reg.getValue("diagspec"));
        editor.putString(SnField.LANG.toKey(), (String) reg.getValue("diaglang"));
        editor.putString(SnField.REGDATE.toKey(), (String) reg.getValue("registerdate"));
        editor.putString(SnField.DUEDATE.toKey(), (String) reg.getValue("duedate"));
        editor.putString(SnField.DEALERCODE.toKey(), (String) reg.getValue("dealercode"));
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    public RegisterRecord loadSn() {
        RegisterRecord reg = new RegisterRecord();
        // Missing keys come back as "", which is how callers see that no SN was saved.
        reg.setProductId(prefs.getString(SnField.PRODUCT_ID.toKey(), ""));
        reg.setSn(prefs.getString(SnField.SN.toKey(), ""));
        reg.setEmail(prefs.getString(SnField.EMAIL.toKey(), ""));
        reg.setDiagAsia(prefs.getString(SnField.ASIA.toKey(), ""));
        reg.setDiagEuro(prefs.getString(SnField.EURO.toKey(), ""));
        reg.setDiagAmer(prefs.getString(SnField.AMER.toKey(), ""));
        reg.setDiagChina(prefs.getString(SnField.CHINA.toKey(), ""));
        reg.setDiagSpec(prefs.getString(SnField.SPEC.toKey(), ""));
        reg.setDiagLang(prefs.getString(SnField.LANG.toKey(), ""));
        reg.setRegisterDate(prefs.getString(SnField.REGDATE.toKey(), ""));
        reg.setDueDate(prefs.getString(SnField.DUEDATE.toKey(), ""));
        reg.setDealerCode(prefs.getString(SnField.DEALERCODE.toKey(), ""));
        return reg;
    }

    public void setDueOver(boolean due) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SnField.DUEOVER.toKey(), due);
        editor.commit();
    }

    public boolean isDueOver() {
        return prefs.getBoolean(SnField.DUEOVER.toKey(), false);
    }

    public String getAsiaDiag() {
        return prefs.getString(SnField.ASIA.toKey(), "");
    }

    public String getEuroDiag() {
        return prefs.getString(SnField.EURO.toKey(), "");
    }

    public String getAmerDiag() {
        return prefs.getString(SnField.AMER.toKey(), "");
    }

    public String getChinaDiag() {
        return prefs.getString(SnField.CHINA.toKey(), "");
    }

    public String getSpecDiag() {
        return prefs.getString(SnField.SPEC.toKey(), "");
    }

    /**
     * Removes every key in the file, the due-over flag included.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Only the constant names matter, because toKey hashes each name into its key.
     */
    enum SnField {
        PRODUCT_ID,
        SN,
        EMAIL,
        REGCODE,
        ASIA,
        EURO,
        AMER,
        CHINA,
        SPEC,
        LANG,
        REGDATE,
        DUEDATE,
        DUEOVER,
        DEALERCODE;

        // preference key derived from the field name
        String toKey() {
            String name = this.name();
            // nameUUIDFromBytes gives a deterministic name-based (type 3, MD5) UUID, so each
            // constant maps to the same key on every run; renaming a constant changes its key, and
            // values saved under the old name are no longer found.
            String ret = UUID.nameUUIDFromBytes(name.getBytes()).toString();
            return ret;
        }
    }
}
