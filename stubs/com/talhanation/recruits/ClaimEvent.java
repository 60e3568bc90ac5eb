// Stand-in for the Recruits mod's com.talhanation.recruits.ClaimEvent: the Forge events of a claim being created or
// changed (cancelable) and removed; written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsClaim;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ClaimEvent extends Event {
    private final RecruitsClaim claim;
    private final ServerLevel level;

    public ClaimEvent(RecruitsClaim claim, ServerLevel level) {
        this.claim = claim;
        this.level = level;
    }

    public RecruitsClaim getClaim() { return claim; }
    public ServerLevel getLevel() { return level; }

    @Cancelable
    public static class Updated extends ClaimEvent {
        private final boolean isNew;

        public Updated(RecruitsClaim claim, ServerLevel level, boolean isNew) {
            super(claim, level);
            this.isNew = isNew;
        }

        public boolean isNew() { return isNew; }
    }

    public static class Removed extends ClaimEvent {
        public Removed(RecruitsClaim claim, ServerLevel level) { super(claim, level); }
    }
}
