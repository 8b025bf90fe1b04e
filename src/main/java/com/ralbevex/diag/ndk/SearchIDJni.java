/*
 * Declares the native calls that set a work directory, open and close a database file, and return
 * text entries as bytes looked up by numeric ID.
 */
package com.ralbevex.diag.ndk;

// Native access to the vehicle's .dbd text database
public class SearchIDJni {
	public String dbdName = null;

	public native void setDiagWorkDir(String workDir, String version);

	public native int dbdOpen(String name);

	public native void dbdClose();

	public native byte[] dbdOpenNew(String name);

	public native byte[] datOpenNew(String entryName);

	public native byte[] getTextFromLibByID(int id, String entryName);

	public native byte[] getTextFromLibByGAGReturnByte(int id, String table);
}
