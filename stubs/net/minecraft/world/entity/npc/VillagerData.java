// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerData: a villager's style, profession and
// level; changing one gives a new value.
package net.minecraft.world.entity.npc;

public final class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    /** getType / getProfession / getLevel */
    public VillagerType m_35560_() { return type; }
    public VillagerProfession m_35571_() { return profession; }
    public int m_35576_() { return level; }

    /** setType / setProfession / setLevel */
    public VillagerData m_35567_(VillagerType type) { return new VillagerData(type, profession, level); }
    public VillagerData m_35565_(VillagerProfession profession) { return new VillagerData(type, profession, level); }
    public VillagerData m_35561_(int level) { return new VillagerData(type, profession, level); }

    @Override
    public String toString() { return "VillagerData{" + type + ", " + profession + ", " + level + "}"; }
}
