// Stand-in for Forge's net.minecraftforge.event.ForgeEventFactory: the hooks the code calls to run
// vanilla steps the Forge way; onFinalizeSpawn finalizes a freshly made mob's spawn.
package net.minecraftforge.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

public class ForgeEventFactory {
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 MobSpawnType spawnType, SpawnGroupData spawnData,
                                                 CompoundTag spawnTag) {
        return mob.m_6518_(level, difficulty, spawnType, spawnData, spawnTag);
    }
}
