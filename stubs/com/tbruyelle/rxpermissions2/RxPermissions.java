// Stand-in for the RxPermissions library's RxPermissions: asks the activity for permissions through a headless
// support Fragment and emits one Permission per requested name, in order, then completes.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.Arrays;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(emitter -> {
            boolean allGranted = true;
            for (String name : permissions) {
                allGranted &= ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
            }
            // When any permission is still missing, every requested name is asked for again,
            // including those already granted, whereas RxPermissions answers the granted ones at
            // once and asks only for the rest.
            if (allGranted) {
                for (String name : permissions) emitter.onNext(new Permission(name, true, false));
                emitter.onComplete();
                return;
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PermissionsFragment();
                fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
            }
            fragment.request(permissions, emitter);
        });
    }

    public static class PermissionsFragment extends Fragment {
        private final SparseArray<String[]> names = new SparseArray<>();
        private final SparseArray<ObservableEmitter<Permission>> emitters = new SparseArray<>();
        private int lastRequestCode;

        void request(String[] permissions, ObservableEmitter<Permission> emitter) {
            int requestCode = lastRequestCode = (lastRequestCode + 1) & 0xff;
            names.put(requestCode, permissions);
            emitters.put(requestCode, emitter);
            requestPermissions(permissions, requestCode);
        }

        /** A permission missing from the answer (an interrupted request) counts as denied. */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            String[] requested = names.get(requestCode);
            ObservableEmitter<Permission> emitter = emitters.get(requestCode);
            if (emitter == null) return;
            names.remove(requestCode);
            emitters.remove(requestCode);
            for (String name : requested) {
                int i = Arrays.asList(permissions).indexOf(name);
                boolean granted = i >= 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                emitter.onNext(new Permission(name, granted, !granted && shouldShowRequestPermissionRationale(name)));
            }
            emitter.onComplete();
        }
    }
}
