// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsClaim: a named area of chunks owned by a
// faction, with its centre, the player who made it, its health and the parties of a siege on it; written from its
// callers in this project.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.SiegeEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;

public class RecruitsClaim {
    public static final int DEFAULT_MAX_HEALTH = 100;

    private UUID uuid;
    private String name;
    private RecruitsFaction ownerFaction;
    private ChunkPos center;
    private final List<ChunkPos> claimedChunks = new ArrayList<>();
    private RecruitsPlayerInfo playerInfo;
    private int health = DEFAULT_MAX_HEALTH;
    private int maxHealth = DEFAULT_MAX_HEALTH;
    private float siegeSpeedPercent;

    public boolean isAdmin;
    public boolean isUnderSiege;
    public boolean isRemoved;
    public final List<RecruitsFaction> attackingParties = new ArrayList<>();
    public final List<RecruitsFaction> defendingParties = new ArrayList<>();

    public RecruitsClaim(String name, RecruitsFaction ownerFaction) {
        this(UUID.randomUUID(), name, ownerFaction);
    }

    public RecruitsClaim(UUID uuid, String name, RecruitsFaction ownerFaction) {
        this.uuid = uuid;
        this.name = name;
        this.ownerFaction = ownerFaction;
    }

    public UUID getUUID() { return uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public RecruitsFaction getOwnerFaction() { return ownerFaction; }
    public void setOwnerFaction(RecruitsFaction faction) { this.ownerFaction = faction; }
    public String getOwnerFactionStringID() { return ownerFaction == null ? null : ownerFaction.getStringID(); }

    public ChunkPos getCenter() { return center; }
    public void setCenter(ChunkPos center) { this.center = center; }

    public List<ChunkPos> getClaimedChunks() { return claimedChunks; }
    public void addChunk(ChunkPos chunk) {
        if (chunk != null && !claimedChunks.contains(chunk)) claimedChunks.add(chunk);
    }
    public void removeChunk(ChunkPos chunk) { claimedChunks.remove(chunk); }
    public boolean containsChunk(ChunkPos chunk) { return chunk != null && claimedChunks.contains(chunk); }

    public RecruitsPlayerInfo getPlayerInfo() { return playerInfo; }
    public void setPlayer(RecruitsPlayerInfo info) { this.playerInfo = info; }

    public int getHealth() { return health; }
    public void setHealth(int health) { this.health = Math.max(0, Math.min(maxHealth, health)); }
    public int getMaxHealth() { return maxHealth; }
    public void resetHealth() { this.health = maxHealth; }

    public float getSiegeSpeedPercent() { return siegeSpeedPercent; }
    public void setSiegeSpeedPercent(float percent) { this.siegeSpeedPercent = percent; }

    /** Adds the faction to the given party list once. */
    public void addParty(List<RecruitsFaction> parties, RecruitsFaction faction) {
        if (faction == null) return;
        for (RecruitsFaction f : parties) {
            if (f.getStringID() != null && f.getStringID().equals(faction.getStringID())) return;
        }
        parties.add(faction);
    }

    /** The siege won: the first attacking party takes the claim, the siege ends and the claim heals. */
    public void setSiegeSuccess(ServerLevel level) {
        if (!attackingParties.isEmpty()) this.ownerFaction = attackingParties.get(0);
        this.isUnderSiege = false;
        this.siegeSpeedPercent = 0f;
        resetHealth();
        attackingParties.clear();
        defendingParties.clear();
        MinecraftForge.EVENT_BUS.post(new SiegeEvent.Success(this, level));
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", uuid);
        if (name != null) tag.m_128359_("Name", name);
        if (ownerFaction != null) tag.m_128365_("Owner", ownerFaction.toNBT());
        if (center != null) {
            tag.m_128405_("CenterX", center.f_45578_);
            tag.m_128405_("CenterZ", center.f_45579_);
        }
        ListTag chunks = new ListTag();
        for (ChunkPos c : claimedChunks) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("X", c.f_45578_);
            t.m_128405_("Z", c.f_45579_);
            chunks.add(t);
        }
        tag.m_128365_("Chunks", chunks);
        if (playerInfo != null) tag.m_128365_("Player", playerInfo.toNBT());
        tag.m_128405_("Health", health);
        tag.m_128405_("MaxHealth", maxHealth);
        tag.m_128379_("Admin", isAdmin);
        tag.m_128379_("UnderSiege", isUnderSiege);
        return tag;
    }

    public static RecruitsClaim fromNBT(CompoundTag tag) {
        RecruitsFaction owner = tag.m_128441_("Owner") ? RecruitsFaction.fromNBT(tag.m_128469_("Owner")) : null;
        RecruitsClaim claim = new RecruitsClaim(tag.m_128342_("UUID"),
                tag.m_128441_("Name") ? tag.m_128461_("Name") : null, owner);
        if (tag.m_128441_("CenterX")) claim.center = new ChunkPos(tag.m_128451_("CenterX"), tag.m_128451_("CenterZ"));
        ListTag chunks = tag.m_128437_("Chunks", 10);
        for (int i = 0; i < chunks.size(); i++) {
            CompoundTag t = chunks.m_128728_(i);
            claim.claimedChunks.add(new ChunkPos(t.m_128451_("X"), t.m_128451_("Z")));
        }
        if (tag.m_128441_("Player")) claim.playerInfo = RecruitsPlayerInfo.fromNBT(tag.m_128469_("Player"), null);
        claim.maxHealth = tag.m_128441_("MaxHealth") ? tag.m_128451_("MaxHealth") : DEFAULT_MAX_HEALTH;
        claim.health = tag.m_128441_("Health") ? tag.m_128451_("Health") : claim.maxHealth;
        claim.isAdmin = tag.m_128471_("Admin");
        claim.isUnderSiege = tag.m_128471_("UnderSiege");
        return claim;
    }
}
