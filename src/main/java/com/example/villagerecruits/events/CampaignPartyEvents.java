/*
 * Keeps party rosters in step with recruit deaths and makes scouts strike back when hit. When a
 * recruit dies on a ServerLevel, its UUID is struck from each roster its persistent flags point
 * to. Those rosters are its scout mission in IntelData.MISSIONS, its field army together with that
 * army's reinforcements, and its troop column. Each store is marked dirty only when a strike
 * returns true. When a scout is hurt, it targets a living attacker and gains the scout attack
 * goals, unless the attacker is itself, a recruit on the same mission or a member of its own
 * non-empty faction.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.data.TroopColumnData;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.ScoutMission;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class CampaignPartyEvents {
    private CampaignPartyEvents() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit) || !(recruit.m_9236_() instanceof ServerLevel level)) return;
        UUID body = recruit.m_20148_();
        CompoundTag pd = recruit.getPersistentData();

        if (pd.m_128471_("VR_Scout")) {
            // Missions are loaded before the loop. The loop stops at the first mission whose id
            // matches and whose strike returns true.
            IntelData.ensureLoaded(level);
            String missionId = pd.m_128461_("VR_ScoutMission");
            for (ScoutMission mission : IntelData.MISSIONS) {
                if (!mission.id.toString().equals(missionId) || !mission.party.strike(body)) continue;
                IntelData.markDirty(level);
                break;
            }
        }

        if (pd.m_128471_("VR_FieldArmy")) {
            UUID armyId = uuid(pd.m_128461_("VR_FieldArmyId"));
            if (armyId != null) {
                FieldArmyData data = FieldArmyData.get(level);
                FieldArmyData.Army army = FieldArmyManager.byId(data, armyId);
                if (army != null) {
                    boolean changed = army.party.strike(body);
                    for (FieldArmyData.Reinforcement reinforcement : army.reinforcements) {
                        // The |= operator does not short-circuit, so every reinforcement's strike
                        // runs, not just those up to the first match.
                        changed |= reinforcement.party.strike(body);
                    }
                    if (changed) data.m_77762_();
                }
            }
        }

        if (pd.m_128471_("VR_Column")) {
            UUID columnId = uuid(pd.m_128461_("VR_ColumnId"));
            // A missing or malformed column id ends the handler. Returning here skips nothing else
            // because the column block comes last.
            if (columnId == null) return;
            TroopColumnData data = TroopColumnData.get(level);
            for (TroopColumnData.Column column : data.columns) {
                if (!column.id.equals(columnId) || !column.party.strike(body)) continue;
                data.m_77762_();
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity scout) || !scout.getPersistentData().m_128471_("VR_Scout")) return;
        Entity source = event.getSource().m_7639_();
        // A null source fails the instanceof test, so damage without a living attacker is ignored.
        if (!(source instanceof LivingEntity attacker) || source == scout) return;
        String myMission = scout.getPersistentData().m_128461_("VR_ScoutMission");
        if (source instanceof AbstractRecruitEntity other
                && myMission.equals(other.getPersistentData().m_128461_("VR_ScoutMission"))) return;
        String mine = scout.getPersistentData().m_128461_("VillageFactionID");
        String theirs = source.getPersistentData().m_128461_("VillageFactionID");
        // When the scout's own faction is empty this check is skipped, so any other living
        // attacker is fought back.
        if (!mine.isEmpty() && mine.equals(theirs)) return;
        scout.setAggroState(0);
        scout.m_6710_(attacker);
        AttackGoalEvents.ensureScoutGoals(scout);
    }

    private static UUID uuid(String text) {
        // Null, empty or badly formed text gives null instead of throwing, so callers need only a
        // null check.
        try { return text == null || text.isEmpty() ? null : UUID.fromString(text); }
        catch (IllegalArgumentException ignored) { return null; }
    }
}
