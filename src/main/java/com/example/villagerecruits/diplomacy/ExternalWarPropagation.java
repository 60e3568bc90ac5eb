package com.example.villagerecruits.diplomacy;

import com.talhanation.recruits.DiplomacyEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Handles {@link DiplomacyEvent.RelationChanged} for relation changes not written internally by
 * VillageRecruits, so that {@link AllianceBloc} also runs for those writes. Internal writes are
 * skipped via {@link VRDiplomacy#isInternalWrite()}.
 */
public final class ExternalWarPropagation {

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public void onRelationChanged(DiplomacyEvent.RelationChanged event) {
        if (VRDiplomacy.isInternalWrite()) {
            return;
        }
        ServerLevel level = event.getLevel();
        if (level == null) {
            return;
        }
        String a = event.getFactionA();
        String b = event.getFactionB();
        if (a == null || b == null || a.equals(b)) {
            return;
        }
        RecruitsDiplomacyManager.DiplomacyStatus before = event.getOldStatus();
        RecruitsDiplomacyManager.DiplomacyStatus after = event.getNewStatus();
        if (before == after) {
            return;
        }
        // Only changes into or out of war are relevant.
        if (after != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY && before != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        // Deferred so the relation is re-read after the write has settled.
        server.execute(() -> {
            RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
            if (diplo == null) {
                return;
            }
            RecruitsDiplomacyManager.DiplomacyStatus now = diplo.getRelation(a, b);
            if (now == before) {
                return;
            }
            AllianceBloc.afterRelationChanged(diplo, a, b, before, now, level);
        });
    }
}
