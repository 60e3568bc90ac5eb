package com.example.villagerecruits.armory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.ArmoryItemPicker;
import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With the Curios and JEI stand-ins loaded: the armory's accessories column is worn by the troops, and the picker offers every item. */
class ArmoryStandInsTest {

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("standin.mods", "all");
        TestServer.start();
    }

    @Test
    void anAccessoryPinnedInTheArmoryIsWornByTheCommander() {
        ServerLevel level = TestServer.overworld();
        assertEquals(List.of("necklace", "back", "belt", "ring"), CuriosBridge.recruitSlots(level));
        assertTrue(CuriosBridge.fits(new ItemStack(Items.f_42415_), level, "ring"));
        assertFalse(CuriosBridge.fits(new ItemStack(Items.f_42415_), level, "necklace"), "a diamond is no necklace");

        VillageFaction faction = TestServer.foundVillage(new BlockPos(500, 64, 500), 1);
        CommanderEntity commander = ModEntityTypes.PATROL_LEADER.get().m_20615_(level);
        commander.m_6034_(503.5, 64, 500.5);
        level.m_7967_(commander);
        GearKey key = ArmoryAccess.keyFor(level, faction, commander, VillageEquipmentTiers.bestTierFor(faction));
        GearSet set = ArmoryAccess.editableGear(faction, key);
        set.curioList("ring").add("minecraft:diamond");
        ArmoryAccess.storeGear(level, faction, key, set);

        VillageRecruitEvolution.applyArmoryPins(level, faction, commander);
        ItemStack ring = CuriosBridge.worn(commander, "ring");
        assertEquals(Items.f_42415_, ring.m_41720_());
        assertEquals(1, ring.m_41613_());
        assertTrue(CuriosBridge.worn(commander, "necklace").m_41619_());
    }

    @Test
    void withJeiThePickerOffersItemsThePlayerDoesNotCarry() {
        List<String> picked = new ArrayList<>();
        ArmoryItemPicker picker = new ArmoryItemPicker("Ring", s -> s.m_41720_() == Items.f_42415_, picked::add, () -> null);
        picker.m_6375_(-80, 31, 0); // the first cell of the grid
        assertEquals(List.of("minecraft:diamond"), picked);
    }
}
