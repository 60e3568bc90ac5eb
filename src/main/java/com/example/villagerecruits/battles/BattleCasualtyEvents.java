package com.example.villagerecruits.battles;

import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records what happens to battle combatants (recruits tagged {@code VR_Battle}):
 *
 * <ul>
 *   <li>{@code EntityLeaveLevelEvent} — a combatant removed for any reason other than being
 *       unloaded is noted as fallen via {@link BattleData#noteFallen};</li>
 *   <li>{@code LivingDeathEvent} — a combatant killed by a faction belonging to neither side
 *       makes that faction an intervener in the battle.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(
   modid = "village_recruits"
)
public final class BattleCasualtyEvents {
   private BattleCasualtyEvents() {
   }

   /** A battle combatant left the level; unless it was merely unloaded, it counts as fallen. */
   @SubscribeEvent
   public static void onCombatantRemoved(EntityLeaveLevelEvent event) {
      if (event.getLevel().m_5776_()) {
         return;
      }
      if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) {
         return;
      }

      if (!recruit.getPersistentData().m_128471_("VR_Battle")) {
         return;
      }

      Entity.RemovalReason reason = recruit.m_146911_();
      if (reason != null && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
         BattleData.noteFallen(recruit.m_20148_());
      }
   }

   /**
    * A battle combatant was killed. If the killer's faction belongs to neither side, by itself or
    * by alliance, it is recorded as an intervener.
    */
   @SubscribeEvent
   public static void onCombatantKilled(LivingDeathEvent event) {
      if (event.getEntity().m_9236_().m_5776_()) {
         return;
      }

      if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) {
         return;
      }

      if (!recruit.getPersistentData().m_128471_("VR_Battle")) {
         return;
      }

      Battle battle = BattleData.battleOf(recruit.m_20148_());
      if (battle == null) {
         return; // not part of a known battle
      }

      if (!(event.getSource().m_7639_() instanceof LivingEntity killer)) {
         return; // no living killer
      }

      String side = FactionTargeting.factionOf(killer);
      if (side == null || side.isEmpty()) {
         return;
      }

      // Killers from either side, or allied to one, are not interveners.
      if (belongsToSide(side, battle.attackerFactionId) || belongsToSide(side, battle.defenderFactionId)) {
         return;
      }

      if (battle.interveners.add(side)) {
         BattleData.markDirty();
      }
   }

   /** Whether the killer's faction is the side's faction or allied to it. */
   private static boolean belongsToSide(String killer, String sideFaction) {
      if (sideFaction == null) {
         return false;
      }

      return Allies.isSelfOrAlly(sideFaction, killer);
   }
}
