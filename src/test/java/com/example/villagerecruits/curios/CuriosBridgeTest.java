/*
 * Checks that, on a test server started without Curios, every query of the accessory bridge
 * answers false or empty and equipping changes nothing. A recruit is made from its entity type,
 * equip is called on it with a one-item stack, and both the worn slot and the stack's count are
 * checked afterwards.
 */
package com.example.villagerecruits.curios;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Without Curios the accessory bridge does nothing: no slots, nothing fits, nothing is worn. */
class CuriosBridgeTest {

    @Test
    void absentCuriosLeavesAccessoriesInert() throws Exception {
        TestServer.start();
        assertFalse(CuriosBridge.present());
        assertFalse(CuriosBridge.enabled());
        assertFalse(CuriosBridge.canEquip());
        assertTrue(CuriosBridge.recruitSlots(TestServer.overworld()).isEmpty());
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(TestServer.overworld());
        ItemStack ring = new ItemStack(Items.f_42616_);
        assertFalse(CuriosBridge.fits(ring, TestServer.overworld(), "ring"));
        CuriosBridge.equip(r, "ring", ring);
        assertTrue(CuriosBridge.worn(r, "ring").m_41619_());
        assertEquals(1, ring.m_41613_(), "the stack is not taken");
    }
}
