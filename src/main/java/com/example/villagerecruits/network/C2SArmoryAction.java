/*
 * Runs one Armory edit sent by a client on the server. The packet carries an action, a target rank
 * or encoded gear key, a slot, an index, a value and an optional group id. decode reads the fields
 * back in the order encode writes them, and handle queues the edit on the server. A packet with a
 * group id takes the Thai path: it edits that group's stored settings and replies with that
 * group's snapshot. Otherwise the sender must be a faction leader with village data, the edit goes
 * to the loadout or gear path, and a fresh Armory snapshot is sent back; every item added passes
 * acceptableItem, which reports prices and refusals in chat.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.armory.WeaponChoice;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.technology.Technology;
import com.example.villagerecruits.thaiflush.ThaiFlushArmory;
import com.example.villagerecruits.thaiflush.ThaiFlushData;
import com.example.villagerecruits.thaiflush.ThaiFlushManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Player edits a field of their faction's {@link Loadout}, a {@link GearSet},
 * or resets the whole Armory.
 *
 * <p>Items added through the gear actions are checked on the server: unknown
 * items, technology-locked items and items that cannot be supplied are refused.
 */
public class C2SArmoryAction {

    /** How many armour sets one gear page can hold. */
    public static final int MAX_KITS = 8;

    /** How many alternative items one slot can hold. */
    public static final int MAX_ALTERNATIVES = 8;

    /**
     * The action this packet carries. Written to the wire by ordinal, so the
     * order of the constants matters.
     */
    public enum Field {
        // Loadout - the weapon & armour list
        WEAPON, ARMOR_TIER, SHIELD, ENCHANTS, RESET_ALL,
        // GearSet - the gear sets
        GEAR_ADD, GEAR_REMOVE, GEAR_CLEAR, ARMOR_SET, ARMOR_REMOVE_KIT,
        /**
         * These two copy the whole current gear page onto sibling pages of the same rank instead
         * of changing one slot.
         */
        COPY_TO_TIERS, COPY_TO_KINDS,
        // GearSet - accessories (CuriosBridge)
        CURIO_ADD, CURIO_REMOVE
    }

    /**
     * Picks the branch that handle, applyThai, applyPolicy or applyGear runs for this packet.
     */
    private final Field field;
    /** Rank name, or a {@link GearKey} for the gear actions. */
    private final String target;
    /** Gear actions: the {@code ArmorySlot} or accessory slot to edit. */
    private final String slot;
    /** {@code ARMOR_SET}: the set to change. {@code ARMOR_REMOVE_KIT}: the set to remove. */
    private final int index;
    /** A {@code WeaponChoice}/{@code ShieldRule}/{@code EnchantPref} name, a tier, or an item id. */
    private final String value;
    /**
     * Non-null makes this a Thai-mode packet: the group whose settings it edits.
     * The group comes over the wire, never off the sender.
     */
    private final UUID thaiGroup;

    /**
     * Shorthand for loadout policy edits and RESET_ALL: the slot is empty, the index is 0 and
     * there is no group, so handle takes the faction path.
     */
    public C2SArmoryAction(Field field, String target, String value)
    { this(field, target, "", 0, value, null); }

    /**
     * Gear edits on the faction Armory; there is no group, so the packet is not in Thai mode.
     */
    public C2SArmoryAction(Field field, String target, String slot, int index, String value)
    { this(field, target, slot, index, value, null); }

    /**
     * Null strings become empty here, so encode can write every string and the handlers can call
     * trim and isBlank without null checks; thaiGroup stays null because null selects faction
     * mode.
     */
    public C2SArmoryAction(Field field, String target, String slot, int index, String value, UUID thaiGroup) {
        this.field = field;
        this.target = target == null ? "" : target;
        this.slot = slot == null ? "" : slot;
        this.index = index;
        this.value = value == null ? "" : value;
        this.thaiGroup = thaiGroup;
    }

    /**
     * Writes the action, target, slot, index and value, then a flag, and the group id only when
     * one is set. A negative index goes out as 0, so -3 arrives as 0.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(field); buf.m_130070_(target); buf.m_130070_(slot);
        buf.m_130130_(Math.max(0, index)); buf.m_130070_(value);
        buf.writeBoolean(thaiGroup != null);
        if (thaiGroup != null) buf.m_130077_(thaiGroup);
    }

    /**
     * Reads the fields in the same order encode wrote them; the boolean flag decides whether a
     * group id follows, so a packet without a group arrives with null.
     */
    public static C2SArmoryAction decode(FriendlyByteBuf buf) {
        Field field = buf.m_130066_(Field.class);
        String target = buf.m_130277_();
        String slot = buf.m_130277_();
        int index = buf.m_130242_();
        String value = buf.m_130277_();
        return new C2SArmoryAction(field, target, slot, index, value,
                buf.readBoolean() ? buf.m_130259_() : null);
    }

    /**
     * Entry point for each received packet; the handler only schedules the edit with enqueueWork,
     * and the edit touches saved faction and group data when it runs.
     */
    public static void handle(C2SArmoryAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            // With no sender there is nothing to edit or reply to, so the packet is dropped.
            if (sp == null) return;

            // The group rides in on the wire; it is never taken off the sender.
            if (msg.thaiGroup != null) { applyThai(sp, msg); return; }

            // In faction mode a sender who is not a leader is refused with a chat message before
            // any data is read.
            if (!VRQueries.isTeamLeader(sp)) {
                reply(sp, "Only the faction leader can change the Armory."); return;
            }
            // The same level is used to save the edit and to build the reply snapshot.
            ServerLevel level = sp.m_20194_().m_129783_();
            String factionId = VRQueries.viewerId(sp);
            VillageFaction faction = factionId == null ? null
                    : VillageFactionManager.getFaction(factionId);
            // Stops here, before any change, when the viewer has no faction id or no stored
            // faction matches it.
            if (faction == null) { reply(sp, "Your faction has no village data yet."); return; }

            // Policy fields edit the rank's Loadout, RESET_ALL wipes the faction's Armory, and
            // every other action, gear and accessories alike, goes to applyGear.
            switch (msg.field) {
                case WEAPON, ARMOR_TIER, SHIELD, ENCHANTS -> applyPolicy(level, sp, faction, msg);
                case RESET_ALL -> { ArmoryAccess.reset(level, faction); reply(sp, "Armory reset — every rank back to Auto."); }
                default -> applyGear(level, sp, faction, msg);
            }

            // Re-snapshot so the open screen refreshes with the new saved state.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    VRQueries.buildArmory(level, sp));
        });
        // Marks the packet handled right away; the queued work runs later.
        ctx.setPacketHandled(true);
    }

    // ──────────────────────────── Thai mode ───────────────────────────────

    /**
     * Edits one group's own {@link ThaiFlushData.GroupSettings}, then sends the
     * sender a fresh snapshot of that group's Armory.
     *
     * <p>Ignored unless the sender's leaders are complete and the sender owns
     * the group.
     */
    private static void applyThai(ServerPlayer sp, C2SArmoryAction msg) {
        // Drops the packet without a word unless the sender's leaders are complete and the sender
        // owns the requested group, so sending another player's group id changes nothing.
        if (!ThaiFlushManager.leadersComplete(sp.m_20148_())) return;
        if (ThaiFlushArmory.ownedGroup(sp, msg.thaiGroup) == null) return;
        ServerLevel level = sp.m_20194_().m_129783_();
        ThaiFlushData data = ThaiFlushData.get(level);
        // The settings are looked up under the sender's state for the requested group; the
        // branches below change this object directly.
        ThaiFlushData.GroupSettings settings = data.state(sp.m_20148_()).settings(msg.thaiGroup);
        // This can be null; acceptableItem then skips the technology check and the cheat-mode
        // check.
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);

        // Reset empties both the per-rank loadouts and the gear pages, and only for this group.
        if (msg.field == Field.RESET_ALL) {
            settings.loadouts.clear();
            settings.gear.clear();
        } else if (msg.field == Field.WEAPON || msg.field == Field.ARMOR_TIER
                || msg.field == Field.SHIELD || msg.field == Field.ENCHANTS) {
            TroopClass rank = TroopClass.byName(msg.target);
            if (rank == null) return;
            // Works on a copy, so the stored Loadout changes only through the put below; a rank
            // with no entry starts from a new Loadout.
            Loadout lo = settings.loadouts.getOrDefault(rank, new Loadout()).copy();
            switch (msg.field) {
                case WEAPON -> lo.weapon = WeaponChoice.byName(msg.value);
                case ARMOR_TIER -> lo.armorTierCap = parseTier(msg.value);
                case SHIELD -> lo.shield = Loadout.ShieldRule.byName(msg.value);
                case ENCHANTS -> lo.enchants = Loadout.EnchantPref.byName(msg.value);
                default -> { }
            }
            // When isUntouched reports true, the rank's entry is removed instead of stored, so the
            // map keeps only ranks that were changed.
            if (lo.isUntouched()) settings.loadouts.remove(rank);
            else settings.loadouts.put(rank, lo);
        } else {
            applyThaiGear(sp, faction, settings, msg);
        }
        data.m_77762_();
        // The reply is this group's snapshot, not the faction's, so the Thai-mode screen shows the
        // group just edited.
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                ThaiFlushArmory.build(sp, msg.thaiGroup));
    }

    /** {@link #applyThai}'s gear rows - the same verbs as {@link #applyGear}'s, without chat replies. */
    private static void applyThaiGear(ServerPlayer sp, VillageFaction faction,
                                      ThaiFlushData.GroupSettings settings, C2SArmoryAction msg) {
        // An undecodable key ends the edit; unlike applyGear, every refusal in this method is
        // silent.
        GearKey key = GearKey.decode(msg.target);
        if (key == null) return;
        GearSet stored = settings.gear.get(key);
        // Edits a copy and writes the result back at the end, so an early return leaves the stored
        // page as it was.
        GearSet set = stored == null ? new GearSet() : stored.copy();
        switch (msg.field) {
            case GEAR_ADD -> {
                ArmorySlot slot = ArmorySlot.byName(msg.slot);
                List<String> list = set.listFor(slot, key.kind());
                // A null list means the slot has no list for this troop kind; the add is also
                // refused at MAX_ALTERNATIVES entries or when acceptable fails.
                if (list == null || list.size() >= C2SArmoryAction.MAX_ALTERNATIVES
                        || !acceptable(sp, faction, msg.value, slot)) return;
                // Ids are trimmed before they are stored and duplicates are skipped, so adding the
                // same id twice keeps one entry.
                if (!list.contains(msg.value.trim())) list.add(msg.value.trim());
            }
            case GEAR_REMOVE -> {
                List<String> list = set.listFor(ArmorySlot.byName(msg.slot), key.kind());
                if (list != null) list.remove(msg.value.trim());
            }
            case GEAR_CLEAR -> {
                List<String> list = set.listFor(ArmorySlot.byName(msg.slot), key.kind());
                if (list != null) list.clear();
            }
            case ARMOR_SET -> {
                ArmorySlot slot = ArmorySlot.byName(msg.slot);
                // Clamps the index to 0 through size, so an index past the end points one past the
                // last set: with 2 sets, index 5 becomes 2.
                int i = Math.min(Math.max(0, msg.index), set.armor.size());
                // Refused unless the slot is an armour slot and the clamped index is below
                // MAX_KITS; with 8 sets any index clamps to 8 and is refused. A non-blank item
                // must also be acceptable, and a blank value skips the item check.
                if (!ArmorKit.isArmorSlot(slot)
                        || i >= C2SArmoryAction.MAX_KITS
                        || (!msg.value.isBlank() && !acceptable(sp, faction, msg.value, slot))) return;
                set.kit(i).set(slot, msg.value.trim());
                set.pruneKits();
            }
            case ARMOR_REMOVE_KIT -> {
                // An index outside the current sets is ignored.
                if (msg.index >= 0 && msg.index < set.armor.size()) set.armor.remove(msg.index);
            }
            case CURIO_ADD -> {
                String curioSlot = msg.slot.trim();
                List<String> list = set.curioList(curioSlot);
                // The accessory slot must be enabled and exist on recruits, the list must hold
                // fewer than MAX_ALTERNATIVES ids and the item must be acceptable; after that,
                // CuriosBridge must also accept it for that slot.
                if (!curioSlotAllowed(sp, curioSlot) || list.size() >= MAX_ALTERNATIVES
                        || !acceptableItem(sp, faction, msg.value)) return;
                if (!CuriosBridge.fits(ArmoryIds.build(msg.value), sp.m_284548_(), curioSlot)) return;
                if (!list.contains(msg.value.trim())) list.add(msg.value.trim());
            }
            case CURIO_REMOVE -> {
                List<String> list = set.curios.get(msg.slot.trim());
                if (list != null) list.remove(msg.value.trim());
                // pruneCurios runs after the removal, even when the slot had no list.
                set.pruneCurios();
            }
            // Only a page that is not empty is copied, and each other tier of the same rank and
            // kind gets its own copy: from tier 2, tiers 1 and 3 are overwritten.
            case COPY_TO_TIERS -> {
                if (set.isEmpty()) return;
                for (int tier = 1; tier <= 3; tier++) {
                    if (tier == key.tier()) continue;
                    settings.gear.put(new GearKey(key.rank(), key.kind(), tier), set.copy());
                }
            }
            case COPY_TO_KINDS -> {
                // Armour, accessories and offhand - the weapons stay per troop type.
                if (set.armor.isEmpty() && set.offhand.isEmpty() && set.curios.isEmpty()) return;
                for (TroopKind kind : TroopKind.values()) {
                    if (kind == key.kind()) continue;
                    GearKey otherKey = new GearKey(key.rank(), kind, key.tier());
                    // Each target starts from a copy of its own page, so its weapons survive; only
                    // the armour sets, offhand and accessories are replaced from the source.
                    GearSet other = settings.gear.getOrDefault(otherKey, new GearSet()).copy();
                    other.armor.clear();
                    for (ArmorKit kit : set.armor) other.armor.add(kit.copy());
                    other.offhand.clear();
                    other.offhand.addAll(set.offhand);
                    other.curios.clear();
                    set.curios.forEach((s, ids) -> other.curioList(s).addAll(ids));
                    // A target left with nothing on it is removed instead of stored as an empty
                    // page.
                    if (other.isEmpty()) settings.gear.remove(otherKey);
                    else settings.gear.put(otherKey, other);
                }
            }
            // Any field not handled above returns before the store below, leaving the page as it
            // was.
            default -> { return; }
        }
        // Stores a copy, so later changes to set do not reach the map; when the page ended empty,
        // the key is dropped instead.
        if (set.isEmpty()) settings.gear.remove(key);
        else settings.gear.put(key, set.copy());
    }

    // ─────────────────────────── policy fields ────────────────────────────

    private static void applyPolicy(ServerLevel level, ServerPlayer sp,
                                    VillageFaction faction, C2SArmoryAction msg) {
        // An unknown rank name ends the edit without a message.
        TroopClass rank = TroopClass.byName(msg.target);
        if (rank == null) return;
        // Copies the rank's current loadout so the change is saved only through setLoadout.
        Loadout loadout = ArmoryAccess.loadoutFor(faction, rank).copy();

        switch (msg.field) {
            case WEAPON -> loadout.weapon = WeaponChoice.byName(msg.value);
            // parseTier turns bad input into -1 instead of failing.
            case ARMOR_TIER -> loadout.armorTierCap = parseTier(msg.value);
            case SHIELD -> loadout.shield = Loadout.ShieldRule.byName(msg.value);
            case ENCHANTS -> loadout.enchants = Loadout.EnchantPref.byName(msg.value);
            // handle sends only the four policy fields here; any other field returns before
            // anything is saved.
            default -> { return; }
        }

        ArmoryAccess.setLoadout(level, faction, rank, loadout);
        // Confirms with the value exactly as sent, for example the rank's display name, then
        // "weapon = " and the value.
        reply(sp, rank.display + ": " + msg.field.name().toLowerCase(Locale.ROOT) + " = " + msg.value);
    }

    // ──────────────────────────── gear fields ─────────────────────────────

    private static void applyGear(ServerLevel level, ServerPlayer sp,
                                  VillageFaction faction, C2SArmoryAction msg) {
        GearKey key = GearKey.decode(msg.target);
        if (key == null) return;
        // The page returned here is edited and passed to storeGear at the end; any early return
        // skips that store.
        GearSet set = ArmoryAccess.editableGear(faction, key);

        switch (msg.field) {
            case GEAR_ADD -> {
                ArmorySlot slot = ArmorySlot.byName(msg.slot);
                List<String> list = set.listFor(slot, key.kind());
                // A null list means the slot has no list for this troop kind, and the add is
                // dropped without a message.
                if (list == null) return;
                if (list.size() >= MAX_ALTERNATIVES) {
                    reply(sp, "That slot already holds " + MAX_ALTERNATIVES + " alternatives.");
                    return;
                }
                // On failure acceptable has already told the player why, or said nothing for an
                // unknown slot.
                if (!acceptable(sp, faction, msg.value, slot)) return;
                String id = msg.value.trim();
                if (!list.contains(id)) list.add(id);
                // For a second id in a slot, the reply is the key label, the slot label, "+= id"
                // and "(2 alternatives)".
                reply(sp, describe(key) + ": " + slot.label + " += " + id
                        + (list.size() > 1 ? "  (" + list.size() + " alternatives)" : ""));
            }
            case GEAR_REMOVE -> {
                ArmorySlot slot = ArmorySlot.byName(msg.slot);
                List<String> list = set.listFor(slot, key.kind());
                if (list == null) return;
                list.remove(msg.value.trim());
            }
            case GEAR_CLEAR -> {
                List<String> list = set.listFor(ArmorySlot.byName(msg.slot), key.kind());
                if (list == null) return;
                list.clear();
            }
            case ARMOR_SET -> {
                ArmorySlot slot = ArmorySlot.byName(msg.slot);
                // A set holds the four armour slots and nothing else.
                if (!ArmorKit.isArmorSlot(slot)) return;
                // Same clamp as the Thai path: with 3 sets, index 9 becomes 3, which the reply
                // shows as set 4.
                int index = Math.min(Math.max(0, msg.index), set.armor.size());
                if (index >= MAX_KITS) {
                    reply(sp, "That is already " + MAX_KITS + " armour sets — enough variety for any village.");
                    return;
                }
                // A blank value skips the item check, and the reply then says the slot was
                // cleared.
                if (!msg.value.isBlank() && !acceptable(sp, faction, msg.value, slot)) return;
                set.kit(index).set(slot, msg.value.trim());
                set.pruneKits();
                reply(sp, describe(key) + ": " + slot.label
                        + (msg.value.isBlank() ? " cleared" : " = " + msg.value.trim())
                        + "  (set " + (index + 1) + ")");
            }
            case ARMOR_REMOVE_KIT -> {
                // An index outside the current sets is ignored without a message.
                if (msg.index < 0 || msg.index >= set.armor.size()) return;
                set.armor.remove(msg.index);
            }
            case CURIO_ADD -> {
                String curioSlot = msg.slot.trim();
                // The slot check runs before curioList is asked for the list.
                if (!curioSlotAllowed(sp, curioSlot)) return;
                List<String> list = set.curioList(curioSlot);
                if (list.size() >= MAX_ALTERNATIVES) {
                    reply(sp, "That slot already holds " + MAX_ALTERNATIVES + " alternatives.");
                    return;
                }
                if (!acceptableItem(sp, faction, msg.value)) return;
                String id = msg.value.trim();
                // This runs after acceptableItem, so a locked or unsupplied item is refused with
                // that reason first.
                if (!CuriosBridge.fits(ArmoryIds.build(id), sp.m_284548_(), curioSlot)) {
                    reply(sp, id + " is not an accessory that fits the " + curioSlot + " slot.");
                    return;
                }
                if (!list.contains(id)) list.add(id);
                reply(sp, describe(key) + ": " + curioSlot + " += " + id
                        + (list.size() > 1 ? "  (" + list.size() + " alternatives)" : ""));
            }
            case CURIO_REMOVE -> {
                List<String> list = set.curios.get(msg.slot.trim());
                if (list == null) return;
                list.remove(msg.value.trim());
                // pruneCurios runs after each removal from an existing list.
                set.pruneCurios();
            }
            case COPY_TO_TIERS -> {
                if (set.isEmpty()) {
                    reply(sp, describe(key) + " has nothing on it to copy. Stand on the page you want to copy FROM, then press it.");
                    return;
                }
                // storeGear receives the same source set for each other tier; from tier 1, tiers 2
                // and 3 are written.
                for (int tier = 1; tier <= 3; tier++) {
                    if (tier == key.tier()) continue;
                    ArmoryAccess.storeGear(level, faction,
                            new GearKey(key.rank(), key.kind(), tier), set);
                }
                reply(sp, describe(key) + ": copied to the other tiers.");
            }
            case COPY_TO_KINDS -> {
                // Armour, accessories and offhand - everything except the weapons.
                if (set.armor.isEmpty() && set.offhand.isEmpty() && set.curios.isEmpty()) {
                    reply(sp, describe(key) + " has no armour, accessories or offhand to copy. Stand on the page you want to copy FROM, then press it.");
                    return;
                }
                int copied = 0;
                for (TroopKind other : TroopKind.values()) {
                    if (other == key.kind()) continue;
                    GearKey targetKey = new GearKey(key.rank(), other, key.tier());
                    // Each target keeps its weapons; its armour sets are copied kit by kit, and
                    // its offhand and accessories are replaced from the source.
                    GearSet target = ArmoryAccess.editableGear(faction, targetKey);
                    target.armor.clear();
                    for (ArmorKit kit : set.armor) target.armor.add(kit.copy());
                    target.offhand.clear();
                    target.offhand.addAll(set.offhand);
                    target.curios.clear();
                    set.curios.forEach((s, ids) -> target.curioList(s).addAll(ids));
                    target.pruneKits();
                    target.pruneCurios();
                    ArmoryAccess.storeGear(level, faction, targetKey, target);
                    // Counts each troop kind other than the source's, so the reply reports the
                    // number of TroopKind values minus one.
                    copied++;
                }
                reply(sp, describe(key) + ": armour, accessories and offhand copied to the other "
                        + copied + " troop types. Weapons were NOT copied - those are what the types are for.");
            }
            default -> { return; }
        }

        // Reached by every action that did not return early, including both copy actions, which
        // store the source page too.
        ArmoryAccess.storeGear(level, faction, key, set);
    }

    // ───────────────────────────── helpers ────────────────────────────────

    /** Whether an item id can be written into a gear slot: the slot must exist and the item pass {@link #acceptableItem}. */
    private static boolean acceptable(ServerPlayer sp, VillageFaction faction,
                                      String rawId, ArmorySlot slot) {
        // A null slot, meaning an unknown slot name, fails before any item check, so the player is
        // told nothing.
        return slot != null && acceptableItem(sp, faction, rawId);
    }

    /**
     * Whether an item exists and the faction may use it: unknown items and
     * unknown or unspecified TACZ guns are refused, as are items locked behind
     * a technology ({@link TechRequirements#blockingTech}) and items that
     * cannot be supplied. Tells the player the price when there is one.
     */
    private static boolean acceptableItem(ServerPlayer sp, VillageFaction faction,
                                          String rawId) {
        String itemId = rawId == null ? "" : rawId.trim();
        // An empty or blank id fails without a message.
        if (itemId.isEmpty()) return false;

        // Item and variant are checked together.
        Item base = ArmoryIds.item(itemId);
        if (base == null) { reply(sp, "Unknown item: " + itemId); return false; }
        // A variant must name a gun that TACZ knows and sit on the bare TACZ gun item; any other
        // combination is refused as an unknown weapon.
        String variant = ArmoryIds.variant(itemId);
        if (variant != null) {
            // A variant is only valid on a bare TACZ gun item, and only for a gun TACZ knows.
            ResourceLocation gun = ResourceLocation.m_135820_(variant);
            if (!FirearmArsenal.isBareTaczGunItem(base) || gun == null
                    || !FirearmArsenal.taczKnowsGun(gun)) {
                reply(sp, "Unknown weapon: " + itemId);
                return false;
            }
        } else if (FirearmArsenal.isBareTaczGunItem(base)) {
            // A bare gun id names no specific gun.
            reply(sp, "That is a TACZ gun item, not a specific gun - pick the actual weapon from your inventory so the village knows which one to build.");
            return false;
        }
        // With no faction there is no technology check.
        Technology blocking = faction == null ? null : TechRequirements.blockingTech(faction, itemId);
        if (blocking != null) {
            sp.m_213846_(Component.m_237113_("[Armory] ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Locked: ")
                            .m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(itemId + " requires the ")
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(blocking.display)
                            .m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" technology.")
                            .m_130940_(ChatFormatting.GRAY)));
            return false;
        }

        // The price is looked up before the cheat-mode check but used only after it.
        ItemPrice price = ArmoryPricing.priceOf(sp.m_284548_(), itemId);
        // A cheating faction pays nothing, so nothing is refused or priced.
        if (faction != null && faction.cheatMode) {
            sp.m_213846_(Component.m_237113_("[Armory] ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Free — cheat mode is on for this faction.")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            // Cheat mode returns before the refusal check, so even an item the pricing refuses is
            // accepted.
            return true;
        }

        // A refused price fails with its refusal reason shown in chat.
        if (price.isRefused()) {
            sp.m_213846_(Component.m_237113_("[Armory] ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Cannot be supplied: ")
                            .m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(price.refusal() + ".")
                            .m_130940_(ChatFormatting.GRAY)));
            return false;
        }
        if (!price.isFree()) {
            // The edit itself is accepted; the player is only told the cost per item.
            sp.m_213846_(Component.m_237113_("[Armory] ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Each one costs ")
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(price.describe())
                            .m_130940_(ChatFormatting.YELLOW)));
        }
        return true;
    }

    /**
     * Whether accessories are enabled and recruits have an accessory slot of
     * this name, telling the player why not.
     */
    private static boolean curioSlotAllowed(ServerPlayer sp, String curioSlot) {
        // A null or blank name fails without a message.
        if (curioSlot == null || curioSlot.isBlank()) return false;
        if (!CuriosBridge.enabled()) {
            reply(sp, "Accessories are switched off on this server (or Curios is not installed).");
            return false;
        }
        // The name must match one of the recruit slot names exactly; both CURIO_ADD paths trim it
        // first.
        if (!CuriosBridge.recruitSlots(sp.m_284548_()).contains(curioSlot)) {
            reply(sp, "Recruits have no \"" + curioSlot + "\" accessory slot.");
            return false;
        }
        return true;
    }

    /** Human label of a {@link GearKey}, for the chat confirmation. */
    private static String describe(GearKey key) {
        // Joins the rank display, kind display and tier with slashes, so tier 2 ends in "/ T2".
        return key.rank().display + " / " + key.kind().display + " / T" + key.tier();
    }

    /**
     * Accepts 0 to 3 after trimming and gives -1 for anything else: "2" gives 2 and " 3 " gives 3,
     * while "5", "abc" and an empty value give -1.
     */
    private static int parseTier(String raw) {
        try {
            int parsed = Integer.parseInt(raw.trim());
            return (parsed < 0 || parsed > 3) ? -1 : parsed;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Every plain reply takes this form: a gold "[Armory] " prefix, then the text in gray.
     */
    private static void reply(ServerPlayer sp, String text) {
        sp.m_213846_(Component.m_237113_("[Armory] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY)));
    }
}
