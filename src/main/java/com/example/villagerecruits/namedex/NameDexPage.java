/*
 * Builds one player's Champions wiki entry with two tabs, elites and leaders, from NameDex's
 * masked roster and found count. Each tab opens with a "have / total found" heading, the intro and
 * how-to text, and then the roster packed into text blocks of three names, with found names in
 * white and unmet ones as grey ???. When a tab's roster is nonempty and fully found, an unlock
 * section is added whose link label follows the player's current enabled flag in ThaiFlushData for
 * leaders or ReveData for elites.
 */
package com.example.villagerecruits.namedex;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.reve.ReveData;
import com.example.villagerecruits.thaiflush.ThaiFlushData;
import com.example.villagerecruits.wiki.WikiBlock;
import com.example.villagerecruits.wiki.WikiEntry;
import com.example.villagerecruits.wiki.WikiTab;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the player's Wiki "Champions" page: the elites and village leaders they have
 * actually met, with everything unmet shown as a masked {@code ???}.
 *
 * <p>This is assembled from {@link NameDex}'s per-player discovery set plus the full name
 * rosters, so the page never reveals a name the player has not found.</p>
 */
public final class NameDexPage {
    private NameDexPage() {}

    /** Page id. */
    public static final String ID = "village_recruits:champions";

    /**
     * Names per text block; the last block may hold fewer.
     */
    private static final int PER_LINE = 3;

    /**
     * The tab contents depend on the given player's discoveries and saved state, so the entry
     * differs from player to player.
     */
    public static WikiEntry forPlayer(ServerPlayer player) {
        return new WikiEntry(ID, "basics", "Champions", "",
            "The elites and village leaders you have met. Kill one - or hire an elite - and its name is recorded here. The ones you have not met yet read ???.",
            60,
            List.of(
                tab(player, true, "Elites",
                    "An §felite§7 is a champion: dark red name, netherite kit, and it gets back up once when it should have died.",
                    "Its name is recorded when you §fkill§7 it or §fhire§7 it. A kill by one of your own recruits counts as yours."),
                tab(player, false, "Leaders",
                    "A §fleader§7 commands a village. It carries a name of its own and the village elects another one when it falls.",
                    "Recorded by §fkilling§7 it only - nobody hires a leader.")));
    }

    private static WikiTab tab(ServerPlayer player, boolean elite, String title, String intro, String how) {
        List<String> names = NameDex.masked(player.m_20148_(), elite);
        // countOf counts only names still on the roster, and masked returns one entry per roster
        // name, so have never exceeds total; a roster of 7 with 2 met reads "2 / 7 found".
        int have = NameDex.countOf(player.m_20148_(), elite);
        int total = names.size();

        List<WikiBlock> blocks = new ArrayList<>();
        blocks.add(WikiBlock.heading("§6" + have + " / " + total + " found"));
        blocks.add(WikiBlock.text(intro));
        blocks.add(WikiBlock.text("§8" + how));
        blocks.add(WikiBlock.spacer());

        // Pack PER_LINE names per line.
        StringBuilder line = new StringBuilder();
        // With 7 names, a block is emitted after the 3rd and the 6th, and the 7th is flushed alone
        // after the loop.
        int onLine = 0;
        for (String n : names) {
            // The separator goes before every name except the first on a line; §r resets the grey
            // so the next name's own colour code takes effect.
            if (onLine > 0) line.append("§8, §r");
            if ("???".equals(n)) {
                line.append("§8???");
            } else {
                line.append("§f").append(n);
            }
            onLine++;
            if (onLine >= PER_LINE) {
                blocks.add(WikiBlock.text(line.toString()));
                line.setLength(0);
                onLine = 0;
            }
        }
        // Flushes the partial last line; an empty roster adds no name blocks at all.
        if (onLine > 0) blocks.add(WikiBlock.text(line.toString()));

        // A complete leader roster unlocks Thai_Flush; a complete elite roster unlocks Reve.
        if (!elite && have == total && total > 0) {
            ThaiFlushData.PlayerState state = ThaiFlushData.get(player.m_284548_())
                .state(player.m_20148_());
            blocks.add(WikiBlock.spacer());
            blocks.add(WikiBlock.heading("§6Thai_Flush unlocked"));
            blocks.add(WikiBlock.text("Thai_Flush is your persistent companion and army quartermaster. Right-click him to open his storage and group controls."));
            // The label names the action that flips the current setting, so it reads "Disable"
            // while Thai_Flush is enabled.
            blocks.add(WikiBlock.link(state.enabled ? "Disable Thai_Flush" : "Enable Thai_Flush",
                "village_recruits:action/thai_toggle"));
        }

        // total > 0 keeps an empty roster from counting as complete, since have and total would
        // both be 0.
        if (elite && have == total && total > 0) {
            ReveData.PlayerState state = ReveData.get(player.m_284548_()).state(player.m_20148_());
            blocks.add(WikiBlock.spacer());
            blocks.add(WikiBlock.heading("§dReve unlocked"));
            blocks.add(WikiBlock.text("Reve is your persistent champion and the keeper of an expensive, overpowered recruit roster. Right-click Reve to buy and manage HEROBRINE."));
            // Cost and stats are read from config each time the page is built, so a changed value
            // shows on the next build.
            blocks.add(WikiBlock.text("HEROBRINE costs §f" + VRConfig.COMMON.HEROBRINE_COST_BLOCKS.get()
                + " emerald blocks§7 and only one may live at a time. He can protect you or serve one of your armies, earns souls by damaging enemy recruits that later die, and loses his level, souls and personal army when killed."));
            // The crit chance is a fraction turned into a whole percent, so 0.15 shows as 15%; max
            // health is truncated to an integer for display.
            blocks.add(WikiBlock.text("At level 5 he spends souls on permanent personal soldiers; level 10 unlocks combat teleportation; level 15 unlocks major lightning; level 20 improves every ability and upgrades his summons. He has §f"
                + VRConfig.COMMON.HEROBRINE_MAX_HEALTH.get().intValue()
                + " health§7 at level 1, gains 2 per level, and every melee hit has a §f"
                + Math.round(VRConfig.COMMON.HEROBRINE_MELEE_CRIT_CHANCE.get() * 100.0)
                + "%§7 chance to deal §f" + VRConfig.COMMON.HEROBRINE_MELEE_CRIT_MULT.get() + "x damage§7. His private supply inventory and selected loadout survive his death."));
            blocks.add(WikiBlock.link(state.enabled ? "Disable Reve" : "Enable Reve",
                "village_recruits:action/reve_toggle"));
        }

        return new WikiTab(title, blocks);
    }
}
