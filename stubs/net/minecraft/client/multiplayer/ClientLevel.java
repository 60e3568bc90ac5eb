// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: the level as the client sees it
// (a client-side Level), with its own scoreboard, and the biomes and game time the server tells it.
package net.minecraft.client.multiplayer;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final Scoreboard scoreboard = new Scoreboard();
    private final Function<BlockPos, Holder<Biome>> biomes;

    /** @param biomes the biome at each position, as the server sent it */
    public ClientLevel(ResourceKey<Level> dimension, Function<BlockPos, Holder<Biome>> biomes) {
        super(dimension, true);
        this.biomes = biomes;
    }

    /** setGameTime: the game time the server sent. */
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** getBiome. */
    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return biomes.apply(pos);
    }

    /** getScoreboard. */
    @Override
    public Scoreboard m_6188_() {
        return scoreboard;
    }
}
