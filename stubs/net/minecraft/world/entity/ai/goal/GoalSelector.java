// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector: a mob's goals by priority. Each
// tick it stops running goals that can no longer continue, starts usable goals whose control flags are free (or held
// by a less urgent interruptable goal, which it stops), then ticks the running goals.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    /** addGoal */
    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    /** removeGoal: stops it if it runs and forgets it. */
    public void m_25363_(Goal goal) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_26015_() != goal) continue;
            if (w.m_7620_()) {
                w.m_8041_();
                unlock(w);
            }
            availableGoals.remove(w);
        }
    }

    /** getAvailableGoals */
    public Set<WrappedGoal> m_148105_() { return availableGoals; }

    /** getRunningGoals */
    public Stream<WrappedGoal> m_25386_() { return new ArrayList<>(availableGoals).stream().filter(WrappedGoal::m_7620_); }

    /** tick */
    public void m_25373_() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() && !w.m_8045_()) {
                w.m_8041_();
                unlock(w);
            }
        }
        List<WrappedGoal> byPriority = new ArrayList<>(availableGoals);
        byPriority.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal w : byPriority) {
            if (w.m_7620_() || !availableGoals.contains(w) || !free(w) || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) {
                WrappedGoal holder = lockedFlags.get(f);
                if (holder != null && holder != w) {
                    holder.m_8041_();
                    unlock(holder);
                }
                lockedFlags.put(f, w);
            }
            w.m_8056_();
        }
        for (WrappedGoal w : new ArrayList<>(availableGoals)) if (w.m_7620_()) w.m_8037_();
    }

    private boolean free(WrappedGoal w) {
        for (Goal.Flag f : w.m_7684_()) {
            WrappedGoal holder = lockedFlags.get(f);
            if (holder != null && holder.m_7620_() && !holder.m_26002_(w)) return false;
        }
        return true;
    }

    private void unlock(WrappedGoal w) {
        lockedFlags.values().removeIf(h -> h == w);
    }
}
