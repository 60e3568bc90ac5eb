// Stand-in for Forge's net.minecraftforge.event.ForgeEventFactory: the hooks the code calls to run
// vanilla steps the Forge way; onFinalizeSpawn finalizes a freshly made mob's spawn, onExplosionDetonate posts
// ExplosionEvent.Detonate with the explosion's blocks and entities.
package net.minecraftforge.event;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class ForgeEventFactory {
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 MobSpawnType spawnType, SpawnGroupData spawnData,
                                                 CompoundTag spawnTag) {
        return mob.m_6518_(level, difficulty, spawnType, spawnData, spawnTag);
    }

    /** The explosion's blocks (its getToBlow list) and the entities it reaches go to ExplosionEvent.Detonate. */
    public static void onExplosionDetonate(Level level, Explosion explosion, List<Entity> list, double diameter) {
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, explosion.m_46081_(), list));
    }
}
