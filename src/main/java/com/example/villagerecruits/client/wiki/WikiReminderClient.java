package com.example.villagerecruits.client.wiki;

import com.example.villagerecruits.network.C2SWikiOpened;
import com.example.villagerecruits.network.VRNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tells the server, once per session, that the player opened the wiki: the login
 * reminder stops for good from then on.
 */
@OnlyIn(Dist.CLIENT)
public final class WikiReminderClient {
    private static boolean reported = false;

    private WikiReminderClient() {}

    public static void noteOpened() {
        if (reported) return;
        reported = true;
        VRNetwork.CHANNEL.sendToServer(new C2SWikiOpened());
    }

    public static void reset() {
        reported = false;
    }
}
