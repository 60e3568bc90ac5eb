/*
 * Summons a bowman and a crossbowman by console input and checks that each holds its weapon type.
 * Each is then set on a cow, which must be hurt or dead after 60 ticks.
 */
package com.example.villagerecruits.entities;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.villagerecruits.TestServer;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;

import org.junit.jupiter.api.Test;

/** Summoned bowmen and crossbowmen come with their weapons and shoot a target with them. */
class ArmedRecruitsTest {

    static AbstractRecruitEntity summon(String kind, int x) {
        // Each recruit appears at y -60 and z 9000, near where the test puts the player.
        Main.input("/summon recruits:" + kind + " " + x + " -60 9000");
        List<Component> all = TestServer.player().receivedMessages();
        // The newest message the player received must end in "(id N)"; N is the entity id used to
        // fetch the recruit from the overworld.
        Matcher id = Pattern.compile("\\(id (\\d+)\\)$").matcher(all.get(all.size() - 1).getString());
        assertTrue(id.find(), all.get(all.size() - 1).getString());
        return (AbstractRecruitEntity) TestServer.overworld().m_6815_(Integer.parseInt(id.group(1)));
    }

    @Test
    void summonedBowmenAndCrossbowmenShootTheirTargetsWithTheirWeapons() throws Exception {
        TestServer.start();
        Main.input("/tp 9000 -60 8990");
        AbstractRecruitEntity bowman = summon("bowman", 8990);
        AbstractRecruitEntity crossbowman = summon("crossbowman", 9010);
        assertInstanceOf(BowItem.class, bowman.m_21205_().m_41720_());
        assertInstanceOf(CrossbowItem.class, crossbowman.m_21205_().m_41720_());
        for (AbstractRecruitEntity shooter : List.of(bowman, crossbowman)) {
            Cow cow = new Cow(EntityType.f_20557_, TestServer.overworld());
            // The cow stands ten blocks from its shooter along z.
            cow.m_6034_(shooter.m_20185_(), -60, shooter.m_20189_() + 10);
            TestServer.overworld().m_7967_(cow);
            // Each shooter is owned by the test player and given follow state 2 before the cow is
            // made its target.
            shooter.setOwnerUUID(Optional.of(TestServer.player().m_20148_()));
            shooter.setIsOwned(true);
            shooter.setFollowState(2);
            shooter.m_6710_(cow);
            TestServer.ticks(60);
            assertTrue(!cow.m_6084_() || cow.m_21223_() < cow.m_21233_(), shooter + " hit nothing");
        }
    }
}
