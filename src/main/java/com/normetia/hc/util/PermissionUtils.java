package com.normetia.hc.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * One callback and one pending request code are kept in static fields. A newer request replaces an
 * older one, and only the latest result is delivered.
 */
public class PermissionUtils {
    private static PermissionCallback callback;
    private static int pendingRequestCode = -1;

    // The callback for the result from requesting permissions.
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are dropped, including late results for a request
        // that a newer one replaced.
        if (requestCode != pendingRequestCode) {
            return;
        }
        if (allGranted(grantResults)) {
            if (callback != null) {
                callback.onPermissionGranted();
            }
        } else {
            if (callback != null) {
                callback.onPermissionDenied();
            }
        }
    }

    /**
     * Only Activity callers are exposed here. The Fragment branches below are reached only through
     * requestPermissionsFor.
     */
    public static void requestPermissions(Activity context, int requestCode,
                                         String[] permissions, PermissionCallback callback) {
        requestPermissionsFor(context, requestCode, permissions, callback);
    }

    // Requests permissions necessary. If the app already has necessary permissions,
    // it will call directly {@link PermissionCallback#onPermissionGranted()}.
    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissionsFor(
            Object caller, int requestCode, String[] permissions, PermissionCallback callback) {
        checkCaller(caller);
        // Stored before the check so the callback fires either immediately or later from
        // onRequestPermissionsResult. It is overwritten on every call.
        PermissionUtils.callback = callback;
        // Below Marshmallow everything counts as granted, so the callback runs synchronously and
        // no system request is made.
        if (hasAllPermissions(getContextOf(caller), permissions)) {
            if (PermissionUtils.callback != null) {
                PermissionUtils.callback.onPermissionGranted();
            }
        } else {
            List<String> deniedList = findDeniedPermissions(getContextOf(caller), permissions);
            // pendingRequestCode changes only when a system request is actually sent.
            if (deniedList.size() > 0) {
                pendingRequestCode = requestCode;
                if (caller instanceof Activity) {
                    ((Activity)caller).requestPermissions(deniedList.toArray(new String[deniedList.size()]), requestCode);
                } else if (caller instanceof Fragment) {
                    ((Fragment) caller).requestPermissions(deniedList.toArray(new String[deniedList.size()]), requestCode);
                } else if (caller instanceof android.support.v4.app.Fragment) {
                    ((android.support.v4.app.Fragment) caller).requestPermissions(deniedList.toArray(new String[deniedList.size()]), requestCode);
                }
            }
        }
    }

    // Checks that the caller is an Activity or a Fragment
    // and throws an exception if it isn't.
    // @param caller the caller. It must be an instance of [android.support.v4.app.Fragment], [android.app.Fragment]
    //               or [android.app.Activity]
    private static void checkCaller(Object caller) {
        if (caller == null) {
            throw new NullPointerException("Activity or Fragment should not be null");
        }

        boolean isActivity = caller instanceof Activity;
        boolean isSupportFragment = caller instanceof android.support.v4.app.Fragment;
        boolean isAppFragment = caller instanceof Fragment;

        if (!isActivity && !isSupportFragment && !isAppFragment) {
            throw new IllegalArgumentException("Caller must be an Activity or a Fragment");
        }
    }

    // Gets the Context that this caller is using. It will be used to check runtime permission.
    private static Context getContextOf(Object caller) {
        if (caller instanceof Fragment) {
            return ((Fragment)caller).getActivity();
        }

        if (caller instanceof android.support.v4.app.Fragment) {
            return ((android.support.v4.app.Fragment)caller).getActivity();
        }

        return (Activity)caller;
    }

    // Tests whether the app has been granted required permissions or not.
    private static boolean hasAllPermissions(Context context, String... permissions) {
        if (!isMarshmallowOrLater()) {
            return true;
        }

        for (String permission : permissions) {
            // Any result other than PERMISSION_DENIED counts as held.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    // Gets a list of permissions that have been denied by user.
    // @param context the context that this request belongs to
    // @param permissions A list of permissions
    // @return the list of permission or an empty list if no permissions are denied
    private static List<String> findDeniedPermissions(Context context, String... permissions) {
        List<String> list = new ArrayList<>();

        for (String permission : permissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_DENIED) {
                list.add(permission);
            }
        }
        return list;
    }

    // @return whether the device is running Marshmallow or a later version
    private static boolean isMarshmallowOrLater() {
        // Runtime permission checks apply from API 23 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean allGranted(int[] grantResults) {
        // An empty result array counts as denied, so an interrupted request reaches
        // onPermissionDenied.
        if (grantResults.length <= 0)
            return false;

        for (int result : grantResults) {
            // A single entry that is not granted makes the whole request denied.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public interface PermissionCallback {
        // Callback when all requested permissions are granted
        void onPermissionGranted();

        // Callback when at least one permission is denied.
        void onPermissionDenied();
    }
}
