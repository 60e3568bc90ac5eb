package com.example.villagerecruits.firearms.musket;

import com.example.villagerecruits.events.MusketCompatFlag;

/**
 * Whether the Musket Mod guns whose flight Rifling retunes (the plain, bayonet and scoped muskets)
 * could be read. Resolved lazily and once; when something is missing the reason is kept for the
 * login status line.
 */
public final class MusketBallistics {
    private MusketBallistics() {}

    private static boolean checked;
    private static String failure;

    private static void check() {
        if (checked) return;
        checked = true;
        if (!MusketCompatFlag.MUSKET_MOD_PRESENT) { failure = "Musket Mod is not loaded"; return; }
        if (MusketGuns.musket() == null) { failure = "no " + MusketGuns.NAMESPACE + ":musket item"; return; }
        if (MusketGuns.bayonet() == null) { failure = "no " + MusketGuns.NAMESPACE + ":musket_with_bayonet item"; return; }
        if (MusketGuns.scoped() == null) { failure = "no " + MusketGuns.NAMESPACE + ":musket_with_scope item"; return; }
        failure = null;
    }

    public static boolean resolved() {
        check();
        return failure == null;
    }

    /** Why the guns could not be read, or an empty string when they were. */
    public static String failureReason() {
        check();
        return failure == null ? "" : failure;
    }
}
