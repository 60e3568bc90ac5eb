/*
 * Sets up the mod's one Forge network channel and binds each packet class listed here to a numeric
 * id, a direction, and its encode, decode and handle methods. The channel's version string comes
 * from the installed mod's version. It is read once through the mod list and then cached, and each
 * side accepts a peer only when the peer's string equals its own. register() walks a fixed list of
 * builder calls, and each call takes the next id from a shared counter. The order of those calls
 * is therefore the wire format: client and server agree only when they run the same list in the
 * same order.
 */
package com.example.villagerecruits.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state: the cache, the channel and the id counter. Every caller in the JVM
 * shares all three.
 */
public final class VRNetwork {

    /**
     * Private and empty so the class cannot be instantiated; it is used only through its static
     * members.
     */
    private VRNetwork() {}

    /**
     * Used when the mod list has no container for this mod id or the lookup throws. Two peers that
     * both fall back get the same string and still match, but a peer that read a real version will
     * not match one that fell back.
     */
    private static final String FALLBACK_PROTOCOL = "1";
    // The protocol is computed once and remembered for the life of the JVM.
    private static volatile String protocolCache = null;

    /** The mod's version string, or the fallback if it cannot be read. */
    private static String protocol() {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same value even if another thread writes the field in between.
        String p = protocolCache;
        // After the first call, every later call returns here without touching the mod list,
        // including each accept check made by the channel.
        if (p != null) return p;
        String v;
        // Looks the mod up by its id and converts its declared version with toString; that text
        // becomes the protocol. An empty Optional yields the fallback instead.
        try {
            v = ModList.get().getModContainerById("village_recruits")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse(FALLBACK_PROTOCOL);
        } catch (Throwable t) {
            // Any Throwable, errors included, is treated like a missing container, so protocol()
            // itself does not throw.
            v = FALLBACK_PROTOCOL;
        }
        // The fallback is cached too. If the first call happens before the mod list can answer,
        // the fallback stays the protocol for the rest of the JVM's life. There is no lock, so two
        // threads arriving together may both do the lookup and each write its result.
        protocolCache = v;
        return v;
    }

    /**
     * Creates the channel village_recruits:main. The first lambda supplies this side's version.
     * The second and third decide whether a version reported by the other side is acceptable, and
     * here only exact string equality passes. protocolCache is declared above this field, so its
     * explicit null initializer runs first. If it were declared below, its initializer would run
     * after this one and erase any value cached while the channel was being built.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        ResourceLocation.fromNamespaceAndPath("village_recruits", "main"),
        VRNetwork::protocol,
        v -> protocol().equals(v),
        v -> protocol().equals(v)
    );

    /**
     * Holds the next id to hand out. It starts at 0 and only grows, and nothing resets it. It is a
     * plain int with no synchronization, so ids stay consecutive only when register() runs on one
     * thread at a time.
     */
    private static int nextId = 0;
    /**
     * Post-increment returns the current value and then bumps it, so the first registration gets 0
     * and the second gets 1.
     */
    private static int next() { return nextId++; }

    /**
     * Call this once, before any message is sent. A second call would keep counting from where the
     * first stopped and give every class a new id. Each chain is registered only by its final
     * add(), but next() is evaluated first, so a chain without add() would still use up an id.
     */
    public static void register() {
        // Gets id 0, as the first registration. In this method every C2S class is registered
        // PLAY_TO_SERVER and every S2C class PLAY_TO_CLIENT. consumerNetworkThread makes handle
        // run on the network thread, so a handler that touches game state must move that work to
        // the main thread itself.
        CHANNEL.messageBuilder(C2SRequestLeaderPanel.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRequestLeaderPanel::encode)
            .decoder(C2SRequestLeaderPanel::decode)
            .consumerNetworkThread(C2SRequestLeaderPanel::handle)
            .add();

        // Gets id 1. Whatever encode writes, decode must read back in the same order and with the
        // same types, because the receiver has only the id and the raw bytes.
        CHANNEL.messageBuilder(S2CLeaderPanelData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CLeaderPanelData::encode)
            .decoder(S2CLeaderPanelData::decode)
            .consumerNetworkThread(S2CLeaderPanelData::handle)
            .add();

        CHANNEL.messageBuilder(C2SLeaderPanelAction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SLeaderPanelAction::encode)
            .decoder(C2SLeaderPanelAction::decode)
            .consumerNetworkThread(C2SLeaderPanelAction::handle)
            .add();

        CHANNEL.messageBuilder(S2CThaiFlushData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CThaiFlushData::encode)
            .decoder(S2CThaiFlushData::decode)
            .consumerNetworkThread(S2CThaiFlushData::handle)
            .add();

        CHANNEL.messageBuilder(C2SThaiFlushAction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SThaiFlushAction::encode)
            .decoder(C2SThaiFlushAction::decode)
            .consumerNetworkThread(C2SThaiFlushAction::handle)
            .add();

        CHANNEL.messageBuilder(S2CReveData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CReveData::encode)
            .decoder(S2CReveData::decode)
            .consumerNetworkThread(S2CReveData::handle)
            .add();

        CHANNEL.messageBuilder(C2SReveAction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SReveAction::encode)
            .decoder(C2SReveAction::decode)
            .consumerNetworkThread(C2SReveAction::handle)
            .add();

        CHANNEL.messageBuilder(C2SReveLoadout.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SReveLoadout::encode)
            .decoder(C2SReveLoadout::decode)
            .consumerNetworkThread(C2SReveLoadout::handle)
            .add();

        // Gets id 8. Inserting a registration anywhere above the end shifts the id of every later
        // one by one. Both sides must then run the new list, and the version check enforces that
        // only if the mod version string changed as well.
        CHANNEL.messageBuilder(C2SRequestOverview.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRequestOverview::encode)
            .decoder(C2SRequestOverview::decode)
            .consumerNetworkThread(C2SRequestOverview::handle)
            .add();
        CHANNEL.messageBuilder(S2COverviewData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2COverviewData::encode)
            .decoder(S2COverviewData::decode)
            .consumerNetworkThread(S2COverviewData::handle)
            .add();
        CHANNEL.messageBuilder(S2CMarkerData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CMarkerData::encode)
            .decoder(S2CMarkerData::decode)
            .consumerNetworkThread(S2CMarkerData::handle)
            .add();
        CHANNEL.messageBuilder(C2SCommandAttack.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SCommandAttack::encode)
            .decoder(C2SCommandAttack::decode)
            .consumerNetworkThread(C2SCommandAttack::handle)
            .add();
        CHANNEL.messageBuilder(C2SCommandBuild.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SCommandBuild::encode)
            .decoder(C2SCommandBuild::decode)
            .consumerNetworkThread(C2SCommandBuild::handle)
            .add();
        CHANNEL.messageBuilder(C2SCommandScout.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SCommandScout::encode)
            .decoder(C2SCommandScout::decode)
            .consumerNetworkThread(C2SCommandScout::handle)
            .add();
        CHANNEL.messageBuilder(C2SCommandMoveTroops.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SCommandMoveTroops::encode)
            .decoder(C2SCommandMoveTroops::decode)
            .consumerNetworkThread(C2SCommandMoveTroops::handle)
            .add();
        CHANNEL.messageBuilder(C2SCommandTeleport.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SCommandTeleport::encode)
            .decoder(C2SCommandTeleport::decode)
            .consumerNetworkThread(C2SCommandTeleport::handle)
            .add();
        CHANNEL.messageBuilder(C2SRequestMaterials.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRequestMaterials::encode)
            .decoder(C2SRequestMaterials::decode)
            .consumerNetworkThread(C2SRequestMaterials::handle)
            .add();
        CHANNEL.messageBuilder(S2CFactoryData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CFactoryData::encode)
            .decoder(S2CFactoryData::decode)
            .consumerNetworkThread(S2CFactoryData::handle)
            .add();
        CHANNEL.messageBuilder(S2CMaterialsData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CMaterialsData::encode)
            .decoder(S2CMaterialsData::decode)
            .consumerNetworkThread(S2CMaterialsData::handle)
            .add();
        CHANNEL.messageBuilder(C2SRequestTech.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRequestTech::encode)
            .decoder(C2SRequestTech::decode)
            .consumerNetworkThread(C2SRequestTech::handle)
            .add();
        CHANNEL.messageBuilder(S2CWikiData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CWikiData::encode)
            .decoder(S2CWikiData::decode)
            .consumerNetworkThread(S2CWikiData::handle)
            .add();
        CHANNEL.messageBuilder(S2CTechData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CTechData::encode)
            .decoder(S2CTechData::decode)
            .consumerNetworkThread(S2CTechData::handle)
            .add();
        CHANNEL.messageBuilder(C2STechAction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2STechAction::encode)
            .decoder(C2STechAction::decode)
            .consumerNetworkThread(C2STechAction::handle)
            .add();
        CHANNEL.messageBuilder(C2SRequestArmory.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRequestArmory::encode)
            .decoder(C2SRequestArmory::decode)
            .consumerNetworkThread(C2SRequestArmory::handle)
            .add();
        CHANNEL.messageBuilder(S2CArmoryData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CArmoryData::encode)
            .decoder(S2CArmoryData::decode)
            .consumerNetworkThread(S2CArmoryData::handle)
            .add();
        CHANNEL.messageBuilder(C2SArmoryAction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SArmoryAction::encode)
            .decoder(C2SArmoryAction::decode)
            .consumerNetworkThread(C2SArmoryAction::handle)
            .add();
        CHANNEL.messageBuilder(S2CFactionEditorData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CFactionEditorData::encode)
            .decoder(S2CFactionEditorData::decode)
            .consumerNetworkThread(S2CFactionEditorData::handle)
            .add();
        CHANNEL.messageBuilder(C2SSaveFaction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SSaveFaction::encode)
            .decoder(C2SSaveFaction::decode)
            .consumerNetworkThread(C2SSaveFaction::handle)
            .add();
        // Gets id 28, the last one before the tech editor section, which starts at 29 with
        // S2CTechEditorData.
        CHANNEL.messageBuilder(C2SDeleteFaction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SDeleteFaction::encode)
            .decoder(C2SDeleteFaction::decode)
            .consumerNetworkThread(C2SDeleteFaction::handle)
            .add();
        // -------- TECH EDITOR --------
        CHANNEL.messageBuilder(S2CTechEditorData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CTechEditorData::encode)
            .decoder(S2CTechEditorData::decode)
            .consumerNetworkThread(S2CTechEditorData::handle)
            .add();
        CHANNEL.messageBuilder(C2SSaveTech.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SSaveTech::encode)
            .decoder(C2SSaveTech::decode)
            .consumerNetworkThread(C2SSaveTech::handle)
            .add();
        CHANNEL.messageBuilder(C2SDeleteTech.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SDeleteTech::encode)
            .decoder(C2SDeleteTech::decode)
            .consumerNetworkThread(C2SDeleteTech::handle)
            .add();
        // Gets id 32, the last of the tech editor group. The structure editor group that follows
        // takes ids 33 to 36.
        CHANNEL.messageBuilder(S2CEditorResult.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CEditorResult::encode)
            .decoder(S2CEditorResult::decode)
            .consumerNetworkThread(S2CEditorResult::handle)
            .add();
        // -------- STRUCTURE EDITOR --------
        CHANNEL.messageBuilder(S2CStructureEditorData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CStructureEditorData::encode)
            .decoder(S2CStructureEditorData::decode)
            .consumerNetworkThread(S2CStructureEditorData::handle)
            .add();
        CHANNEL.messageBuilder(C2SStructureSelection.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SStructureSelection::encode)
            .decoder(C2SStructureSelection::decode)
            .consumerNetworkThread(C2SStructureSelection::handle)
            .add();
        CHANNEL.messageBuilder(C2SSaveStructure.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SSaveStructure::encode)
            .decoder(C2SSaveStructure::decode)
            .consumerNetworkThread(C2SSaveStructure::handle)
            .add();
        CHANNEL.messageBuilder(C2SStructureAction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SStructureAction::encode)
            .decoder(C2SStructureAction::decode)
            .consumerNetworkThread(C2SStructureAction::handle)
            .add();
        // -------- MERCHANT --------
        CHANNEL.messageBuilder(S2CMerchantData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CMerchantData::encode)
            .decoder(S2CMerchantData::decode)
            .consumerNetworkThread(S2CMerchantData::handle)
            .add();
        // Gets id 38. The merchant messages run from S2CMerchantData at 37 through
        // C2SMerchantAutoSell at 48, counting the one-message storage, policy and emerald sections
        // in between. The section comments have no effect on numbering.
        CHANNEL.messageBuilder(C2SMerchantTrade.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantTrade::encode)
            .decoder(C2SMerchantTrade::decode)
            .consumerNetworkThread(C2SMerchantTrade::handle)
            .add();
        CHANNEL.messageBuilder(C2SMerchantBuy.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantBuy::encode)
            .decoder(C2SMerchantBuy::decode)
            .consumerNetworkThread(C2SMerchantBuy::handle)
            .add();
        CHANNEL.messageBuilder(C2SMerchantOrder.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantOrder::encode)
            .decoder(C2SMerchantOrder::decode)
            .consumerNetworkThread(C2SMerchantOrder::handle)
            .add();
        CHANNEL.messageBuilder(C2SMerchantOffer.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantOffer::encode)
            .decoder(C2SMerchantOffer::decode)
            .consumerNetworkThread(C2SMerchantOffer::handle)
            .add();
        CHANNEL.messageBuilder(C2SMerchantSetPrice.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantSetPrice::encode)
            .decoder(C2SMerchantSetPrice::decode)
            .consumerNetworkThread(C2SMerchantSetPrice::handle)
            .add();
        CHANNEL.messageBuilder(C2SMerchantDeposit.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantDeposit::encode)
            .decoder(C2SMerchantDeposit::decode)
            .consumerNetworkThread(C2SMerchantDeposit::handle)
            .add();
        CHANNEL.messageBuilder(C2SMerchantSetReserve.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantSetReserve::encode)
            .decoder(C2SMerchantSetReserve::decode)
            .consumerNetworkThread(C2SMerchantSetReserve::handle)
            .add();
        // -------- MERCHANT STORAGE --------
        CHANNEL.messageBuilder(C2SMerchantWithdraw.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantWithdraw::encode)
            .decoder(C2SMerchantWithdraw::decode)
            .consumerNetworkThread(C2SMerchantWithdraw::handle)
            .add();
        // -------- MERCHANT POLICY --------
        CHANNEL.messageBuilder(C2SMerchantSetRecruitTax.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantSetRecruitTax::encode)
            .decoder(C2SMerchantSetRecruitTax::decode)
            .consumerNetworkThread(C2SMerchantSetRecruitTax::handle)
            .add();
        // -------- MERCHANT EMERALD TRADE --------
        CHANNEL.messageBuilder(C2SMerchantSetEmeraldFloor.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantSetEmeraldFloor::encode)
            .decoder(C2SMerchantSetEmeraldFloor::decode)
            .consumerNetworkThread(C2SMerchantSetEmeraldFloor::handle)
            .add();
        CHANNEL.messageBuilder(C2SMerchantAutoSell.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMerchantAutoSell::encode)
            .decoder(C2SMerchantAutoSell::decode)
            .consumerNetworkThread(C2SMerchantAutoSell::handle)
            .add();
        // -------- CONTRACTS --------
        CHANNEL.messageBuilder(S2CContractData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CContractData::encode)
            .decoder(S2CContractData::decode)
            .consumerNetworkThread(S2CContractData::handle)
            .add();
        // Gets id 50; S2CContractData just above is 49.
        CHANNEL.messageBuilder(C2SContractAction.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SContractAction::encode)
            .decoder(C2SContractAction::decode)
            .consumerNetworkThread(C2SContractAction::handle)
            .add();
        // -------- RALLY RECRUITS --------
        CHANNEL.messageBuilder(C2SRallyRecruits.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRallyRecruits::encode)
            .decoder(C2SRallyRecruits::decode)
            .consumerNetworkThread(C2SRallyRecruits::handle)
            .add();
        // -------- WIKI REMINDER --------
        CHANNEL.messageBuilder(S2CWikiReminder.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CWikiReminder::encode)
            .decoder(S2CWikiReminder::decode)
            .consumerNetworkThread(S2CWikiReminder::handle)
            .add();
        CHANNEL.messageBuilder(C2SWikiOpened.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SWikiOpened::encode)
            .decoder(C2SWikiOpened::decode)
            .consumerNetworkThread(C2SWikiOpened::handle)
            .add();
        // -------- LEADER BANNER --------
        CHANNEL.messageBuilder(S2CLeaderBanner.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CLeaderBanner::encode)
            .decoder(S2CLeaderBanner::decode)
            .consumerNetworkThread(S2CLeaderBanner::handle)
            .add();
        // -------- MUSIC STATE --------
        CHANNEL.messageBuilder(S2CMusicState.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CMusicState::encode)
            .decoder(S2CMusicState::decode)
            .consumerNetworkThread(S2CMusicState::handle)
            .add();
        // -------- RECRUIT FOOD --------
        CHANNEL.messageBuilder(C2SRequestRecruitFood.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRequestRecruitFood::encode)
            .decoder(C2SRequestRecruitFood::decode)
            .consumerNetworkThread(C2SRequestRecruitFood::handle)
            .add();
        // Gets id 57; C2SRequestRecruitFood above is 56. The C2S and S2C classes named
        // GroupHoldLine below are separate registrations, with ids 58 and 60, and each has its own
        // direction.
        CHANNEL.messageBuilder(S2CRecruitFood.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CRecruitFood::encode)
            .decoder(S2CRecruitFood::decode)
            .consumerNetworkThread(S2CRecruitFood::handle)
            .add();
        // -------- COMANDO AGRUPADO (hold the line) --------
        CHANNEL.messageBuilder(C2SGroupHoldLine.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SGroupHoldLine::encode)
            .decoder(C2SGroupHoldLine::decode)
            .consumerNetworkThread(C2SGroupHoldLine::handle)
            .add();
        // -------- ESTADOS DE RECLUTAS --------
        CHANNEL.messageBuilder(S2CRecruitStates.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CRecruitStates::encode)
            .decoder(S2CRecruitStates::decode)
            .consumerNetworkThread(S2CRecruitStates::handle)
            .add();
        // -------- HOLD LINE (cliente) --------
        CHANNEL.messageBuilder(S2CGroupHoldLine.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CGroupHoldLine::encode)
            .decoder(S2CGroupHoldLine::decode)
            .consumerNetworkThread(S2CGroupHoldLine::handle)
            .add();
        // Gets id 61. Only the order of the calls fixes ids, so moving a section as a block
        // renumbers everything it passes over, and both sides must then get the same build.
        CHANNEL.messageBuilder(C2SSetNoRetreat.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SSetNoRetreat::encode)
            .decoder(C2SSetNoRetreat::decode)
            .consumerNetworkThread(C2SSetNoRetreat::handle)
            .add();
        // -------- GUERRA ABSTRACTA --------
        CHANNEL.messageBuilder(S2CAbstractBattleData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CAbstractBattleData::encode)
            .decoder(S2CAbstractBattleData::decode)
            .consumerNetworkThread(S2CAbstractBattleData::handle)
            .add();
        // Gets id 63; S2CAbstractBattleData just above is 62.
        CHANNEL.messageBuilder(C2SRequestAbstractBattle.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRequestAbstractBattle::encode)
            .decoder(C2SRequestAbstractBattle::decode)
            .consumerNetworkThread(C2SRequestAbstractBattle::handle)
            .add();
        CHANNEL.messageBuilder(C2SCommandPrepareArmy.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SCommandPrepareArmy::encode)
            .decoder(C2SCommandPrepareArmy::decode)
            .consumerNetworkThread(C2SCommandPrepareArmy::handle)
            .add();
        // Gets id 65, the last registration, so the channel ends up with 66 messages numbered 0 to
        // 65 and nextId is left at 66. Adding new registrations after this one is the only change
        // that keeps every existing id the same.
        CHANNEL.messageBuilder(C2SCommandArmyDestination.class, next(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SCommandArmyDestination::encode)
            .decoder(C2SCommandArmyDestination::decode)
            .consumerNetworkThread(C2SCommandArmyDestination::handle)
            .add();
    }
}
