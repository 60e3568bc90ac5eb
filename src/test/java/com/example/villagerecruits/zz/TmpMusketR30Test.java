package com.example.villagerecruits.zz;

import static org.junit.jupiter.api.Assertions.*;
import java.util.Optional;
import com.example.villagerecruits.TestServer;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class TmpMusketR30Test {
    @Test
    void fires() throws Exception {
        System.setProperty("standin.mods", "musketmod");
        TestServer.start();
        var level = TestServer.overworld();
        net.minecraft.server.Main.input("/tp 9000 -60 8990");
        CrossBowmanEntity r = ModEntityTypes.CROSSBOWMAN.get().m_20615_(level);
        r.m_6034_(9000.5, -60, 9000.5);
        r.setOwnerUUID(Optional.of(TestServer.player().m_20148_()));
        r.setIsOwned(true);
        r.setFollowState(2);
        level.m_7967_(r);
        r.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("musketmod", "musket"))));
        Cow cow = new Cow(EntityType.f_20557_, level);
        cow.m_6034_(9000.5, -60, 9012.5);
        level.m_7967_(cow);
        r.m_6710_(cow);
        for (int i = 0; i < 8; i++) { TestServer.ticks(10); System.out.println("MUSK " + i + " hp=" + cow.m_21223_() + " alive=" + cow.m_6084_() + " tag=" + r.m_21205_().m_41783_() + " item=" + r.m_21205_() + " rpos=" + r.m_20183_() + " cow=" + cow.m_20183_()); }
    }
}
