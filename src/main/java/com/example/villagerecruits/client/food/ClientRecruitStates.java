package com.example.villagerecruits.client.food;

import com.example.villagerecruits.food.RecruitStateReport;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces a recruit's name tag with a state label taken from the last state table received.
 *
 * <p>The table is replaced wholesale on each {@link #accept}.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "village_recruits", value = Dist.CLIENT)
public final class ClientRecruitStates {
    private ClientRecruitStates() {}

    private static Map<Integer, Byte> states = new HashMap<>();

    public static void accept(Map<Integer, Byte> incoming) {
        states = incoming == null ? new HashMap<>() : new HashMap<>(incoming);
    }

    public static void clear() {
        states = new HashMap<>();
    }

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (states.isEmpty()) return;
        Byte id = states.get(event.getEntity().m_19879_());
        if (id == null) return;
        RecruitStateReport state = RecruitStateReport.byId(id);
        event.setContent(Component.m_237113_(state.label()).m_130940_(state.colour()));
        // Force the tag to render with the replaced content.
        event.setResult(Event.Result.ALLOW);
    }
}
