/*
 * Lets the player choose one item from a paged grid of 9 by 5 cells and reports the choice as an
 * armory id. The constructor builds the list once: every registered item when JEI is loaded, else
 * the player's inventory slots, filtered by accepts and deduplicated by armory id. Rendering draws
 * the current page, a click turns the mouse position into a list index, and every way of closing
 * (pick, Back button or close key) replaces this screen with the one back supplies.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.armory.ArmoryIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Browses items (only those {@code accepts} lets through, when given) in a paged
 * grid: with JEI every registered item, without it only what the player carries. A click hands the item's armory id to {@code onPick}
 * and returns to the screen {@code back} supplies; Escape returns without a pick.
 */
@OnlyIn(Dist.CLIENT)
public class ArmoryItemPicker extends Screen {
    /**
     * A page holds COLS * ROWS = 45 items; each cell is 18 pixels and the icon is drawn 1 pixel
     * inside it.
     */
    private static final int COLS = 9, ROWS = 5, CELL = 18;

    private final Predicate<ItemStack> accepts;
    private final Consumer<String> onPick;
    private final Supplier<Screen> back;
    /**
     * Filled only in the constructor, so the grid does not follow later inventory changes while
     * the screen is open.
     */
    private final List<ItemStack> items = new ArrayList<>();
    private int page = 0;

    public ArmoryItemPicker(String title, Predicate<ItemStack> accepts, Consumer<String> onPick,
                            Supplier<Screen> back) {
        super(Component.m_237113_(title));
        this.accepts = accepts;
        this.onPick = onPick;
        this.back = back;
        // Without a client player the list stays empty and the screen shows "Nothing fits here.".
        List<ItemStack> offered = new ArrayList<>();
        if (ModList.get().isLoaded("jei")) {
            for (Item item : ForgeRegistries.ITEMS.getValues()) offered.add(new ItemStack(item));
        } else {
            Minecraft mc = Minecraft.m_91087_();
            Inventory carried = mc == null || mc.f_91074_ == null ? null : mc.f_91074_.m_150109_();
            for (int i = 0; carried != null && i < carried.m_6643_(); i++) offered.add(carried.m_8020_(i));
        }
        // The filter runs before the dedup and the first stack seen for an id is kept, so two
        // slots holding the same item show once.
        Set<String> seen = new HashSet<>();
        for (ItemStack stack : offered) {
            if (stack.m_41619_()) continue;
            if (accepts != null && !accepts.test(stack)) continue;
            if (seen.add(idOf(stack))) items.add(stack);
        }
    }

    /** The armory id of what the stack holds; "" for an empty stack. */
    public static String idOf(ItemStack stack) {
        return ArmoryIds.idOf(stack);
    }

    private int gridLeft() { return f_96543_ / 2 - COLS * CELL / 2; }
    private int gridTop() { return Math.max(30, f_96544_ / 2 - ROWS * CELL / 2); }
    /**
     * Ceiling division with at least one page, so the wrap-around modulo in the buttons never
     * divides by zero; 46 items give (46 + 44) / 45 = 2 pages.
     */
    private int pages() { return Math.max(1, (items.size() + COLS * ROWS - 1) / (COLS * ROWS)); }

    @Override
    protected void m_7856_() {
        int y = gridTop() + ROWS * CELL + 6;
        // Previous wraps backwards: on page 0 of 2, (0 - 1 + 2) % 2 = 1, the last page.
        m_142416_(new ExtendedButton(gridLeft(), y, 20, 20, Component.m_237113_("<"),
                b -> page = (page - 1 + pages()) % pages()));
        m_142416_(new ExtendedButton(gridLeft() + COLS * CELL - 20, y, 20, 20, Component.m_237113_(">"),
                b -> page = (page + 1) % pages()));
        m_142416_(new ExtendedButton(f_96543_ / 2 - 30, y + 24, 60, 20, Component.m_237113_("Back"),
                b -> m_7379_()));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Math.floor rather than a cast, so a click 5 pixels left of the grid gives column -1 and
        // is rejected instead of truncating to column 0.
        int col = (int) Math.floor((mx - gridLeft()) / CELL);
        int row = (int) Math.floor((my - gridTop()) / CELL);
        if (col >= 0 && col < COLS && row >= 0 && row < ROWS) {
            int index = page * COLS * ROWS + row * COLS + col;
            // Empty cells on the last page fall through to super, so the buttons below still get
            // their clicks.
            if (index < items.size()) {
                // The pick is handed over before closing, so the screen back then builds can
                // already show the new choice.
                onPick.accept(idOf(items.get(index)));
                m_7379_();
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Background first, then title, icons and page text; super draws the buttons last, on top.
        m_280273_(g);
        g.m_280137_(f_96547_, f_96539_.getString(), f_96543_ / 2, gridTop() - 20, 0xFFD700);
        int start = page * COLS * ROWS;
        for (int i = 0; i < COLS * ROWS && start + i < items.size(); i++) {
            g.m_280480_(items.get(start + i), gridLeft() + (i % COLS) * CELL + 1, gridTop() + (i / COLS) * CELL + 1);
        }
        g.m_280137_(f_96547_, items.isEmpty() ? "Nothing fits here." : (page + 1) + "/" + pages(),
                f_96543_ / 2, gridTop() + ROWS * CELL + 12, 0xAAAAAA);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public void m_7379_() {
        // back.get() is called on each close, so it may build a fresh screen every time.
        if (f_96541_ != null) f_96541_.m_91152_(back.get());
    }

    @Override
    public boolean m_7043_() { return false; }
}
