/*
 * Forge event handlers that keep convoy-related entities in line with the live convoy list. When
 * an entity joins a server level, spent raiders and orphaned convoy aircraft are discarded and
 * orphaned crew are healed, and each of these checks first makes sure the saved convoys are
 * loaded. Interactions with raiders or crew are cancelled at high priority. Deaths split into two
 * paths. A raider kill can credit the escorting player's tally. A crew death either strikes an
 * escort off the roster or, for the courier, resolves a taker faction, may drop cargo, penalises a
 * killing player and hands the convoy to ConvoyManager.lose.
 */
package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.AirConvoy;
import com.example.villagerecruits.sky.AircraftBridge;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Guards convoy crews and raiders and handles their deaths. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ConvoyEvents {

    private ConvoyEvents() {}

    /**
     * On spawn: discard spent raiders and orphaned convoy aircraft, and heal orphaned convoy members loaded from disk.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side levels are ignored, so every check below runs on the server only.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity e = event.getEntity();

        if (ConvoyRaids.isRaider(e)) {
            ConvoyData.ensureLoaded(level);
            // Spent is judged from the level's game time and the configured raider lifetime in
            // ticks.
            if (ConvoyRaids.isSpent(e, level.m_46467_(),
                    VRConfig.COMMON.CONVOY_RAIDER_LIFETIME_TICKS.get())) {
                e.m_146870_();
            }
            // Returning here keeps a raider from also going through the aircraft and crew checks
            // below. The same holds for the return after the aircraft branch.
            return;
        }

        if (AircraftBridge.isAircraft(e)) {
            ConvoyData.ensureLoaded(level);
            // Whether the aircraft was loaded from disk is passed on, so a saved aircraft and a
            // newly spawned one can be judged differently.
            if (AirConvoy.isOrphanAirframe(level, e, event.loadedFromDisk())) {
                e.m_146870_();
            }
            return;
        }

        if (!ConvoyParty.isConvoyMember(e)) return;
        ConvoyData.ensureLoaded(level);
        // A member spawned just now joins before its convoy records it: only a saved one can be an orphan.
        if (event.loadedFromDisk() && ConvoyParty.isOrphan(e)) {
            ConvoyParty.healOrphan(e);
        }
    }

    /**
     * Raiders and convoy crews cannot be interacted with; a main-hand click on a crew member
     * explains why.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // The cancel covers every hand and every player. Only crew members get an explanation, and
        // raiders are refused silently.
        if (!ConvoyRaids.isRaider(event.getTarget()) && !ConvoyParty.isConvoyMember(event.getTarget())) return;
        event.setCanceled(true);
        if (ConvoyRaids.isRaider(event.getTarget())) return;
        // The off-hand event is skipped, so the player gets one message per click instead of two.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Convoy convoy = ConvoyData.byMember(event.getTarget().m_20148_());
        // The VR_ConvoyLead tag separates the courier from the escort. The cargo description is
        // added only when the owning convoy is still live.
        boolean lead = event.getTarget().getPersistentData()
                .m_128471_("VR_ConvoyLead");
        player.m_213846_(Component.m_237113_(lead
                ? "\u00a76[Convoy] \u00a77This courier is carrying a load"
                    + (convoy != null ? " (" + ConvoyCargo.describe(convoy.cargo) + ")" : "")
                    + " and cannot be given orders."
                : "\u00a76[Convoy] \u00a77This soldier is escorting a convoy."));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        // With convoys disabled in config, deaths of raiders and crew have no effect at all.
        if (!VRConfig.COMMON.CONVOY_ENABLED.get()) return;
        LivingEntity dead = event.getEntity();
        Entity killer = event.getSource().m_7639_();
        // Raiders are handled separately and never routed through the convoy member logic.
        if (ConvoyRaids.isRaider(dead)) {
            onRaiderKilled(level, dead, killer);
            return;
        }
        if (ConvoyParty.isConvoyMember(dead)) onConvoyMemberKilled(level, dead, killer);
    }

    /** An escort's death strikes it off the roster; the courier's death loses the convoy. */
    private static void onConvoyMemberKilled(ServerLevel level, LivingEntity dead, Entity killer) {
        Convoy convoy = ConvoyData.byMember(dead.m_20148_());
        // Deaths after a convoy has stopped travelling are ignored, so a convoy that has arrived
        // or been lost cannot be struck again or lost twice.
        if (convoy == null || !convoy.travelling()) return;
        boolean lead = dead.getPersistentData()
                .m_128471_("VR_ConvoyLead");
        if (!lead) {
            // An escort's death only removes that member from the escort. The convoy carries on.
            convoy.escort.strike(dead.m_20148_());
            return;
        }
        VillageFaction taker = takerFor(level, killer, convoy);
        // A player who robs the convoy for no rival faction gets the cargo dropped on the spot.
        if (killer instanceof ServerPlayer && taker == null) {
            dropCargo(level, convoy, dead.m_20183_());
        }
        if (killer instanceof ServerPlayer player) {
            // The reputation penalty applies to any killing player, including one whose team
            // counts as the taker.
            penalise(level, player, convoy);
        }
        // The taker may be null, for example when the killer is a mob, the environment or a player
        // with no rival faction.
        ConvoyManager.lose(level, convoy, taker, "the courier was killed");
    }

    /** The faction that takes the cargo: a raider's owner, or a killing player's rival faction. */
    private static VillageFaction takerFor(ServerLevel level, Entity killer, Convoy convoy) {
        if (killer == null) return null;
        if (ConvoyRaids.isRaider(killer)) {
            String id = killer.getPersistentData().m_128461_("VR_ConvoyRaidOwner");
            // A raider with an empty owner tag yields no taker.
            return id.isEmpty() ? null : VillageFactionManager.getFaction(id);
        }
        if (killer instanceof ServerPlayer player) {
            Team team = player.m_5647_();
            if (team == null) return null;
            VillageFaction f = VillageFactionManager.getFaction(team.m_5758_());
            // A player on the owner's own faction team is not a taker. Their kill therefore drops
            // the cargo and still brings the penalty.
            return f != null && !f.id.equals(convoy.ownerFactionId) ? f : null;
        }
        return null;
    }

    /** Reputation loss with the owner, and half of it with a different destination faction. */
    private static void penalise(ServerLevel level, ServerPlayer player, Convoy convoy) {
        // For example, a loss of 10 costs 10 with the owner and 5 with the destination. A loss of
        // 1 costs 1 with each, because of Math.max(1, loss / 2). A value of 0 or less turns the
        // penalty off entirely.
        int loss = VRConfig.COMMON.CONVOY_ROBBERY_REP_LOSS.get();
        if (loss <= 0) return;
        FactionReputation.add(level, player.m_20148_(), convoy.ownerFactionId, -loss, RepReason.CONVOY_ROBBED);
        // When the owner and destination are the same faction, the player is penalised only once.
        if (!convoy.destFactionId.equals(convoy.ownerFactionId)) {
            FactionReputation.add(level, player.m_20148_(), convoy.destFactionId, -Math.max(1, loss / 2),
                    RepReason.CONVOY_ROBBED);
        }
    }

    /** Drop the cargo as item stacks at {@code where}. */
    private static void dropCargo(ServerLevel level, Convoy convoy, BlockPos where) {
        for (ConvoyCargo.Line l : convoy.cargo) {
            // Null lines and lines with no units are skipped.
            if (l == null || l.units <= 0) continue;
            ItemStack proto = itemFor(l);
            if (proto.m_41619_()) continue;
            int left = l.units;
            // Units are split into stacks no larger than the item's maximum. For example, 150
            // units with a maximum of 64 drop as 64, 64 and 22, each at the centre of the block.
            while (left > 0) {
                int stack = Math.min(proto.m_41741_(), left);
                // Each drop is a copy of the prototype, so every spawned entity holds its own
                // stack.
                ItemStack drop = proto.m_41777_();
                drop.m_41764_(stack);
                ItemEntity ent = new ItemEntity(level,
                        where.m_123341_() + 0.5, where.m_123342_() + 0.5,
                        where.m_123343_() + 0.5, drop);
                level.m_7967_(ent);
                left -= stack;
            }
        }
    }

    /** The vanilla item for a {@link ConvoyCargo.Line}, or an empty stack if it has none. */
    public static ItemStack itemFor(ConvoyCargo.Line l) {
        if (l.isMaterial()) {
            // This switch has no default, so every family constant must have a case here.
            return switch (l.family) {
                case WOOD -> new ItemStack(Items.f_42647_);
                case STONE -> new ItemStack(Items.f_42594_);
                case SAND -> new ItemStack(Items.f_41830_);
                case WOOL -> new ItemStack(Items.f_41870_);
            };
        }
        return switch (l.key) {
            case "iron_ingot" -> new ItemStack(Items.f_42416_);
            case "copper_ingot" -> new ItemStack(Items.f_151052_);
            case "gold_ingot" -> new ItemStack(Items.f_42417_);
            case "leather" -> new ItemStack(Items.f_42454_);
            case "food_grain" -> new ItemStack(Items.f_42406_);
            case "food_meat" -> new ItemStack(Items.f_42580_);
            case "minecraft:coal" -> new ItemStack(Items.f_42413_);
            case "minecraft:redstone" -> new ItemStack(Items.f_42451_);
            case "minecraft:lapis_lazuli" -> new ItemStack(Items.f_42534_);
            // An unknown key gives the empty stack, and dropCargo then drops nothing for that
            // line.
            default -> ItemStack.f_41583_;
        };
    }

    private static void onRaiderKilled(ServerLevel level, LivingEntity raider, Entity killer) {
        // Only kills by players are considered, and the tally rises only when the killer is the
        // targeted convoy's escortPlayer.
        if (!(killer instanceof ServerPlayer player)) return;
        String uid = raider.getPersistentData()
                .m_128461_("VR_ConvoyRaidTarget");
        if (uid.isEmpty()) return;
        try {
            // A malformed target id raises IllegalArgumentException, which is caught so that the
            // kill counts for nothing.
            Convoy convoy = ConvoyData.byId(UUID.fromString(uid));
            if (convoy != null && player.m_20148_().equals(convoy.escortPlayer)) {
                convoy.raidersKilledByEscort++;
                ConvoyData.markDirty(level);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }
}
