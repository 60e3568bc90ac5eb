// Stand-in for the Recruits mod's com.talhanation.recruits.RecruitEvent: the Forge events of a recruit being hired
// or dismissed by a player, both cancelable; written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class RecruitEvent extends Event {
    private final AbstractRecruitEntity recruit;
    private final Player player;

    public RecruitEvent(AbstractRecruitEntity recruit, Player player) {
        this.recruit = recruit;
        this.player = player;
    }

    public AbstractRecruitEntity getRecruit() { return recruit; }
    public Player getPlayer() { return player; }

    @Cancelable
    public static class Hired extends RecruitEvent {
        public Hired(AbstractRecruitEntity recruit, Player player) { super(recruit, player); }
    }

    @Cancelable
    public static class Dismissed extends RecruitEvent {
        public Dismissed(AbstractRecruitEntity recruit, Player player) { super(recruit, player); }
    }
}
