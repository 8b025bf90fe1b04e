package com.ralbevex.diag.ndk;

// Native engine state (0 = running, 1 = stop requested) and vehicle code
public class StdJni {
	public native void InitStdJniEnv();

	public native void setStateCode(int code);

	public native void setVehicleCode(int code);
}
