package com.example.villagerecruits.command;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.LeaderBannerSync;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.RecruitConversionState;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Appoints the strongest village soldier of a party as field captain, swapping him into a
 * {@link CommanderEntity} when he is not one already, and marks him with the field-commander tag.
 */
public final class FieldCaptain {

    private FieldCaptain() {}

    public static AbstractRecruitEntity appoint(ServerLevel level,
                                                String factionId,
                                                List<AbstractRecruitEntity> party) {
        if (level == null || factionId == null || party == null || party.isEmpty()) return null;
        if (!VRConfig.COMMON.COMMAND_ENABLED.get()) return null;
        if (!VRConfig.COMMON.COMMAND_FIELD_COMMANDER_BODY.get()) return null;

        // The strongest live village soldier.
        AbstractRecruitEntity best = null;
        double bestScore = -1.0;
        for (AbstractRecruitEntity r : party) {
            if (r == null || !r.m_6084_() || r.m_213877_()) continue;
            if (!Morale.isVillageSoldier(r)) continue;
            double s = CombatStrength.of(r, false);
            if (s > bestScore) {
                bestScore = s;
                best = r;
            }
        }
        if (best == null) return null;

        AbstractRecruitEntity captain = best instanceof CommanderEntity ? best : swap(level, factionId, best);
        if (captain == null && best.m_213877_()) return null;
        if (captain == null) captain = best; // swap failed: mark him as he is
        mark(captain);
        return captain;
    }

    /** Stamp a recruit as field commander and update his banner. */
    public static void mark(AbstractRecruitEntity captain) {
        if (captain == null) return;
        captain.getPersistentData().m_128379_(FieldCommand.TAG_FIELD_COMMANDER, true);
        LeaderBannerSync.onLeaderStateChanged(captain, true);
    }

    /** Release the role. Harmless if he never held it. */
    public static void unmark(AbstractRecruitEntity captain) {
        if (captain == null) return;
        captain.getPersistentData().m_128473_(FieldCommand.TAG_FIELD_COMMANDER);
        LeaderBannerSync.onLeaderStateChanged(captain, false);
        // If he is owned only by the faction's fake owner, take that ownership back.
        try {
            if (VillageFactionManager.FAKE_OWNER.equals(captain.getOwnerUUID())) {
                captain.setOwnerUUID(Optional.empty());
                captain.setIsOwned(false);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Replaces {@code old} with a fresh CommanderEntity carrying his equipment, inventory and
     * combat state. Returns the new captain, or null if it could not be spawned.
     */
    private static AbstractRecruitEntity swap(ServerLevel level, String factionId, AbstractRecruitEntity old) {
        CommanderEntity c = null;
        boolean discarded = false;
        boolean placed = false;
        try {
            c = (CommanderEntity) ModEntityTypes.PATROL_LEADER.get().m_20615_(level);
            if (c == null) return null;
            UUID keep = old.m_20148_();

            c.m_7678_(old.m_20185_(), old.m_20186_(), old.m_20189_(), old.m_146908_(), old.m_146909_());
            ForgeEventFactory.onFinalizeSpawn(c, level, level.m_6436_(old.m_20183_()),
                    MobSpawnType.CONVERSION, null, null);

            if (old.m_7770_() != null) c.m_6593_(old.m_7770_());
            else c.m_6593_(Component.m_237113_("Field Commander"));

            // Everything he was carrying goes across.
            for (EquipmentSlot s : EquipmentSlot.values()) {
                c.m_8061_(s, old.m_6844_(s).m_41777_());
            }
            try {
                for (int i = 0; i < old.getInventory().m_6643_() && i < c.getInventory().m_6643_(); i++) {
                    c.getInventory().m_6836_(i, old.getInventory().m_8020_(i).m_41777_());
                }
            } catch (Throwable ignored) { }

            RecruitConversionState.copyCombatState(old, c);
            c.getPersistentData().m_128391_(old.getPersistentData().m_6426_());
            // Drop the leader tags copied from the old body and tie him to the faction.
            c.getPersistentData().m_128473_("VR_VillageLeader");
            c.getPersistentData().m_128473_("VR_Commander");
            c.getPersistentData().m_128473_("VR_CmdIndex");
            c.getPersistentData().m_128359_("VillageFactionID", factionId);

            // Owned by the faction's fake owner.
            c.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            c.setIsOwned(true);

            c.m_21530_();
            c.setPatrolState(AbstractLeaderEntity.State.STOPPED);

            old.m_146870_();
            discarded = true;

            // Keep his UUID so references to him still resolve; fall back to a fresh one.
            boolean added = false;
            try {
                c.m_20084_(keep);
                added = level.m_7967_(c);
            } catch (Throwable ignored) {
                added = false;
            }
            if (!added) {
                c.m_20084_(UUID.randomUUID());
                if (!level.m_7967_(c)) {
                    discarded = false;
                    restore(level, old);
                    return null;
                }
            }
            placed = true;

            PlayerTeam team = level.m_6188_().m_83489_(factionId);
            if (team != null) level.m_6188_().m_6546_(c.m_6302_(), team);
            VillageFaction faction = VillageFactionManager.getFaction(factionId);
            if (faction != null) {
                VillageFactionManager.ensureTeamed(level, factionId, c);
            }
            return c;
        } catch (Throwable t) {
            if (placed) return c;
            if (discarded) restore(level, old);
            return null;
        }
    }

    /** Puts a discarded soldier back into the level, as a body loaded from his saved data. */
    private static void restore(ServerLevel level, AbstractRecruitEntity old) {
        try {
            Entity back = old.m_6095_().m_20615_(level);
            back.m_20258_(old.m_20240_(new CompoundTag()));
            level.m_7967_(back);
        } catch (Throwable ignored) { }
    }
}
