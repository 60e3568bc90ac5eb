/*
 * Acts as the mod's entry point. Forge builds it once with the loading context, and the
 * constructor attaches registries, config files, networking and game-event handlers in a fixed
 * order. Deferred registers and a datapack hook go on the mod event bus, while gameplay handlers,
 * this instance among them, go on the global Forge bus. Afterwards the instance reacts to three
 * server events: it registers the mod's commands when a command dispatcher is built, shuts the
 * structure placer down while the server stops, and clears faction-manager state once it has
 * stopped.
 */
package com.example.villagerecruits;

import com.example.villagerecruits.commands.ClimbTestCommand;
import com.example.villagerecruits.commands.DebugBuildCommand;
import com.example.villagerecruits.commands.DebugCombatCommand;
import com.example.villagerecruits.commands.DebugGroupTpCommand;
import com.example.villagerecruits.commands.DebugRecruitCommand;
import com.example.villagerecruits.commands.ExpansionWatchCommand;
import com.example.villagerecruits.commands.ForceAttackCommand;
import com.example.villagerecruits.commands.ForceExpansionCommand;
import com.example.villagerecruits.commands.ForceRebellionCommand;
import com.example.villagerecruits.commands.GarrisonLoanCommand;
import com.example.villagerecruits.commands.GivePointsCommand;
import com.example.villagerecruits.commands.JoinAssaultCommand;
import com.example.villagerecruits.commands.JoinDefenseCommand;
import com.example.villagerecruits.commands.SpawnerCommandEvents;
import com.example.villagerecruits.commands.TroopColumnWatchCommand;
import com.example.villagerecruits.commands.VRBoostCommand;
import com.example.villagerecruits.commands.VRCentersCommand;
import com.example.villagerecruits.commands.VillageCenterCommand;
import com.example.villagerecruits.commands.VillageEconomyCommand;
import com.example.villagerecruits.commands.VillageLeaderCommand;
import com.example.villagerecruits.commands.VrAbstractBattlesCommand;
import com.example.villagerecruits.commands.VrArmyCommand;
import com.example.villagerecruits.commands.VrBattlesCommand;
import com.example.villagerecruits.commands.VrCheatCommand;
import com.example.villagerecruits.commands.VrConfigCommand;
import com.example.villagerecruits.commands.VrContractsCommand;
import com.example.villagerecruits.commands.VrConvoyClearCommand;
import com.example.villagerecruits.commands.VrConvoyCommand;
import com.example.villagerecruits.commands.VrFrontCommand;
import com.example.villagerecruits.commands.VrIntelCommand;
import com.example.villagerecruits.commands.VrNameDexCommand;
import com.example.villagerecruits.commands.VrPlayerClaimRaidCommand;
import com.example.villagerecruits.commands.VrPurgeGhostsCommand;
import com.example.villagerecruits.commands.VrReveCommand;
import com.example.villagerecruits.commands.VrSkyCommand;
import com.example.villagerecruits.commands.VrSpecialCommand;
import com.example.villagerecruits.commands.VrStatesCommand;
import com.example.villagerecruits.commands.VrStockCommand;
import com.example.villagerecruits.commands.VrTanksCommand;
import com.example.villagerecruits.commands.VrThaiCommand;
import com.example.villagerecruits.commands.VrTroopMoveCommand;
import com.example.villagerecruits.commands.VrVersionCommand;
import com.example.villagerecruits.commands.VrWikiCommand;
import com.example.villagerecruits.config.VRClientConfig;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.RecruitVillageEvents;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.structures.VanillaStructurePlacer;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Forge finds this class through the annotation and matches the id against the mod's metadata, so
 * MODID must equal the id declared there. The deferred registers and sound locations use MODID as
 * their namespace, but the config paths below repeat it as a literal string, so renaming the id
 * means changing both.
 */
@Mod(VillageRecruitsMod.MODID)
public class VillageRecruitsMod {
    public static final String MODID = "village_recruits";

    /**
     * Everything here runs before any registry or config event fires, which is why registers and
     * configs attached here are picked up in time.
     */
    public VillageRecruitsMod(FMLJavaModLoadingContext context) {
        // FIRST: run the mod integrity check.
        com.example.villagerecruits.util.ModIntegrityCheck.runOnce();

        // The mod event bus carries loading-phase events such as registry and config events.
        // BuiltinDatapacks is registered on it as a class, so only its static subscriber methods
        // are hooked.
        var modEventBus = context.getModEventBus();

        // Register deferred registries
        ModBlocks.BLOCKS.register(modEventBus);
        // Attaching a DeferredRegister to the mod bus is what makes its entries register; if one
        // is left unattached, its RegistryObject get() calls fail. Forge fires registry events in
        // its own order, so blocks exist before the ModItems suppliers look them up, whatever the
        // order of these lines.
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        // Custom music sound events (see ModSounds + sounds.json).
        ModSounds.SOUNDS.register(modEventBus);

        // Built-in datapacks listen on the mod event bus.
        modEventBus.register(com.example.villagerecruits.world.BuiltinDatapacks.class);

        // Tidy and migrate old config files BEFORE the new config files are registered.
        com.example.villagerecruits.config.VRConfigTidy.run();

        // Runs after VRConfigTidy.run(), so it sees whatever the tidy step has left on disk.
        com.example.villagerecruits.config.VRConfigMigration.runOnce();

        // Register configs -- split into themed files under `config/village_recruits/<file>.toml`.
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.ECONOMY_SPEC,    "village_recruits/economy.toml");
        // Each COMMON spec gets its own file in a village_recruits folder inside the config
        // directory. COMMON configs load on both the physical client and a dedicated server,
        // unlike the CLIENT file below, which loads only on a client.
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.MILITARY_SPEC,    "village_recruits/military.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.POLITICS_SPEC,    "village_recruits/politics.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.BUILDING_SPEC,    "village_recruits/building.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.GENERAL_SPEC,     "village_recruits/general.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.TECHNOLOGY_SPEC,  "village_recruits/technology.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.SKY_SPEC,         "village_recruits/sky.toml");
        // CLIENT-side config.
        context.registerConfig(ModConfig.Type.CLIENT, VRClientConfig.SPEC,       "village_recruits/client.toml");

        // Register networking
        VRNetwork.register();

        // Register event bus subscribers
        MinecraftForge.EVENT_BUS.register(new RecruitVillageEvents());
        // These handlers are registered as instances, so Forge subscribes only their non-static
        // @SubscribeEvent methods. A static subscriber method in one of these classes would not be
        // called through this registration.
        MinecraftForge.EVENT_BUS.register(new SpawnerCommandEvents());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.diplomacy.EmbargoEventHandler());

        // These go on the global Forge bus, which carries server, world, player and tick events,
        // not on the mod bus used above for registries and datapacks.
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.ExtraClassesStatusMessage());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.ModIntegrityStatusMessage());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.RecruitFallDamageFix());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.DatapackReloadEvents());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.DatapackVerificationWarning());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.StaleConfigWarning());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.ExpansionDistanceWarning());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.AnimalCapWarning());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.events.RoadLevelWarning());
        // Claim and diplomacy handlers share one bus. When two of them listen to the same event at
        // equal priority, the order of registration here decides which runs first.
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.claim.PlayerLoginEvacuation());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.diplomacy.WartimePeaceLock());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.diplomacy.PlayerDiplomacyInitiator());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.diplomacy.ExternalWarPropagation());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.diplomacy.AllianceWarInbox());
        // Player claim events.
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.claim.PlayerClaimRules());
        MinecraftForge.EVENT_BUS.register(new com.example.villagerecruits.claim.PlayerClaimRaidEvents());

        // Subscribes the three annotated methods below. Without this line no commands are added
        // and neither shutdown hook runs.
        MinecraftForge.EVENT_BUS.register(this);
        // Reached only if every step above returned without throwing.
        System.out.println("[VillageRecruits] Mod initialized.");
    }

    /**
     * Fires while the server is shutting down but before it has fully stopped, so the structure
     * placer is shut down while the worlds are still loaded.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        VanillaStructurePlacer.shutdown();
    }

    /**
     * ServerStoppedEvent comes after stopping has finished. Clearing the faction manager here, and
     * not on stopping, runs it only after the worlds have been saved, and before a later server
     * can start in the same process, as when a client opens another singleplayer world.
     */
    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        VillageFactionManager.clearAll();
    }

    /**
     * Forge fires this each time a command dispatcher is built, at server start and again on a
     * datapack reload. Each register call must therefore cope with running more than once, each
     * time against a fresh dispatcher.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        VillageCenterCommand.register(event);
        ForceAttackCommand.register(event);
        JoinAssaultCommand.register(event);
        JoinDefenseCommand.register(event);
        VillageLeaderCommand.register(event);

        // Brigadier merges command nodes that share a literal, so the order of these calls matters
        // only where two classes register the same root name. In that case the later branches are
        // added to the node that already exists.
        ForceExpansionCommand.register(event);
        ExpansionWatchCommand.register(event);
        TroopColumnWatchCommand.register(event);
        VrFrontCommand.register(event);
        GarrisonLoanCommand.register(event);
        ForceRebellionCommand.register(event);

        DebugRecruitCommand.register(event);
        DebugCombatCommand.register(event);

        // Some registrars take only the dispatcher and others take the whole event. Both reach the
        // same dispatcher, but the event form can also read the build context and the command
        // selection.
        VRCentersCommand.register(event.getDispatcher());
        VrVersionCommand.register(event);
        VrCheatCommand.register(event);
        VrPurgeGhostsCommand.register(event);
        VrContractsCommand.register(event);
        VrTanksCommand.register(event.getDispatcher());
        VrSkyCommand.register(event.getDispatcher());
        VrWikiCommand.register(event.getDispatcher());
        VrNameDexCommand.register(event.getDispatcher());
        VrThaiCommand.register(event.getDispatcher());
        VrReveCommand.register(event.getDispatcher());
        VrTroopMoveCommand.register(event.getDispatcher());
        VrStatesCommand.register(event.getDispatcher());
        VrConfigCommand.register(event.getDispatcher());
        VrConvoyClearCommand.register(event.getDispatcher());
        VrConvoyCommand.register(event.getDispatcher());
        VrIntelCommand.register(event);
        VrPlayerClaimRaidCommand.register(event);
        VrBattlesCommand.register(event);
        VrArmyCommand.register(event);
        VrAbstractBattlesCommand.register(event);
        VillageEconomyCommand.register(event);
        // A fully qualified call behaves exactly like an imported one; only the way the class is
        // named differs.
        com.example.villagerecruits.commands.VillageEvolutionCommand.register(event.getDispatcher());
        ClimbTestCommand.register(event);
        DebugGroupTpCommand.register(event);
        DebugBuildCommand.register(event);
        GivePointsCommand.register(event);
        VrStockCommand.register(event);
        com.example.villagerecruits.commands.VRTestCommand.register(event);
        com.example.villagerecruits.commands.VRBuildFastCommand.register(event);
        com.example.villagerecruits.commands.VRBuildTurboCommand.register(event);
        com.example.villagerecruits.commands.VRVerifyCheckCommand.register(event);
        com.example.villagerecruits.commands.VRBuildConsentCommand.register(event);
        com.example.villagerecruits.commands.VrSetStorageCommand.register(event);
        com.example.villagerecruits.commands.VRSleepCommand.register(event);
        com.example.villagerecruits.commands.SquadDebugCommand.register(event);
        com.example.villagerecruits.commands.VrOfflineCommand.register(event);
        com.example.villagerecruits.commands.VrBuildDiagCommand.register(event);
        com.example.villagerecruits.commands.VrConnectorsCommand.register(event);
        com.example.villagerecruits.commands.VrCommandersCommand.register(event);
        com.example.villagerecruits.commands.VrProfilerCommand.register(event);
        com.example.villagerecruits.commands.VrSpawnProtectCommand.register(event);
        com.example.villagerecruits.commands.VrTechCommand.register(event);
        com.example.villagerecruits.commands.VrAutoSellCommand.register(event);
        com.example.villagerecruits.commands.VrDebugDumpCommand.register(event);
        com.example.villagerecruits.commands.VillagerStatusCommand.register(event);
        com.example.villagerecruits.commands.VillageStatusCommand.register(event);
        // An exception thrown by any register call skips the rest of this method, so every command
        // listed after it stays missing until the dispatcher is next rebuilt.
        VRBoostCommand.register(event);
        VrSpecialCommand.register(event);
        com.example.villagerecruits.commands.VrFactionCommand.register(event);
        com.example.villagerecruits.commands.VrStructureCommand.register(event);
        com.example.villagerecruits.commands.VrFixExpansionDistCommand.register(event);
        com.example.villagerecruits.commands.VrFixRoadLevelCommand.register(event);
        com.example.villagerecruits.commands.VrFixAnimalCapCommand.register(event);
        // Added after every other command. When a reload rebuilds the dispatcher, this whole list
        // runs again in the same order.
        com.example.villagerecruits.commands.VrArmoryDiagCommand.register(event);
    }
}
