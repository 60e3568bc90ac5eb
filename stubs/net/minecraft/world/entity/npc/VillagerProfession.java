// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerProfession: a villager's job.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {
    /** none */
    public static final VillagerProfession f_35585_ = new VillagerProfession("none");
    /** nitwit */
    public static final VillagerProfession f_35596_ = new VillagerProfession("nitwit");

    @Override
    public String toString() { return name; }
}
