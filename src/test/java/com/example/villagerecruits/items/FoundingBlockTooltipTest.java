/*
 * Starts the server, builds a stack of the founding block item and asks that item for its tooltip
 * with an empty TooltipFlag. The result must be exactly two lines, compared as plain strings. An
 * untranslated key would come out as the key itself and fail the equality.
 */
package com.example.villagerecruits.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.villagerecruits.ModItems;
import com.example.villagerecruits.TestServer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

/** The founding block's tooltip shows the text of the mod's lang file, not its keys. */
class FoundingBlockTooltipTest {

    @Test
    void theTooltipReadsTheLangFile() throws Exception {
        TestServer.start();
        ItemStack stack = new ItemStack(ModItems.VILLAGE_FOUNDING_BLOCK.get());
        List<Component> tooltip = new ArrayList<>();
        // The anonymous TooltipFlag overrides nothing, so the interface's default methods decide.
        stack.m_41720_().m_7373_(stack, TestServer.overworld(), tooltip, new TooltipFlag() {});
        assertEquals(List.of("Place it where the village centre should be: a recruit made here founds a village.",
                "An ordinary Recruit Block recruits soldiers but founds no village."),
                tooltip.stream().map(Component::getString).toList());
    }
}
