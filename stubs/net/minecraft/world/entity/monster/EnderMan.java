// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.EnderMan: an enderman. While it carries nothing it
// now and then (one chance in 20 a tick, as vanilla) takes a block beside it (within a block of its feet, the ground
// under it too) that an enderman can hold (here the dirt and sand tags' blocks), once Forge's mob-griefing event lets
// it (DENY leaves the block; ALLOW or DEFAULT take it): the block goes (air) and the enderman carries it.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.eventbus.api.Event;

public class EnderMan extends Monster implements NeutralMob {
    /** The block it carries, or null. */
    private BlockState carried;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    /** registerGoals: taking a block. */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(11, new EndermanTakeBlockGoal(this));
    }

    /** EnderMan.EndermanTakeBlockGoal: takes a block an enderman can hold from beside it. */
    static class EndermanTakeBlockGoal extends Goal {
        private final EnderMan enderman;

        EndermanTakeBlockGoal(EnderMan enderman) {
            this.enderman = enderman;
        }

        /** canUse: carrying nothing, allowed by Forge's mob-griefing event, and the chance. */
        @Override
        public boolean m_8036_() {
            if (enderman.carried != null) return false;
            EntityMobGriefingEvent event = new EntityMobGriefingEvent(enderman);
            MinecraftForge.EVENT_BUS.post(event);
            if (event.getResult() == Event.Result.DENY) return false;
            return enderman.m_217043_().m_188503_(20) == 0;
        }

        /** tick: a block within a block of its feet; one it can hold goes and is carried. */
        @Override
        public void m_8037_() {
            Level level = enderman.m_9236_();
            BlockPos pos = enderman.m_20183_().m_7918_(enderman.m_217043_().m_188503_(3) - 1,
                    enderman.m_217043_().m_188503_(3) - 1, enderman.m_217043_().m_188503_(3) - 1);
            BlockState state = level.m_8055_(pos);
            if (!state.m_204336_(BlockTags.f_144274_) && !state.m_204336_(BlockTags.f_13029_)) return;
            level.m_7471_(pos, false);
            enderman.carried = state.m_60734_().m_49966_();
        }
    }
}
