/*
 * Maps a recruit to one display state, each with a chat label and colour. of() tests conditions in
 * a fixed priority order and returns the first that matches: sleep, sheltering, eating, heading
 * home, morale withdrawal, retreat, then hunger. A recruit that is both asleep and hungry
 * therefore reports ASLEEP. byId turns a stored ordinal back into a state.
 */
package com.example.villagerecruits.food;

import com.example.villagerecruits.command.Morale;
import com.example.villagerecruits.sleep.RecruitSleep;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public enum RecruitStateReport
{
    FINE                ("Fine",                        ChatFormatting.GRAY),
    HUNGRY              ("Hungry",                      ChatFormatting.YELLOW),
    RETREATING          ("Retreating to heal",          ChatFormatting.GOLD),
    EATING              ("Eating",                      ChatFormatting.GREEN),
    PROTECTING          ("Protecting an injured recruit", ChatFormatting.AQUA),
    PROTECTED           ("Protected by a recruit",      ChatFormatting.BLUE),
    GOING_HOME          ("Escaping to the village",     ChatFormatting.LIGHT_PURPLE),
    STARVING            ("Starving - no rations",       ChatFormatting.RED),
    ROTATED             ("Pulled out of the line",      ChatFormatting.GOLD),
    PANICKED            ("Fled the line",               ChatFormatting.RED),
    STANDING_OFF        ("Commanding from the rear",    ChatFormatting.AQUA),
    ASLEEP              ("Asleep",                      ChatFormatting.DARK_GRAY),
    TURNING_IN          ("Turning in",                  ChatFormatting.GRAY);

    private final String label;
    private final ChatFormatting colour;

    RecruitStateReport(String label, ChatFormatting colour)
    {
        this.label = label;
        this.colour = colour;
    }

    public String label()
    {
        return label;
    }

    public ChatFormatting colour()
    {
        return colour;
    }

    /**
     * Cached once because values() builds a new array on each call. byId indexes it by ordinal, so
     * reordering the constants changes what stored ids mean.
     */
    private static final RecruitStateReport[] VALUES = values();

    public static RecruitStateReport byId(int id)
    {
        // Out-of-range ids fall back to FINE instead of throwing. With thirteen constants, -1 and
        // 13 both give FINE.
        return id < 0 || id >= VALUES.length ? FINE : VALUES[id];
    }

    public static RecruitStateReport of(AbstractRecruitEntity recruit)
    {
        if (recruit == null) return FINE;

        if (RecruitSleep.isAsleep(recruit)) return ASLEEP;
        if (RecruitSleep.isBeddingDown(recruit)) return TURNING_IN;

        if (FoodShelter.isGuarding(recruit)) return PROTECTING;
        if (FoodShelter.isSheltered(recruit)) return PROTECTED;
        if (isEating(recruit)) return EATING;

        long now = recruit.m_9236_().m_46467_();
        if (FoodRetreat.isHeadingHome(recruit, now)) return GOING_HOME;

        CompoundTag pd = recruit.getPersistentData();
        // The three flag checks only count while Morale.stillOut holds; after that the flags are
        // ignored and evaluation falls through to retreat and hunger. Commander-plus-rotated is
        // tested first, so a rotated commander shows STANDING_OFF even if it is also flagged
        // panicked.
        if (Morale.stillOut(recruit, now))
        {
            if (pd.m_128471_("VR_Commander") && pd.m_128471_("VR_Rotated")) return STANDING_OFF;
            if (pd.m_128471_("VR_Panicked")) return PANICKED;
            if (pd.m_128471_("VR_Rotated")) return ROTATED;
        }

        if (FoodRetreat.isRetreating(recruit)) return RETREATING;
        if (RecruitFoodData.wantsToEat(recruit))
        {
            // A recruit that wants to eat is HUNGRY while countFood finds at least one item, and
            // STARVING when the count is zero.
            return FoodRetreat.countFood(recruit) > 0 ? HUNGRY : STARVING;
        }

        return FINE;
    }

    private static boolean isEating(AbstractRecruitEntity recruit)
    {
        // Eating requires an active use whose item stack is non-empty and passes m_41614_.
        if (!recruit.m_6117_()) return false;
        ItemStack using = recruit.m_21211_();
        return !using.m_41619_() && using.m_41614_();
    }
}
