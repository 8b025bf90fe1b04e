/*
 * Turns a server-side name into a localized display label by matching its ending against known
 * names, falling back to an upper-cased copy when none match.
 */
package com.ralbevex.diag.vehicles;

import android.content.Context;

import java.util.Locale;

import com.jalbenor.buddy2.R;

public class VehicleNames {
    public static String getVehicleName(Context context, String serverName)
    {
        // Lowercasing with Locale.ROOT makes the suffix checks case-insensitive, e.g. "MyDPF"
        // becomes "mydpf" and matches "dpf"; a null serverName throws NullPointerException here.
        final String name = serverName.toLowerCase(Locale.ROOT);

        if (name.endsWith("bms"))
            return context.getString(R.string.vehicle_name_bms);
        if (name.endsWith("dpf"))
            return context.getString(R.string.vehicle_name_dpf);
        if (name.endsWith("epb"))
            return context.getString(R.string.vehicle_name_epb);
        if (name.endsWith("fic"))
            return context.getString(R.string.vehicle_name_fic);
        if (name.endsWith("keyprogrammer"))
            return context.getString(R.string.vehicle_name_kp);
        // Only the ending is compared, so any name ending in "oa", such as "koa", gets this label.
        if (name.endsWith("oa"))
            return context.getString(R.string.vehicle_name_oa);
        if (name.endsWith("oilreset"))
            return context.getString(R.string.vehicle_name_oilreset);
        if (name.endsWith("sas"))
            return context.getString(R.string.vehicle_name_sas);
        if (name.endsWith("tpr"))
            return context.getString(R.string.vehicle_name_tpr);
        if (name.endsWith("tsa"))
            return context.getString(R.string.vehicle_name_tsa);
        if (name.endsWith("fineobd"))
            return context.getString(R.string.vehicle_name_fineobd);

        // Upper-cases the already-lowercased copy with the default locale, so "Engine" returns
        // "ENGINE" and the original casing is lost.
        return name.toUpperCase();
    }
}
