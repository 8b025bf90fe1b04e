package com.ralbevex.diag.ndk;

// Native diagnosis engine entry (libDIAG.so)
public class DiagnoseMainJni {
	// Runs the whole session on the calling thread; a value > 0 means OK
	public native int DiagnoseMain(String cacheDir);

	public native String GetDiagDebugInfo();
}
