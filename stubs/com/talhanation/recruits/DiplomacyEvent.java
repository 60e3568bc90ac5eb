// Stand-in for the Recruits mod's com.talhanation.recruits.DiplomacyEvent: the Forge event of one faction's
// relation towards another changing; written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

public class DiplomacyEvent extends Event {
    private final ServerLevel level;

    public DiplomacyEvent(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() { return level; }

    public static class RelationChanged extends DiplomacyEvent {
        private final String factionA;
        private final String factionB;
        private final DiplomacyStatus oldStatus;
        private final DiplomacyStatus newStatus;

        public RelationChanged(ServerLevel level, String factionA, String factionB,
                               DiplomacyStatus oldStatus, DiplomacyStatus newStatus) {
            super(level);
            this.factionA = factionA;
            this.factionB = factionB;
            this.oldStatus = oldStatus;
            this.newStatus = newStatus;
        }

        public String getFactionA() { return factionA; }
        public String getFactionB() { return factionB; }
        public DiplomacyStatus getOldStatus() { return oldStatus; }
        public DiplomacyStatus getNewStatus() { return newStatus; }
    }
}
