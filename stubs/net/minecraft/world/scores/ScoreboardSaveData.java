// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.ScoreboardSaveData: the server scoreboard's teams (name,
// display name, colour, players) as the overworld's saved data "scoreboard" (world/data/scoreboard.dat).
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.saveddata.SavedData;

public class ScoreboardSaveData extends SavedData {
    private final Scoreboard scoreboard;

    public ScoreboardSaveData(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** load: the saved teams and their players come back into the scoreboard. */
    public ScoreboardSaveData load(CompoundTag tag) {
        ListTag teams = tag.m_128437_("Teams", 10);
        for (int i = 0; i < teams.size(); i++) {
            CompoundTag t = teams.m_128728_(i);
            String name = t.m_128461_("Name");
            PlayerTeam team = scoreboard.m_83489_(name) != null ? scoreboard.m_83489_(name) : scoreboard.m_83492_(name);
            team.m_83353_(Component.m_237113_(t.m_128461_("DisplayName")));
            ChatFormatting color = ChatFormatting.m_126657_(t.m_128461_("TeamColor"));
            if (color != null) team.m_83351_(color);
            ListTag players = t.m_128437_("Players", 8);
            for (int j = 0; j < players.size(); j++) scoreboard.m_6546_(players.m_128778_(j), team);
        }
        m_77760_(false);
        return this;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag teams = new ListTag();
        // Each team is saved here with only its name, display name, colour and players, unlike
        // Minecraft, which also saves the collision rule and other team options.
        for (PlayerTeam team : scoreboard.getPlayerTeams()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Name", team.m_5758_());
            // Only the plain text is kept, so styling is lost on reload, unlike Minecraft, which
            // saves the display name as component JSON.
            t.m_128359_("DisplayName", team.m_83364_().getString());
            t.m_128359_("TeamColor", team.m_7414_().name().toLowerCase(java.util.Locale.ROOT));
            ListTag players = new ListTag();
            for (String p : team.m_6809_()) players.add(StringTag.m_129297_(p));
            t.m_128365_("Players", players);
            teams.add(t);
        }
        tag.m_128365_("Teams", teams);
        return tag;
    }
}
