package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;

/**
 * /vrversion — the installed version, and the newest one the update file (updateCheckUrl, in
 * Forge's updateJSON format) names for this Minecraft version. The file is fetched on a
 * background thread with a short timeout; nothing is fetched while updateCheckEnabled is off or
 * the address is empty.
 */
public final class VrVersionCommand {

    private static final String MC = "1.20.1";

    private VrVersionCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrversion")
                .executes(ctx -> show(ctx.getSource())));
    }

    private static String installed() {
        return ModList.get().getModContainerById("village_recruits")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("unknown");
    }

    private static int show(CommandSourceStack source) {
        String mine = installed();
        source.m_288197_(() -> Component.m_237113_("§6Village Recruits §f" + mine), false);
        String url = VRConfig.COMMON.UPDATE_CHECK_URL.get();
        if (!VRConfig.COMMON.UPDATE_CHECK_ENABLED.get() || url == null || url.isBlank()) {
            source.m_288197_(() -> Component.m_237113_("§7Update check is off."), false);
            return 1;
        }
        CompletableFuture.supplyAsync(() -> latest(url)).thenAccept(latest ->
                source.m_81377_().execute(() -> source.m_288197_(() -> Component.m_237113_(latest == null
                        ? "§7Update check failed (no answer from " + url + ")."
                        : compare(mine, latest) < 0 ? "§eA newer version is out: §f" + latest
                        : "§aUp to date §7(latest " + latest + ")."), false)));
        return 1;
    }

    /** The "1.20.1-latest" (else "-recommended") promo of the update file, or null. */
    private static String latest(String url) {
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return null;
            JsonObject promos = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonObject("promos");
            if (promos == null) return null;
            if (promos.has(MC + "-latest")) return promos.get(MC + "-latest").getAsString();
            return promos.has(MC + "-recommended") ? promos.get(MC + "-recommended").getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Dotted numeric comparison; a missing or non-numeric part counts as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("[.\\-+]"), y = b.split("[.\\-+]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(num(x, i), num(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
