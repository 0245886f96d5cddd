// Stand-in for the ShortcutBadger bundled in OneSignal 3.x (plain stand-in for a push service; see OneSignal.java):
// no launcher here shows badges, so the count is kept where a run or a test reads it (getCount).
package com.onesignal.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {
    private static volatile int count;
    private ShortcutBadger() {}

    public static boolean applyCount(Context context, int badgeCount) { count = Math.max(0, badgeCount); return true; }

    public static int getCount() { return count; }
}
