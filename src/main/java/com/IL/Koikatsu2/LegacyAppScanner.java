package com.IL.Koikatsu2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.ArrayList;

/**
 * Finds the other installed versions of this game: the activities of other packages that answer
 * ACTION. A newer version is an install candidate (the user moves to it), an older one a migrate
 * candidate (it hands its user data to this app).
 */
public final class LegacyAppScanner {
    /**
     * Other versions of the game declare an activity with this action. It must stay the same
     * across versions, or they no longer find each other.
     */
    public static final String ACTION = "com.IL.Koikatsu2.action.GAME_VERSION";

    private LegacyAppScanner() {
    }

    public static class Candidate {
        public final ActivityInfo activityInfo;

        Candidate(ActivityInfo activityInfo) {
            this.activityInfo = activityInfo;
        }
    }

    public interface Listener {
        void onCandidates(ArrayList<Candidate> installCandidates, ArrayList<Candidate> migrateCandidates);
    }

    /** Hands the candidates to listener and returns true, or returns false when there are none. */
    public static boolean scan(Context context, Listener listener) {
        PackageManager pm = context.getPackageManager();
        ArrayList<Candidate> install = new ArrayList<>();
        ArrayList<Candidate> migrate = new ArrayList<>();
        try {
            long own = versionOf(pm, context.getPackageName());
            // A package with more than one matching activity gives one candidate for each of them.
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(ACTION), 0)) {
                ActivityInfo activity = info.activityInfo;
                // This app answers ACTION too, so it is skipped.
                if (activity.packageName.equals(context.getPackageName())) continue;
                long version = versionOf(pm, activity.packageName);
                // A package with the same version code goes into neither list.
                if (version > own) {
                    install.add(new Candidate(activity));
                } else if (version < own) {
                    migrate.add(new Candidate(activity));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Any package that cannot be looked up ends the scan with no candidates, even those
            // already found.
            return false;
        }
        // The listener is never called with two empty lists.
        if (install.isEmpty() && migrate.isEmpty()) return false;
        listener.onCandidates(install, migrate);
        return true;
    }

    private static long versionOf(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        // A 64-bit version code, so versionCodeMajor takes part in the comparison.
        return PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(packageName, 0));
    }
}
