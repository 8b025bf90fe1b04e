// Stand-in for the RxPermissions library (not on Maven Central): asks the host for permissions through
// Activity.requestPermissions (via a headless fragment that receives the answer) and emits one Permission each.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {
	private static final String TAG = "RxPermissionsStandIn";
	private final Activity activity;

	public RxPermissions(Activity activity) {
		this.activity = activity;
	}

	public Observable<Permission> requestEach(final String... permissions) {
		return Observable.create(new ObservableOnSubscribe<Permission>() {
			@Override
			public void subscribe(ObservableEmitter<Permission> emitter) {
				// Already granted permissions are emitted at once and the rest after the dialog,
				// so order can differ from the request; RxPermissions keeps the requested order.
				List<String> asked = new ArrayList<String>();
				for (String name : permissions) {
					if (activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
						emitter.onNext(new Permission(name, true, false));
					} else {
						asked.add(name);
					}
				}
				if (asked.isEmpty()) {
					emitter.onComplete();
					return;
				}
				RequestFragment fragment = new RequestFragment();
				fragment.emitter = emitter;
				fragment.asked = asked.toArray(new String[0]);
				activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
			}
		});
	}

	public static class RequestFragment extends Fragment {
		ObservableEmitter<Permission> emitter;
		String[] asked;

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (asked != null) {
				requestPermissions(asked, 42);
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
			for (int i = 0; i < names.length; i++) {
				boolean granted = results[i] == PackageManager.PERMISSION_GRANTED;
				emitter.onNext(new Permission(names[i], granted,
						!granted && shouldShowRequestPermissionRationale(names[i])));
			}
			emitter.onComplete();
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
