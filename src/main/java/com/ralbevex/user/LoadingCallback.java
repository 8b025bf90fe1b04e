/*
 * Shows a "Loading..." progress dialog as soon as the callback is constructed and closes it when
 * any of the three results arrives. For onError, and for onStatus with a nonzero code, the code is
 * turned into a localized text through ServerError.getMessage and shown as a centered toast on the
 * main thread.
 */
package com.ralbevex.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.prilelor.callback.base.BaseCallback;
import com.prilelor.error.ServerError;

public class LoadingCallback<T> extends BaseCallback<T>{
	
	private Context context;
	private ProgressDialog  loadingDialog;
	public LoadingCallback(Context context){
		this.context = context;
		// Showing the dialog in the constructor means creating the callback is what starts the
		// loading indicator.
		loadingDialog = ProgressDialog.show(context, "","Loading...", true);
	}
	
	@Override
	public void onError(ServerError error){
		loadingDialog.cancel();
		// getCode() is parsed with Integer.valueOf, so a non-numeric code throws
		// NumberFormatException before any toast appears.
		int errorInt = Integer.valueOf(error.getCode());
		final String msg = ServerError.getMessage(context, errorInt);
		// Callbacks may run on a request's thread, so the toast is shown on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		}});
	}

	@Override
	public void onSuccess(T data){
		loadingDialog.cancel();
	}
	
	@Override
	public void onStatus(T data,int errorCode){
		loadingDialog.cancel();
		// A code of 0 only closes the dialog, the same as onSuccess.
		if(errorCode!=0){
			final String msg = ServerError.getMessage(context, errorCode);
			new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			}});
		}
	}
	
}
