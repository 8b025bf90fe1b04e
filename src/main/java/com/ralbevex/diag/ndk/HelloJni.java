/*
 * Minimal activity that loads two native libraries, sets state code 1 through StdJni, and shows
 * the text from DiagnoseMainJni.GetDiagDebugInfo in a TextView that fills the screen.
 */
package com.ralbevex.diag.ndk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HelloJni extends Activity {
	private String label = new String("lll");
	String diagText=new String("");
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found, which
        // ends onCreate before any view is set.
        System.loadLibrary("STD");
        StdJni stdjni=new StdJni();
        stdjni.setStateCode(1);
        System.loadLibrary("DIAG");
        
        TextView tv = new TextView(this);
        DiagnoseMainJni djni=new DiagnoseMainJni();
        diagText=djni.GetDiagDebugInfo();
        tv.setText( diagText);
        setContentView(tv);
    }
}
