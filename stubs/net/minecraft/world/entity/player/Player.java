// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: a player entity with its inventory, the
// menu it has open, its item cooldowns and its name; its hands and armour are slots of its inventory. Always in
// survival here (never creative or spectator).
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu */
    public AbstractContainerMenu f_36096_;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private int containerCounter;

    protected Player(Level level) {
        super(null, level);
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
        m_21051_(Attributes.f_22281_).m_22100_(1.0); // createAttributes: a player's base attack damage is 1
    }

    /** The player's name (a logged-in player has its own). */
    public String name() { return m_20149_(); }

    /** getGameProfile */
    public GameProfile m_36316_() { return new GameProfile(m_20148_(), name()); }

    @Override
    public String m_6302_() { return name(); }

    @Override
    public Component m_7755_() { return Component.m_237113_(name()); }

    /** getInventory. */
    public Inventory m_150109_() { return inventory; }

    /** getCooldowns */
    public ItemCooldowns m_36335_() { return cooldowns; }

    /** getScoreboard */
    public Scoreboard m_36329_() { return m_9236_().m_6188_(); }

    /** isCreative */
    public boolean m_7500_() { return false; }

    /** isCreative (the caller's Mojang name) */
    public boolean isCreative() { return m_7500_(); }

    /** isSpectator (the caller's Mojang name) */
    public boolean isSpectator() { return m_5833_(); }

    /** getItemBySlot: the hands and armour are the inventory's selected slot, off-hand slot and armour slots. */
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.f_35977_ < inventory.f_35974_.size() ? inventory.f_35974_.get(inventory.f_35977_) : ItemStack.f_41583_;
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - 2);
        };
    }

    /** setItemSlot: into the inventory slot that holds that equipment. */
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack put = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, put);
            case OFFHAND -> inventory.f_35976_.set(0, put);
            default -> inventory.f_35975_.set(slot.ordinal() - 2, put);
        }
    }

    /** displayClientMessage: the player is sent the message. */
    public void m_5661_(Component message, boolean actionBar) { m_213846_(message); }

    /** openMenu: the provider's menu becomes the open one. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        this.f_36096_ = menu;
        return OptionalInt.of(containerCounter);
    }

    /** interactOn: Forge's EntityInteract (a listener canceling it answers its result), then the entity's own interact. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event =
                new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return target.m_6096_(this, hand);
    }

    /** attack: Forge's AttackEntityEvent (a listener may cancel it), then a hit for the attack damage with the held item. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        for (AttributeModifier m : m_21205_().m_41638_(EquipmentSlot.MAINHAND)
                .get(Attributes.f_22281_)) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) damage += (float) m.m_22218_();
        }
        if (m_9236_() instanceof ServerLevel level && target instanceof LivingEntity living) {
            living.m_6469_(level.m_269111_().m_269075_(this), damage);
        }
    }

    /** closeContainer: back to the player's own inventory. */
    public void m_6915_() { this.f_36096_ = f_36095_; }

    /** drop: the stack as an item entity at the player's eyes, added to the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack.m_41777_());
        stack.m_41764_(0);
        m_9236_().m_7967_(item);
        return item;
    }

    /** tick: Forge's player tick events (START, END) around the living entity's tick, the main inventory's item ticks and the cooldowns. */
    @Override
    public void m_8119_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        super.m_8119_();
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            ItemStack stack = inventory.f_35974_.get(i);
            if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, m_9236_(), this, i, i == inventory.f_35977_);
        }
        cooldowns.m_41518_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }
}
