// Stand-in for the Recruits mod's com.talhanation.recruits.SiegeEvent: the Forge events of a siege on a claim
// (start and tick may be cancelled; end; success); written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsClaim;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class SiegeEvent extends Event {
    private final RecruitsClaim claim;
    private final ServerLevel level;

    public SiegeEvent(RecruitsClaim claim, ServerLevel level) {
        this.claim = claim;
        this.level = level;
    }

    public RecruitsClaim getClaim() { return claim; }
    public ServerLevel getLevel() { return level; }

    @Cancelable
    public static class Start extends SiegeEvent {
        public Start(RecruitsClaim claim, ServerLevel level) { super(claim, level); }
    }

    @Cancelable
    public static class Tick extends SiegeEvent {
        public Tick(RecruitsClaim claim, ServerLevel level) { super(claim, level); }
    }

    public static class End extends SiegeEvent {
        public End(RecruitsClaim claim, ServerLevel level) { super(claim, level); }
    }

    public static class Success extends SiegeEvent {
        public Success(RecruitsClaim claim, ServerLevel level) { super(claim, level); }
    }
}
