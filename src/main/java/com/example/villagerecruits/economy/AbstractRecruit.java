package com.example.villagerecruits.economy;

import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.food.RecruitFoodData;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.sleep.RecruitSleep;
import com.example.villagerecruits.util.FactionTeam;
import com.example.villagerecruits.util.RecruitEquip;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An inactive recruit held by a village instead of a live {@link AbstractRecruitEntity}.
 *
 * <p>It carries the entity type, an equipment kit, an elite flag, an optional loan owner
 * and optional deferred body state. If it was ever embodied, its saved entity NBT is kept
 * under the {@code N} key and used to restore the same body when it is spawned again.
 */
public record AbstractRecruit(ResourceLocation type,
                               CompoundTag entityNbt,
                               List<ItemStack> kit,
                               boolean elite,
                               String loanOwner,
                               CompoundTag deferredState) {

    public static final int MAX_PER_CENTER = 64;

    /** Constructor without a loan. */
    public AbstractRecruit(ResourceLocation type, CompoundTag entityNbt, List<ItemStack> kit, boolean elite) {
        this(type, entityNbt, kit, elite, null, null);
    }

    /** Constructor without deferred state. */
    public AbstractRecruit(ResourceLocation type, CompoundTag entityNbt, List<ItemStack> kit,
                            boolean elite, String loanOwner) {
        this(type, entityNbt, kit, elite, loanOwner, null);
    }

    public boolean isElite() {
        return elite;
    }

    /** True once this snapshot was a real body at some point (it has an embedded Entity NBT). */
    public boolean isEmbodied() {
        return entityNbt != null && !entityNbt.m_128456_();
    }

    /** True when this soldier has a loan owner. */
    public boolean isLoaned() {
        return loanOwner != null && !loanOwner.isEmpty();
    }

    /** Returns a copy marked borrowed by {@code owner}'s faction. */
    public AbstractRecruit lentBy(String owner) {
        return new AbstractRecruit(type, entityNbt, kit, elite, owner, deferredState);
    }

    /** Returns a copy with the loan cleared. */
    public AbstractRecruit released() {
        return new AbstractRecruit(type, entityNbt, kit, elite, null, deferredState);
    }

    /** Returns a copy that stores body stats to be applied when the recruit is spawned. */
    public AbstractRecruit withDeferredState(float health, float hunger, float saturation, float exhaustion) {
        CompoundTag tag = deferredState == null ? new CompoundTag() : deferredState.m_6426_();
        tag.m_128350_("Health", Math.max(0.0F, health));
        tag.m_128350_("Hunger", Math.max(0.0F, Math.min(100.0F, hunger)));
        tag.m_128350_("Saturation", Math.max(0.0F, saturation));
        tag.m_128350_("Exhaustion", Math.max(0.0F, exhaustion));
        return new AbstractRecruit(type, entityNbt, kit, elite, loanOwner, tag);
    }

    public static final String TAG_LOAN_OWNER = "VR_LoanOwner";
    public static final String TAG_MILITIA = "VR_Militia";
    public static final String TAG_MILITIA_FACTION = "VR_MilitiaFaction";
    public static final String TAG_MILITIA_HOME = "VR_MilitiaHome";
    public static final String TAG_MILITIA_KIT = "VR_MilitiaKit";
    public boolean isMilitia() {
        return deferredState != null && deferredState.m_128471_(TAG_MILITIA);
    }
    public String militiaFaction() {
        return isMilitia() ? deferredState.m_128461_(TAG_MILITIA_FACTION) : "";
    }
    public BlockPos militiaHome() {
        return isMilitia() && deferredState.m_128441_(TAG_MILITIA_HOME)
                ? BlockPos.m_122022_(deferredState.m_128454_(TAG_MILITIA_HOME)) : null;
    }
    public List<ItemStack> militiaRefundKit() {
        if (!isMilitia()) {
            return List.of();
        }
        if (deferredState != null && deferredState.m_128441_(TAG_MILITIA_KIT)) {
            List<ItemStack> out = new ArrayList<>();
            ListTag l = deferredState.m_128437_(TAG_MILITIA_KIT, 10);
            for (int i = 0; i < l.size(); i++) {
                ItemStack stack = ItemStack.m_41712_(l.m_128728_(i));
                if (!stack.m_41619_()) {
                    out.add(stack);
                }
            }
            return out;
        }
        return kit;
    }
    public AbstractRecruit asMilitia(String factionId, BlockPos home) {
        CompoundTag tag = deferredState == null ? new CompoundTag() : deferredState.m_6426_();
        tag.m_128379_(TAG_MILITIA, true);
        if (factionId != null) {
            tag.m_128359_(TAG_MILITIA_FACTION, factionId);
        }
        if (home != null) {
            tag.m_128356_(TAG_MILITIA_HOME, home.m_121878_());
        }
        if (!kit.isEmpty() && !tag.m_128441_(TAG_MILITIA_KIT)) {
            ListTag paid = new ListTag();
            for (ItemStack stack : kit) {
                if (stack != null && !stack.m_41619_()) {
                    paid.add(stack.m_41739_(new CompoundTag()));
                }
            }
            tag.m_128365_(TAG_MILITIA_KIT, paid);
        }
        return new AbstractRecruit(type, entityNbt, kit, false, loanOwner, tag);
    }

    /**
     * Snapshots a live recruit: its full entity NBT, its type, its elite flag, its loan owner
     * and, for a militia soldier, its militia faction, home and paid kit.
     */
    public static AbstractRecruit capture(AbstractRecruitEntity recruit) {
        // Wake a sleeping recruit first so the saved body is not stored asleep.
        RecruitSleep.wake(recruit);
        CompoundTag nbt = new CompoundTag();
        recruit.m_20240_(nbt);
        // The snapshot's type names the body being saved; restore() writes it back as "id".
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(recruit.m_6095_());
        boolean champion = EliteRecruitManager.isElite(recruit);
        CompoundTag forge = recruit.getPersistentData();
        String lender = forge.m_128461_(TAG_LOAN_OWNER);
        AbstractRecruit captured =
                new AbstractRecruit(id == null ? BASIC_RECRUIT : id, nbt,
                        List.of(), champion, lender.isEmpty() ? null : lender);
        if (forge.m_128471_("VR_Militia")) {
            String militiaFaction = forge.m_128461_("VR_MilitiaFaction");
            BlockPos militiaHome = forge.m_128441_("VR_MilitiaHome")
                    ? BlockPos.m_122022_(forge.m_128454_("VR_MilitiaHome")) : null;
            captured = captured.asMilitia(militiaFaction, militiaHome);
            if (forge.m_128441_(TAG_MILITIA_KIT)) {
                CompoundTag d = captured.deferredState == null ? new CompoundTag()
                        : captured.deferredState.m_6426_();
                d.m_128365_(TAG_MILITIA_KIT, forge.m_128437_(TAG_MILITIA_KIT, 10).m_6426_());
                captured = new AbstractRecruit(captured.type, captured.entityNbt,
                        captured.kit, false, captured.loanOwner, d);
            }
        }
        return captured;
    }

    /**
     * A detached copy of this snapshot, keeping its equipment, health and hunger but
     * rid of its owner and every column / convoy / scout / army tag.
     */
    public AbstractRecruit demobilised() {
        if (!isEmbodied()) {
            return this;
        }
        CompoundTag nbt = entityNbt.m_6426_();
        nbt.m_128473_("OwnerUUID");
        nbt.m_128379_("isOwned", false);
        if (!(nbt.m_128423_("ForgeData") instanceof CompoundTag forge)) {
            return new AbstractRecruit(type, nbt, kit, elite, loanOwner, deferredState);
        }
        forge.m_128473_("VR_Column");
        forge.m_128473_("VR_ColumnId");
        forge.m_128473_("VR_Convoy");
        forge.m_128473_("VR_ConvoyId");
        forge.m_128473_("VR_ConvoyLead");
        forge.m_128473_("VR_Scout");
        forge.m_128473_("VR_ScoutMission");
        forge.m_128473_("VR_ScoutSpeedSet");
        forge.m_128473_("VR_FieldArmy");
        forge.m_128473_("VR_FieldArmyId");
        forge.m_128473_("VR_FieldArmyMarchReady");
        forge.m_128473_("VR_ScoutMarchReady");
        forge.m_128473_("VR_AttackCX");
        forge.m_128473_("VR_AttackCY");
        forge.m_128473_("VR_AttackCZ");
        // VillageFactionID and other ForgeData keys are kept.
        return new AbstractRecruit(type, nbt, kit, elite, loanOwner, deferredState);
    }

    /**
     * A detached copy whose faction id is {@code factionId}, keeping every other piece
     * of state. Returns this snapshot unchanged for a blank id or an unembodied recruit.
     */
    public AbstractRecruit retaggedToFaction(String factionId) {
        if (factionId == null || factionId.isBlank() || !isEmbodied()) {
            return this;
        }
        CompoundTag nbt = entityNbt.m_6426_();
        CompoundTag forge = nbt.m_128425_("ForgeData", 10)
                ? nbt.m_128469_("ForgeData") : new CompoundTag();
        forge.m_128359_("VillageFactionID", factionId);
        nbt.m_128365_("ForgeData", forge);
        return new AbstractRecruit(type, nbt, kit, elite, loanOwner, deferredState);
    }

    /**
     * A fresh levy: no body yet, the given kit, and the elite roll.
     */
    public static AbstractRecruit conscript(List<ItemStack> kit) {
        return new AbstractRecruit(BASIC_RECRUIT, null,
                kit == null ? List.of() : kit, EliteRecruitManager.rollElite());
    }

    /** Fallback entity type for fresh and unknown recruits. */
    public static final ResourceLocation BASIC_RECRUIT =
            ResourceLocation.fromNamespaceAndPath("recruits", "recruit");

    /**
     * Spawn this soldier where the village's bodies stand.
     */
    public boolean materialize(ServerLevel level, BlockPos center) {
        return materializeAndGet(level, center) != null;
    }

    /**
     * Spawn this soldier and <em>return it</em>.
     */
    public AbstractRecruitEntity materializeAndGet(ServerLevel level, BlockPos center) {
        return materializeAndGet(level, center, null);
    }

    /**
     * Spawn this soldier and configure it through {@code beforeSpawn} before it is added
     * to the world.
     */
    public AbstractRecruitEntity materializeAndGet(ServerLevel level, BlockPos center,
                                                    Consumer<AbstractRecruitEntity> beforeSpawn) {
        // Re-embodying the same body must never mint a second entity: if it is still
        // alive in the level, hand back the existing one.
        if (isEmbodied() && entityNbt != null && entityNbt.m_128403_("UUID")) {
            UUID savedId = entityNbt.m_128342_("UUID");
            Entity existing = level.m_8791_(savedId);
            if (existing instanceof AbstractRecruitEntity prior && !prior.m_21224_()) {
                if (beforeSpawn != null) {
                    beforeSpawn.accept(prior);
                }
                FactionTeam.restore(level, prior);
                return prior;
            }
            // Some other or dead entity still holds this UUID; spawning a copy would
            // duplicate it. Only a missing UUID falls through to a fresh spawn below.
            if (existing != null) {
                return null;
            }
        }
        BlockPos spot = VRSpawn.villageBodySpot(level, center);
        if (spot == null) {
            return null;
        }
        AbstractRecruitEntity recruit = isEmbodied() ? restore(level) : build(level);
        if (recruit == null) {
            return null;
        }
        recruit.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);

        if (!isEmbodied()) {
            // A fresh body is finalised and initialised by hand before it gets its kit.
            ForgeEventFactory.onFinalizeSpawn(recruit, level, level.m_6436_(spot),
                    MobSpawnType.EVENT, null, null);
            try {
                recruit.initSpawn();
            } catch (Throwable ignored) {
                // A recruit whose initialisation fails is still spawned.
            }
            dress(recruit);
        }
        // Marks the elite roll as settled for this body.
        recruit.getPersistentData().m_128379_("VR_EliteRolled", true);
        if (elite && !isEmbodied()) {
            EliteRecruitManager.makeElite(level, recruit);
        }
        applyDeferredState(recruit);
        if (isLoaned()) {
            recruit.getPersistentData().m_128359_(TAG_LOAN_OWNER, loanOwner);
            // The loan owner becomes this recruit's faction.
            recruit.getPersistentData().m_128359_("VillageFactionID", loanOwner);
            // Owned by the fake owner and kept from despawning.
            recruit.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            recruit.setIsOwned(true);
            recruit.m_21530_();
            // Join the scoreboard team named after the loan owner, if one exists.
            try {
                PlayerTeam faction =
                        level.m_6188_().m_83489_(loanOwner);
                if (faction != null) {
                    level.m_6188_().m_6546_(recruit.m_6302_(), faction);
                }
            } catch (Throwable ignored) {
            }
        }
        if (beforeSpawn != null) {
            beforeSpawn.accept(recruit);
        }
        FactionTeam.restore(level, recruit);
        return level.m_7967_(recruit) ? recruit : null;
    }

    private void applyDeferredState(AbstractRecruitEntity recruit) {
        if (deferredState == null || deferredState.m_128456_()) {
            return;
        }
        if (deferredState.m_128441_("Health")) {
            float health = Math.min(recruit.m_21233_(), deferredState.m_128457_("Health"));
            recruit.m_21153_(health);
        }
        if (deferredState.m_128441_("Hunger")) {
            RecruitFoodData.setHunger(recruit, deferredState.m_128457_("Hunger"));
        }
        if (deferredState.m_128441_("Saturation")) {
            RecruitFoodData.setSaturation(recruit, deferredState.m_128457_("Saturation"));
        }
        if (deferredState.m_128441_("Exhaustion")) {
            recruit.getPersistentData().m_128350_("VR_FoodExh",
                    Math.max(0.0F, deferredState.m_128457_("Exhaustion")));
        }
        if (isMilitia()) {
            recruit.getPersistentData().m_128379_("VR_Militia", true);
            recruit.getPersistentData().m_128359_("VR_MilitiaFaction", militiaFaction());
            BlockPos home = militiaHome();
            if (home != null) {
                recruit.getPersistentData().m_128356_("VR_MilitiaHome", home.m_121878_());
            }
            if (deferredState.m_128441_(TAG_MILITIA_KIT)) {
                recruit.getPersistentData().m_128365_(TAG_MILITIA_KIT,
                        deferredState.m_128437_(TAG_MILITIA_KIT, 10).m_6426_());
            }
        }
    }

    /** A body that once lived has everything it was wearing and holding saved in its NBT. */
    private AbstractRecruitEntity restore(ServerLevel level) {
        CompoundTag tag = entityNbt.m_6426_();
        tag.m_128359_("id", type.toString());
        Entity e =
                EntityType.m_20645_(tag, level, entity -> entity);
        return e instanceof AbstractRecruitEntity recruit ? recruit : null;
    }

    /**
     * Creates a fresh entity of this snapshot's type, falling back to the basic recruit.
     */
    private AbstractRecruitEntity build(ServerLevel level) {
        EntityType<?> t =
                ForgeRegistries.ENTITY_TYPES.getValue(type);
        if (t == null) {
            t = ForgeRegistries.ENTITY_TYPES.getValue(BASIC_RECRUIT);
        }
        if (t == null) {
            return null;
        }
        return t.m_20615_(level) instanceof AbstractRecruitEntity r ? r : null;
    }

    /** Stackable items go to the inventory; everything else is equipped in its slot. */
    private void dress(AbstractRecruitEntity recruit) {
        for (ItemStack stack : kit) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            if (stack.m_41753_()) {
                recruit.getInventory().m_19173_(stack.m_41777_());
                continue;
            }
            EquipmentSlot slot =
                    Mob.m_147233_(stack);
            RecruitEquip.equip(recruit, slot, stack.m_41777_());
        }
        FoodRetreat.invalidateFoodCache(recruit);
    }

    /** Serialise to plain data. An inactive soldier should survive a restart. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("T", type.toString());
        if (isEmbodied()) {
            tag.m_128365_("N", entityNbt);
        }
        if (elite) {
            tag.m_128379_("E", true);
        }
        if (isLoaned()) {
            tag.m_128359_("L", loanOwner);
        }
        if (deferredState != null && !deferredState.m_128456_()) {
            tag.m_128365_("D", deferredState.m_6426_());
        }
        if (!kit.isEmpty()) {
            ListTag kitTag = new ListTag();
            for (ItemStack stack : kit) {
                if (stack != null && !stack.m_41619_()) {
                    kitTag.add(stack.m_41739_(new CompoundTag()));
                }
            }
            tag.m_128365_("K", kitTag);
        }
        return tag;
    }

    /** Null for garbage. */
    public static AbstractRecruit load(CompoundTag tag) {
        if (tag == null || !tag.m_128441_("T")) {
            return null;
        }
        ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("T"));
        if (type == null) {
            type = BASIC_RECRUIT;
        }
        CompoundTag entityNbt = tag.m_128441_("N") ? tag.m_128469_("N") : null;
        List<ItemStack> kit = new ArrayList<>();
        if (tag.m_128441_("K")) {
            ListTag kitTag = tag.m_128437_("K", 10);
            for (int i = 0; i < kitTag.size(); i++) {
                ItemStack stack = ItemStack.m_41712_(kitTag.m_128728_(i));
                if (!stack.m_41619_()) {
                    kit.add(stack);
                }
            }
        }
        return new AbstractRecruit(type, entityNbt, kit, tag.m_128471_("E"),
                tag.m_128441_("L") ? tag.m_128461_("L") : null,
                tag.m_128441_("D") ? tag.m_128469_("D") : null);
    }
}
