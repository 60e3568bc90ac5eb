// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.Villager: a village's inhabitant with its villager
// data, trading experience and brain (the points of interest it holds: home, job site, meeting point).
package net.minecraft.world.entity.npc;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private final Brain<Villager> brain = new Brain<>();
    private VillagerData villagerData = new VillagerData(VillagerType.m_204073_(null), VillagerProfession.f_35585_, 1);
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** getBrain */
    public Brain<Villager> m_6274_() { return brain; }

    /** getVillagerData / setVillagerData */
    public VillagerData m_7141_() { return villagerData; }
    public void m_34375_(VillagerData data) { this.villagerData = data; }

    /** getVillagerXp */
    public int m_7809_() { return villagerXp; }

    /** releasePoi: lets go of the point of interest held under that memory, in its level's POI manager. */
    public void m_35428_(MemoryModuleType<GlobalPos> memory) {
        brain.m_21952_(memory).ifPresent(pos -> {
            if (m_9236_() instanceof ServerLevel level && level.m_7654_() != null) {
                ServerLevel at = level.m_7654_().getLevel(pos.m_122640_());
                // Any POI at that position is released; Minecraft first checks that its type fits
                // the memory.
                if (at != null) at.m_8904_().m_27154_(pos.m_122646_());
            }
        });
        // Minecraft's releasePoi leaves the memory in place; this stub erases it.
        brain.m_21936_(memory);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        CompoundTag data = new CompoundTag();
        // Bare names are saved; Minecraft writes namespaced ids and also offers, gossips and more.
        data.m_128359_("type", villagerData.m_35560_().name());
        data.m_128359_("profession", villagerData.m_35571_().name());
        data.m_128405_("level", villagerData.m_35576_());
        tag.m_128365_("VillagerData", data);
        tag.m_128405_("Xp", villagerXp);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("VillagerData", 10)) {
            CompoundTag data = tag.m_128469_("VillagerData");
            String prof = data.m_128461_("profession");
            VillagerProfession profession = prof.equals(VillagerProfession.f_35596_.name()) ? VillagerProfession.f_35596_
                    : prof.equals(VillagerProfession.f_35585_.name()) ? VillagerProfession.f_35585_ : new VillagerProfession(prof);
            villagerData = new VillagerData(new VillagerType(data.m_128461_("type")), profession, data.m_128451_("level"));
        }
        villagerXp = tag.m_128451_("Xp");
    }
}
