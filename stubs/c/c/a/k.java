/*
 * Stand-in for the obfuscated permission library, which no registry serves: a small working
 * replacement with the members MainActivity calls. It asks through androidx.activity's
 * ActivityResultRegistry (RequestMultiplePermissions).
 */
package c.c.a;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class k {
    private static final AtomicInteger requests = new AtomicInteger();
    private final Activity activity;
    private String[] permissions = new String[0];

    private k(Activity activity) {
        this.activity = activity;
    }

    /** Starts a request on behalf of activity. */
    public static k i(Activity activity) {
        return new k(activity);
    }

    /** The permissions to ask for. */
    public k g(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Asks for the permissions, then calls callback.a when all are granted, else callback.b. */
    public void h(e_2 callback) {
        ComponentActivity owner = (ComponentActivity) activity;
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = owner.getActivityResultRegistry().register("c.c.a.k#" + requests.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    List<String> granted = new ArrayList<>();
                    List<String> denied = new ArrayList<>();
                    boolean never = false;
                    for (String permission : permissions) {
                        if (Boolean.TRUE.equals(result.get(permission))) {
                            granted.add(permission);
                        } else {
                            denied.add(permission);
                            never |= !activity.shouldShowRequestPermissionRationale(permission);
                        }
                    }
                    if (denied.isEmpty()) {
                        callback.a(granted, true);
                    } else {
                        callback.b(denied, never);
                    }
                });
        launcher[0].launch(permissions);
    }

    /** Whether every one of permissions is granted. */
    public static boolean d(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
