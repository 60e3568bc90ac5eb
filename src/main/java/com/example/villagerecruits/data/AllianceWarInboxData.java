/*
 * Keeps alliance war notices in saved world data until every listed recipient is marked delivered.
 * get resolves one shared instance, load rebuilds the notice list from the stored compound, and
 * m_7176_ writes it back. Both directions filter out finished or unusable notices, so a completed
 * entry disappears at the next save or load. Callers read and change notices and each Notice's
 * recipients and delivered sets directly through their public fields.
 */
package com.example.villagerecruits.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists alliance war notices until every recipient has had them delivered. */
public final class AllianceWarInboxData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_alliance_war_inbox";

    /**
     * One notice records which faction goes to war, against whom, the cause, and who must receive
     * it. Null constructor arguments become empty strings, so save never writes a null string.
     */
    public static final class Notice {
        public final String factionId;
        public final String againstFactionId;
        public final String cause;
        public final Set<String> recipients = new LinkedHashSet<>();
        public final Set<String> delivered = new LinkedHashSet<>();

        public Notice(String factionId, String againstFactionId, String cause) {
            this.factionId = factionId == null ? "" : factionId;
            this.againstFactionId = againstFactionId == null ? "" : againstFactionId;
            this.cause = cause == null ? "" : cause;
        }

        /**
         * A notice with no recipients never counts as complete. For example, recipients {a, b}
         * with delivered {a} gives false, and with delivered {a, b, c} gives true.
         */
        public boolean complete() {
            return !recipients.isEmpty() && delivered.containsAll(recipients);
        }
    }

    public final List<Notice> notices = new ArrayList<>();

    public static AllianceWarInboxData get(ServerLevel level) {
        // Resolves the storage level through the server, so callers from any dimension reach the
        // same instance. If that lookup yields null, the given level is used instead.
        ServerLevel store = level.m_7654_().m_129783_();
        if (store == null) store = level;
        // Returns the cached instance stored under DATA_NAME, loading it with load or creating an
        // empty one when nothing is saved.
        return store.m_8895_().m_164861_(AllianceWarInboxData::load,
                AllianceWarInboxData::new, DATA_NAME);
    }

    public static AllianceWarInboxData load(CompoundTag root) {
        AllianceWarInboxData data = new AllianceWarInboxData();
        // 10 = compound tags, 8 = string tags
        ListTag list = root.m_128437_("Notices", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Notice notice = new Notice(t.m_128461_("Faction"), t.m_128461_("Against"), t.m_128461_("Cause"));
            readStrings(t.m_128437_("Recipients", 8), notice.recipients);
            readStrings(t.m_128437_("Delivered", 8), notice.delivered);
            // Drops entries that lack either faction, have no recipients, or are already complete,
            // so the loaded list holds only notices still awaiting delivery.
            if (!notice.factionId.isEmpty() && !notice.againstFactionId.isEmpty()
                    && !notice.recipients.isEmpty() && !notice.complete()) {
                data.notices.add(notice);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        for (Notice notice : notices) {
            // Completed notices are not written, so they vanish from disk once everyone has
            // received them. Null slots in the list are skipped as well.
            if (notice == null || notice.complete()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("Faction", notice.factionId);
            t.m_128359_("Against", notice.againstFactionId);
            t.m_128359_("Cause", notice.cause);
            t.m_128365_("Recipients", writeStrings(notice.recipients));
            t.m_128365_("Delivered", writeStrings(notice.delivered));
            list.add(t);
        }
        root.m_128365_("Notices", list);
        return root;
    }

    private static ListTag writeStrings(Set<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            // Null and empty names are omitted here, and readStrings also ignores empty ones, so
            // neither kind survives a save and reload.
            if (value != null && !value.isEmpty()) list.add(StringTag.m_129297_(value));
        }
        return list;
    }

    private static void readStrings(ListTag list, Set<String> out) {
        for (int i = 0; i < list.size(); i++) {
            String value = list.m_128778_(i);
            if (!value.isEmpty()) out.add(value);
        }
    }
}
