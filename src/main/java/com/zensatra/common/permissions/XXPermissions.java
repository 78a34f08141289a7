/*
 * Checks a set of runtime permissions and, if any is missing, adds a headless PermissionFragment
 * that asks the system and reports through OnPermission. request reads mPermissions, so with and
 * permission must come first. The fragment is handed its permissions and callback as fields before
 * it is added, asks in onCreate with request code 1, and removes itself after delivering the
 * result.
 */
package com.zensatra.common.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 动态权限申请：已全部授予时直接回调，否则由无界面Fragment向系统申请
 */
public class XXPermissions {
    /**
     * Used as the fragment tag, which lets other code find the pending request fragment.
     */
    public static final String TAG = "XXPermissions";
    private final Activity mActivity;
    private String[] mPermissions;

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public void request(OnPermission callback) {
        // When everything is already granted, the callback runs synchronously inside request.
        // Otherwise it runs later, from the fragment.
        if (!isGranted(mActivity, mPermissions)) {
            PermissionFragment fragment = new PermissionFragment();
            fragment.mPermissions = mPermissions;
            fragment.mCallback = callback;
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state.
            mActivity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            return;
        }
        callback.hasPermission(Arrays.asList(mPermissions), true);
    }

    //是否已全部授予
    public static boolean isGranted(Context context, String... permissions) {
        // An empty permission list counts as all granted.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //跳转到应用的系统设置页，返回时requestCode为1024
    public static void startPermissionActivity(Activity activity, List<String> denied) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, 1024);
    }

    public static class PermissionFragment extends Fragment {
        private String[] mPermissions;
        private OnPermission mCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Relies on request having set mPermissions and mCallback before the fragment was
            // added.
            requestPermissions(mPermissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> denied = new ArrayList<>();
            boolean quick = false;
            // quick becomes true if any denied permission has no rationale to show. For example,
            // if [A, B] has only B denied and B's rationale check is false, the result is
            // denied=[B] and quick=true.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                    quick |= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                // Reports the array the system returned, not the builder's own array.
                mCallback.hasPermission(Arrays.asList(permissions), true);
            } else {
                mCallback.noPermission(denied, quick);
            }
            // Removing itself clears the tag, so a later request adds a fresh fragment.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
