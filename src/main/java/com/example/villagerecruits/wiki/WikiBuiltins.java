/*
 * Builds the addon's in-game help pages as fixed data and stores each one through
 * WikiRegistry.put, so the registry holds one WikiEntry per page once register() has run. Every
 * entry is made from seven arguments in the same order: an id, a category string, a title, a mod
 * id string, a summary, an integer and a List.of WikiTab. Each tab wraps the block list that
 * blocks() copies out of its arguments. The class keeps no state of its own: register() calls the
 * private builders in a fixed sequence, and each builder works only through its put calls. A
 * page's section comes from its category argument, not from the builder method that registers it.
 */
package com.example.villagerecruits.wiki;

import java.util.ArrayList;
import java.util.List;

/// The addon's built-in wiki pages: feature pages plus one page per compatible mod.
public final class WikiBuiltins {

    /**
     * Keeps the class from being instantiated. Every member is static and the class is final, so
     * this empty private constructor is the only one, and nothing in the class calls it.
     */
    private WikiBuiltins() {}

    /**
     * Entry point for the whole class. It runs each builder exactly once, top to bottom, and
     * returns nothing. Across the ten builders there are 33 put calls, and every id passed is
     * distinct, so no call here reuses an earlier call's key. Nothing in this method tracks
     * whether it has already run, so a second call repeats all 33 puts; the effect of that depends
     * on WikiRegistry.put. The builders share no variables, so reordering the calls below changes
     * only the order in which entries reach the registry.
     */
    public static void register() {
        // Registers the single introductory page under the basics category. Because it is called
        // first, its put comes before every other entry in the class.
        basics();
        // Registers the second basics-category page, the personal companion page. Unlike the
        // introductory page, it passes a non-empty summary and a non-zero integer argument.
        thaiFlush();
        // The bulk of the content, with fourteen entries. Twelve use the addon category and two,
        // the rations and restless-nights pages, use basics, so the method name does not say where
        // any one page is filed.
        addon();
        // Registers one addon page with a non-empty mod id. The sky page registered in addon() and
        // the aircraft page registered in mods() pass the same mod id string.
        flightEconomy();
        // Registers one addon page with three tabs. The changes page later restates the same rule
        // in brief and sends readers here by this page's title.
        pickingASide();
        // Registers one addon page with three tabs. The music section of the changes page repeats
        // the three slider names, so renaming a slider means editing both entries.
        battleMusic();
        // Registers one addon page that has a single tab and a non-empty summary, like the
        // founding page registered next.
        villagePerish();
        // Registers one addon page with a single tab. The changes page also describes the founding
        // block and its recipe, so a recipe change touches strings in two builders.
        villageFounding();
        // Registers eleven entries: ten under the mods category, plus the modern-uniform page,
        // which is filed under addon even though it is built here.
        mods();
        // Runs last and registers the only changes-category entry, which has two tabs.
        changes();
    }

    // -- basics: things that affect an ordinary game ------------------------------

    private static void thaiFlush() {
        // Files the companion page under basics, with a summary and an integer argument of 65, and
        // four tabs: Companion, Storage & food, Group armory and Recruiting. Every figure in the
        // prose is a literal written into a string: the 108-slot store split into two 54-slot
        // pages, 3 wheat per bread, 24 leather or 24 metal per armor set plus 2 more and a stick
        // for a melee sword, and the two-and-a-half-minute return. Nothing in this class reads or
        // checks these numbers, so when the underlying rule changes, the matching sentence here
        // must be edited by hand to stay true.
        WikiRegistry.put(new WikiEntry("village_recruits:thai_flush", "basics", "Thai_Flush", "",
                "Complete the Leaders tab of the Champions index to unlock a persistent personal companion, quartermaster and army armorer.", 65, List.of(
                new WikiTab("Companion", blocks(
                        WikiBlock.heading("Unlock every village leader name"),
                        WikiBlock.text("Thai_Flush appears beside you when every name in \u00a7fChampions > Leaders\u00a77 has been discovered. He belongs to you even if you belong to no faction, follows across dimensions, fights to protect you and carries the same combat powers as a village leader."),
                        WikiBlock.text("He cannot be assigned to an army group. His diamond armor and bow cannot be replaced, never wear out, and are restored for free if another system removes them."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Death and travel"),
                        WikiBlock.text("Thai_Flush drops nothing when killed and returns after \u00a7f2 minutes 30 seconds\u00a77. His special storage is separate from his body and is never dropped or erased."),
                        WikiBlock.text("If you die while he is alive, the respawn chat contains a clickable \u00a7f[Respawn on Thai_Flush]\u00a77 option. You respawn normally first; the button then teleports you to him, even in another dimension."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Disabling him"),
                        WikiBlock.text("The button at the bottom of \u00a7fChampions > Leaders\u00a77 safely dismisses or recalls him. Storage and army settings remain. If a future update adds leader names, he is dismissed until those new names are discovered too; nothing in storage is lost."))),
                new WikiTab("Storage & food", blocks(
                        WikiBlock.heading("Right-click Thai_Flush"),
                        WikiBlock.text("His management screen opens every feature. \u00a7fStorage\u00a77 is a private 108-slot store, split into two 54-slot pages, that survives his death, dismissal, logout and a Namedex relock."),
                        WikiBlock.text("Put emeralds, wheat and armory materials there. These supplies are Thai's alone: village stockpiles and your own inventory are not silently charged."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Feeding armies"),
                        WikiBlock.text("Put wheat in either storage page. With \u00a7fFeed troops\u00a77 enabled, Thai turns \u00a7f3 wheat into one bread\u00a77 for a group member that has no bread. He supplies every one of your groups while wheat lasts. His own food is free."))),
                new WikiTab("Group armory", blocks(
                        WikiBlock.heading("A doctrine for each army"),
                        WikiBlock.text("Use the arrows around the group name to choose one of your Recruits army groups. Melee, bow and crossbow troops each have an independent tier. Clicking advances it; Shift-clicking goes back."),
                        WikiBlock.text("\u00a7fOff\u00a77 changes nothing. \u00a7fLeather\u00a77 consumes 24 leather for armor; melee troops also use 2 cobblestone and 1 stick for a stone sword. \u00a7fIron\u00a77 and \u00a7fDiamond\u00a77 consume 24 of that material for armor, plus 2 more and a stick for a melee sword."),
                        WikiBlock.text("Thai only upgrades a troop below the selected tier. He never charges again for a set the soldier already wears."))),
                new WikiTab("Recruiting", blocks(
                        WikiBlock.heading("Automatic reinforcement"),
                        WikiBlock.text("Every army chooses a troop type, a \u00a7fBuy when at/below\u00a77 number and a higher \u00a7fStop at\u00a77 number. When Auto-buy is on and the group falls to the low mark, Thai buys until the stop mark or until emeralds or recruit capacity run out."),
                        WikiBlock.text("He buys through the leader of the faction you currently belong to from anywhere in the world. The price and member tax are exactly the normal leader-hiring price, and the tax reaches that faction's merchant. A faction leader remains tax-exempt."),
                        WikiBlock.text("Thai still follows and serves factionless players, but automatic recruitment pauses while you have no faction. It resumes with the same settings after you join one."))))));
    }

    /**
     * Builds the music page. Its text quotes three player sliders and five server keys under
     * [battles], together with the defaults 200, 120 and 48 blocks. It also states two zero cases:
     * a range of 0 means anywhere, and a retaliation radius of 0 removes that case. All of these
     * are typed into the strings, so a renamed key or a changed default elsewhere leaves this page
     * wrong until the wording follows.
     */
    private static void battleMusic() {
        WikiRegistry.put(new WikiEntry("village_recruits:battle_music", "addon", "Battle & Village Music", "",
                "", 0, List.of(
                new WikiTab("How it works", blocks(
                        WikiBlock.text("This addon brings its own music. When a fight your faction is in begins, or when you walk into a village, a track fades in and Minecraft's own music steps aside. When you leave - or the fight ends - it fades back out and the normal soundtrack picks up where it left off."),
                        WikiBlock.text("Nothing else is silenced. Swords, arrows, footsteps and voices all carry on as usual."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Battle music"),
                        WikiBlock.text("A \u00a7fskirmish or field battle\u00a77 between your faction and another, a \u00a7fsiege or assault\u00a77 whichever side of it you are on, or the \u00a7fdefence\u00a77 of one of your own villages."),
                        WikiBlock.text("Only the \u00a7ftwo sides\u00a77 hear it, and only within \u00a7f200 blocks\u00a77 - the same rule and the same distance as the bar at the top of the screen. If you are in neither faction but have \u00a7fpicked a side\u00a77 in that fight, you hear it too."),
                        WikiBlock.text("It also plays when a village is \u00a7fangry at you personally\u00a77. Hit a village's soldiers and they come after you, war or no war, and that is a battle whether or not anybody declared one - so the town theme gives way while they are hunting you. \u00a78Outrun them and the music stops."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Village music"),
                        WikiBlock.text("Standing inside a village you are \u00a7fnot at war with\u00a77 - your own, an ally's, or a stranger's. If you belong to no faction that means every village in the world, since you are at war with nobody."),
                        WikiBlock.text("It covers the whole village, out to \u00a7f120 blocks\u00a77 from the centre - as far as its roads and outermost buildings ever reach, so the music lasts as long as the town does."),
                        WikiBlock.text("\u00a78Land somebody has simply drawn a claim around is not a village and plays nothing."),
                        WikiBlock.text("\u00a78A village whose faction you are fighting gives you silence - and if a battle is happening there, the battle track always wins."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Night music"),
                        WikiBlock.text("A village after dark plays a \u00a7fdifferent track\u00a77 from the same village at noon. It swaps the moment night falls, and back again at dawn."),
                        WikiBlock.text("There is \u00a7fone\u00a77 night track and it simply runs until morning - no swapping about in the middle of the night. It has its \u00a7fown slider\u00a77, so you can keep the day music and silence the night one, or the other way round."),
                        WikiBlock.text("\u00a78A thunderstorm does not count as night, however dark it gets."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("It changes track"),
                        WikiBlock.text("A track plays through \u00a7ftwice\u00a77 and then a different one of the same kind takes over, so a long siege is not the same ninety seconds a dozen times over. \u00a78The night track is the exception - there is only one, so it just keeps going."))),
                new WikiTab("Turning it off", blocks(
                        WikiBlock.heading("Options > Music & Sound Options"),
                        WikiBlock.text("There are \u00a7fthree\u00a77 sliders in there, in with the other volumes: \u00a7fBattle Music\u00a77, \u00a7fVillage Music\u00a77 and \u00a7fNight Music\u00a77. Drag any of them to \u00a7fOFF\u00a77 and you will never hear that one again; anywhere in between just makes it quieter."),
                        WikiBlock.text("They are \u00a7fseparate\u00a77 on purpose - you can keep the battle music and silence the town ambience, keep the nights and lose the days, or any other combination."),
                        WikiBlock.text("They are \u00a7fyours\u00a77. Nobody else on the server is affected, and they are remembered between sessions."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("It is not the Music slider"),
                        WikiBlock.text("Turning Minecraft's \u00a7fMusic\u00a77 slider off does \u00a7enot\u00a77 turn these off, and that is on purpose - plenty of people play with the soundtrack off and would still want to hear a battle start."),
                        WikiBlock.text("\u00a7fMaster Volume\u00a77 does apply, as it does to everything."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("For server owners"),
                        WikiBlock.text("\u00a7f[battles] battleMusic\u00a77 and \u00a7f[battles] villageMusic\u00a77 in \u00a7fmilitary.toml\u00a77 remove either half for everyone. \u00a78Prefer the sliders - those are per-player choices, these are decisions for the whole server."),
                        WikiBlock.text("\u00a7f[battles] battleMusicRange\u00a77 sets how close to a fight a player must be. \u00a7f200\u00a77 by default; \u00a7f0\u00a77 means anywhere, so the music would follow your war rather than your position."),
                        WikiBlock.text("\u00a7f[battles] villageMusicRadius\u00a77 sets how far from a village centre still counts as being in it. \u00a7f120\u00a77 by default, which is how far a village's own works reach."),
                        WikiBlock.text("\u00a7f[battles] retaliationMusicRadius\u00a77 sets how close an angry garrison has to be to keep the battle track playing. \u00a7f48\u00a77 by default; \u00a7f0\u00a77 removes that case."))),
                new WikiTab("Careful", blocks(
                        WikiBlock.heading("You have to be near a fight"),
                        WikiBlock.text("Being in one of the two factions is not enough on its own - you must be within \u00a7f200 blocks\u00a77 of it, the same distance the bar at the top of the screen uses. The music arrives with the bar and means the same thing: this one is yours, and you are in it."),
                        WikiBlock.text("\u00a78A server can change that with battleMusicRange - set to 0 you would hear every battle your faction fights, anywhere in the world."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Quiet between tracks is normal"),
                        WikiBlock.text("Minecraft's soundtrack has long gaps between tracks at the best of times. Silence for a while after you leave a village or win a battle is that gap, not something broken."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Where the music came from"),
                        WikiBlock.text("All five tracks are \u00a7fCC0\u00a77 (public domain) from \u00a7fOpenGameArt.org\u00a77: Battle Theme A and Town Theme by \u00a7fcynicmusic\u00a77, Epic Boss Battle by \u00a7fJuhani Junkala\u00a77, A New Town, and Rising Moon at night."),
                        WikiBlock.text("\u00a78They were re-encoded and turned DOWN to sit at the same loudness as Minecraft's own music, which most game music is mastered far louder than."))))));
    }

    /**
     * Builds the side-picking page, filed under addon. Several of its rules are counts stated only
     * in the prose: the first blow decides, three swings at civilians commit you, and a hit on a
     * soldier commits you at once. The changes page restates part of this and also names the
     * battles.commitmentLeaveDistance key, so a change to these rules needs edits in two builders.
     */
    private static void pickingASide() {
        // Has three tabs: How it works, What you get out of it and Careful. The first two open
        // with a text block and bring in a heading only after a spacer, while the third opens with
        // a heading. Headings are just another block in the list, so a tab may start with either
        // kind. The pointer to the standing page is written as a menu path inside the text, not as
        // that entry's id, so it has to be kept in step with that page's title by hand.
        WikiRegistry.put(new WikiEntry("village_recruits:picking_a_side", "addon", "Picking a Side in a Battle", "",
                "", 0, List.of(
                new WikiTab("How it works", blocks(
                        WikiBlock.text("Two villages are fighting - a \u00a7fbattle in the field\u00a77, or a \u00a7fsiege\u00a77. You are standing in it and you belong to neither."),
                        WikiBlock.text("\u00a7fHit a soldier of one side and you have joined the other.\u00a77 That is the whole rule. The \u00a7ffirst\u00a77 blow decides, so joining is a decision, not something you can flick back and forth by swinging at whoever is closest."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("What changes the moment you commit"),
                        WikiBlock.text("\u00a7aYour blows on your new side do nothing\u00a77 - and theirs on you do nothing either. You cannot cut down the men you are fighting for, and their arrows will not find your back."),
                        WikiBlock.text("\u00a7cThe side you hit comes for you\u00a77, and for any recruits you brought with you."),
                        WikiBlock.text("A \u00a7fbar at the top of the screen\u00a77 shows the two sides, even though you belong to neither faction."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Your troops are in it with you"),
                        WikiBlock.text("Everything above covers the recruits you \u00a7fhired\u00a77 as well as your own body. You joined the battle with your company. Their blows on your side are stopped too, and the enemy treats them as it treats you."))),
                new WikiTab("What you get out of it", blocks(
                        WikiBlock.text("If the side you fought for \u00a7fwins\u00a77, and you are \u00a7fstill there\u00a77 when it does, that faction remembers it: you gain \u00a7fstanding\u00a77 with them. Check it with \u00a7f/vrcontracts standing\u00a77."),
                        WikiBlock.text("It is paid \u00a7fonce for the fight\u00a77, never per kill - so there is nothing to grind at a border skirmish. You have to be near the fight at the end; committing with one arrow and walking away earns nothing."),
                        WikiBlock.text("\u00a77Standing opens a faction's Noble contracts, its shop and eventually its gates. See \u00a7fThe Addon > Contracts and Standing\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Losing costs you nothing"),
                        WikiBlock.text("Back the wrong side and you simply gain nothing. You took the risk; there is no penalty on top of having been on the losing end of a battle."))),
                new WikiTab("Careful", blocks(
                        WikiBlock.heading("Civilians count, slowly"),
                        WikiBlock.text("One misplaced swing at a \u00a7fvillager or a worker\u00a77 will not enlist you. \u00a7fThree\u00a77 will - and it counts across different people, so finishing one off is not a free pass to start on the next."),
                        WikiBlock.text("\u00a78A soldier commits you immediately. Only civilians get the allowance."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("If you are already in a faction"),
                        WikiBlock.text("You are on \u00a7fyour own side\u00a77 from the start and nothing can put you on the other one. No stray arrow can commit you against your own village."),
                        WikiBlock.text("\u00a78You are not paid standing for defending your own village - standing measures what an \u00a7foutsider\u00a77 has done for a faction."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("It ends with the fight"),
                        WikiBlock.text("A commitment lasts for \u00a7fthat fight only\u00a77. When the battle or the siege resolves you are free again - free to take the other side's contracts, or to fight against them tomorrow."))))));
    }

    /**
     * Builds the introductory page. It holds one entry with three tabs, and only the last tab has
     * a heading; the first two are plain text and spacer blocks.
     */
    private static void basics() {
        // The id is village_recruits:first_hour even though the method is named basics. The id
        // string, not the method name, is what reaches the registry, so looking this page up by
        // key needs the id. The join phrase is quoted inside the text with escaped double quotes,
        // and the 40-block answer radius appears only in prose. The command tab lists five
        // commands as literal strings, so adding or renaming a command means editing this list;
        // nothing here is derived from the command registrations.
        WikiRegistry.put(new WikiEntry("village_recruits:first_hour", "basics", "Your First Hour", "",
                "", 0, List.of(
                new WikiTab("What this is", blocks(
                        WikiBlock.text("Every village in the world is a FACTION. It has a treasury, an army, opinions about its neighbours, and it builds itself up without you."),
                        WikiBlock.text("Villagers and recruits are assigned to the nearest village by their BED. That is the whole rule, and everything else - who pays them, who they fight for, whose walls they build - follows from it."),
                        WikiBlock.spacer(),
                        WikiBlock.text("You can ignore all of it and play normally. Villages will grow, trade and go to war whether or not you take part."))),
                new WikiTab("Joining a village", blocks(
                        WikiBlock.text("Stand near a village centre and say in chat:"),
                        WikiBlock.text("\u00a7f\"I would like to join your army\""),
                        WikiBlock.text("\u00a77The nearest village within 40 blocks answers. Walking into a claim that will have you also prints the invitation once."),
                        WikiBlock.spacer(),
                        WikiBlock.text("You do not have to join anything. Staying FACTIONLESS is a playable role: you can take contracts from any village's Noble, run a service station, and rob what you like - see the pages on those."))),
                new WikiTab("Commands", blocks(
                        WikiBlock.heading("Worth knowing"),
                        WikiBlock.text("\u00a7f/vrwiki \u00a77- this book."),
                        WikiBlock.text("\u00a7f/vrconfig \u00a77- what the server has turned on."),
                        WikiBlock.text("\u00a7f/vrcontracts \u00a77- your standing with every faction, and why."),
                        WikiBlock.text("\u00a7f/vrsky stations \u00a77- your service stations and what they earn."),
                        WikiBlock.text("\u00a7f/vrconvoy \u00a77- convoys on the road right now."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a77Most commands are open to everybody. The ones that change the world for other people are the operator's."))))));
    }

    // -- addon: what this mod itself brings ---------------------------------------

    private static void flightEconomy() {
        // Files under addon with a non-empty mod id, a summary and the integer 6. The summary is
        // joined from two literals with +. Java folds constant string concatenation into one
        // string at compile time, so there is no runtime cost, but the trailing space after the
        // first fragment is what keeps the two words apart. The three tabs cover fuel burn, engine
        // upgrades and the wartime throttle. The 40% to 30% break-off range is text only.
        WikiRegistry.put(new WikiEntry("village_recruits:flight_economy",
                "addon", "Fuel, Upgrades & Urgency", "immersive_aircraft",
                "With Immersive Aircraft installed, villages fly freight - and that freight burns coal, "
                        + "priced by what is bolted to the airframe and by whether there is a war on.", 6, List.of(
                new WikiTab("Burning fuel", blocks(
                        WikiBlock.text("A civilian air convoy pays for the distance it flies, in coal blocks out of its boiler and its pilot's pack."),
                        WikiBlock.text("A full load carries a freighter a few thousand blocks. Once it is down to somewhere between \u00a7f40%\u00a77 and \u00a7f30%\u00a77 it breaks off and looks for somewhere to buy more - see \u00a7fService Stations\u00a77."),
                        WikiBlock.text("\u00a77Each flight has its own point in that range, so an aerodrome's freighters do not all arrive at one deck at once."),
                        WikiBlock.text("\u00a77Short hops cost almost nothing. Long hauls are what make a station on the route worth building."),
                        WikiBlock.spacer(),
                        WikiBlock.text("A thirsty flight compares what each station will COST it: the fee, plus the detour to get there. Undercut the pad down the road and the traffic comes to you - unless you are so far off the route that the fuel eats the saving."))),
                new WikiTab("Upgrades", blocks(
                        WikiBlock.text("What you bolt to an airframe changes how a village flies it. The numbers are read from the aircraft mod itself, so a datapack that retunes them retunes this too."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7fNether Engine\u00a77 - much faster, much thirstier."),
                        WikiBlock.text("\u00a7fEco Engine\u00a77 - slower, and drinks very little."),
                        WikiBlock.text("\u00a7fSteel Boiler\u00a77 - faster, thirstier."),
                        WikiBlock.text("\u00a7fIndustrial Gears\u00a77 - same speed, less fuel."),
                        WikiBlock.spacer(),
                        WikiBlock.text("Engine changes shorten the journey estimate, so a fitted freighter is genuinely on a tighter schedule and a slow one is given the time it needs."))),
                new WikiTab("Wartime", blocks(
                        WikiBlock.text("A village at war - or sending to somebody at war - flies its freight \u00a7cHARD\u00a77. It arrives sooner and burns a great deal more coal, because a convoy that lands after the siege is decided delivered nothing."),
                        WikiBlock.text("When nothing anywhere is at war, freight is flown \u00a7aEASY\u00a77: slower, and cheaper to run."),
                        WikiBlock.spacer(),
                        WikiBlock.text("Short journeys are always flown normally - there is nothing to gain either way over a few hundred blocks."),
                        WikiBlock.text("\u00a77The throttle is chosen when the convoy leaves and does not change mid-flight. \u00a7f/vrsky flights\u00a77 shows it."))))));
    }

    /**
     * Each put in this method stands on its own: the entries share no variables, so one can be
     * removed or moved to another builder without touching its neighbours. The category argument
     * of each call, not its position in this method, decides the section it joins.
     */
    private static void addon() {
        // The factions page, with two tabs, an empty mod id and summary, and the integer 0. It
        // mentions Intelligence by name in the prose; that page is registered a few calls below
        // under the title Scouting & Intelligence. The second tab states the player-leader rule
        // only as text: the AI proposes and the leader decides, and refusing a call to arms
        // differs from ignoring it.
        WikiRegistry.put(new WikiEntry("village_recruits:factions", "addon", "Factions & War", "", "", 0, List.of(
                new WikiTab("How a village thinks", blocks(
                        WikiBlock.text("A village decides for itself who to befriend and who to attack, from how strong it is, how rich it is, and who is nearest. It will not attack somewhere it has never found - see Intelligence."),
                        WikiBlock.text("A faction that loses its capital may SPLIT. One that is badly run long enough may see a secondary village REBEL and break away as a new faction, already at war with it."))),
                new WikiTab("If you lead one", blocks(
                        WikiBlock.text("A player faction is not run by the AI. Nothing declares war, accepts an alliance or answers a call to arms without its leader - the AI proposes and the leader decides."),
                        WikiBlock.text("Refusing an ally's call to arms breaks the alliance. Ignoring it does not."))))));
        // The Off Duty page, with three tabs and the integer 1. The first tab quotes the
        // three-quarters sleeping cap and the rule that officers never sleep. The Resting tab
        // gives healing as 1 heart every 5 seconds and names two config keys,
        // sleep.garrisonSleepEvictVillagers and sleep.garrisonSleepEnabled. The changes page
        // repeats these limits and refers back here by the title Off Duty, so renaming the title
        // or changing a limit needs edits there as well.
        WikiRegistry.put(new WikiEntry("village_recruits:garrison_sleep", "addon", "Off Duty", "", "", 1, List.of(
                new WikiTab("Soldiers sleep", blocks(
                        WikiBlock.text("A village's off-duty soldiers go to bed. They never decide to on their own - the village sends them - and they are up the instant anything happens."),
                        WikiBlock.text("\u00a78This is mostly about PERFORMANCE, and it is worth knowing why. Nearly everything a soldier costs the server is his thinking: looking around, choosing a target, working out where to walk. A sleeping one does none of it. A large village at peace used to cost the same as one under siege."),
                        WikiBlock.text("\u00a7cBEDS ARE THE LIMIT.\u00a77 A village sleeps as many men as it has beds, and no more, so barracks buy you frames as well as population. At most three quarters of a garrison sleeps at once - the rest are the watch - and OFFICERS never sleep."))),
                new WikiTab("Waking up", blocks(
                        WikiBlock.text("They wake for: a blow, the village being attacked, you talking to them, and being sent anywhere - a battle, a convoy, a march. \u00a7cBeing asleep never stops a soldier being mustered.\u00a77 He is woken as he is picked."),
                        WikiBlock.text("A wandering zombie is \u00a78not \u00a77an attack and will not wake a village. A soldier who gets hungry in bed gets up to eat, if he has rations."),
                        WikiBlock.text("\u00a78They keep their gear on, and the armoury can re-equip a man in his bed, so nobody wakes up under-dressed."))),
                new WikiTab("Resting", blocks(
                        WikiBlock.text("A sleeping soldier heals \u00a7c1 heart every 5 seconds\u00a77. That is how a garrison recovers between wars without you doing anything about it."),
                        WikiBlock.text("\u00a78It is paid for out of his rations, like every other point of health in this mod - a fed soldier recovers in his sleep and a starving one does not. One more reason to keep the granary full."),
                        WikiBlock.text("\u00a78A soldier with no bed of his own may turn a VILLAGER out of one. He will never take another soldier's. Turn that off with sleep.garrisonSleepEvictVillagers, or the whole feature off with sleep.garrisonSleepEnabled."))))));
        // The only addon-category page with five tabs, and it uses the integer 1. It points
        // readers to /vrfront, /vrstates and the [command] section of military.toml. The changes
        // page refers to it as The Chain of Command, so renaming the title leaves that reference
        // stale. The four orders are separate text blocks, not data, so adding a fifth order means
        // adding a block and changing the tab title, which names the count.
        WikiRegistry.put(new WikiEntry("village_recruits:chain_of_command", "addon", "The Chain of Command", "", "", 1, List.of(
                new WikiTab("Somebody is in charge", blocks(
                        WikiBlock.text("A village no longer fights as one crowd that charges whatever it can see. It fights as a \u00a7fchain of command\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7fCommanders\u00a77 see the enemy and report what is there - how many, and \u00a7fwhat they are carrying\u00a77. \u00a7fThe leader\u00a77 reads those reports and tells each commander what to do about his part of the fight. \u00a7fSoldiers\u00a77 do as they are told."),
                        WikiBlock.spacer(),
                        WikiBlock.text("The reports are weighed by \u00a7fgear\u00a77, not by head count. Four knights in diamond are not four villagers with sticks, and a leader who could not tell them apart marched out to meet the knights. A \u00a7fplayer\u00a77 counts for several soldiers on his own - you heal, you leave, you come back, and you bring friends."),
                        WikiBlock.spacer(),
                        WikiBlock.text("If the leader is dead, the \u00a7fstrongest surviving commander\u00a77 takes the job until a permanent leader exists again."))),
                new WikiTab("The four orders", blocks(
                        WikiBlock.text("\u00a7fClose with them\u00a77 - the group is strong enough to win, so it goes and wins."),
                        WikiBlock.text("\u00a7fStand off and shoot\u00a77 - a group of archers does not charge. It picks a distance and holds it."),
                        WikiBlock.text("\u00a7fHold the line\u00a77 - stand between them and the village and let them come. This is the old behaviour against an enemy who is trying to draw the garrison out."),
                        WikiBlock.text("\u00a7fKeep away\u00a77 - this group cannot win, so it does not fight. Four soldiers do not stop a war party by walking into it one at a time."),
                        WikiBlock.spacer(),
                        WikiBlock.text("The leader also \u00a7fmoves soldiers between commanders\u00a77. A captain who has been told to keep his distance gives men to one who is fighting, and a squad whose commander has been killed is shared out rather than left standing."),
                        WikiBlock.text("\u00a78The healthiest men are sent, never the wounded - reinforcing a losing line with casualties loses both."))),
                new WikiTab("His own life comes first", blocks(
                        WikiBlock.text("A recruit follows his orders. He does not follow them off a cliff."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7fPulled out\u00a77 - his commander sends him back to eat and heal while he is still fighting fit enough to obey, and he returns when he is patched up. This is discipline, not a retreat."),
                        WikiBlock.text("\u00a7fFled the line\u00a77 - badly hurt, he goes whether he was told to or not, and without needing rations. He is running, not eating."),
                        WikiBlock.text("\u00a7fGone\u00a77 - nearly dead in a fight that is \u00a7falready lost\u00a77, he leaves the village for good and walks to the nearest one that is not at war with his own. He arrives as an ordinary recruit with his gear; a \u00a7fcommander\u00a77 who runs arrives \u00a7fdemoted\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.text("Both halves are needed for that last one. A wounded man in a battle he is \u00a7fwinning\u00a77 does not run."),
                        WikiBlock.spacer(),
                        WikiBlock.text("Only so many may be out of the line at once. Everybody in a line gets hurt at about the same rate, and without a limit a whole garrison would step back in the same moment - which is not a fighting retreat, it just looks like the village vanishing. Men who are \u00a7fabout to die\u00a77 are never made to wait their turn."))),
                new WikiTab("Commanders and your own troops", blocks(
                        WikiBlock.text("A commander at half health \u00a7fstops leading from the front\u00a77. He is not running and he is not disobeying - his men carry on with their orders, he simply stops being the body in reach of the enemy."),
                        WikiBlock.text("Below that he \u00a7frefuses his orders\u00a77 and pulls his squad back. He also does this when most of his men are dead, however healthy he is himself - a captain watching his squad be destroyed does not need to be wounded to know it."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7fThis is not just for defence.\u00a77 An attacking force gets a commander too - the strongest man sent, replaced by the strongest survivor if he falls - and so do field battles and sieges, on both sides."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eYour own recruits are not part of this.\u00a77 Recruits \u00a7fyou\u00a77 own take no orders from a village leader, never desert you, and keep exactly the fall-back-and-heal behaviour they already had. The garrison of a village your faction owns is a different thing: those are village soldiers and the whole system applies, desertion included."))),
                new WikiTab("Watching it happen", blocks(
                        WikiBlock.text("Almost all of this is invisible. A leader weighing two forces and a leader doing nothing look identical from ten blocks away."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7f/vrfront on\u00a77 starts writing the decisions down. \u00a7f/vrfront\u00a77 reads back what has been decided near you - \u00a7fboth sides\u00a77, oldest first, which at a siege is the point. \u00a7f/vrfront off\u00a77 stops."),
                        WikiBlock.text("\u00a78It is off by default and off again after a restart, because recording it is not free."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7f/vrstates\u00a77 labels each recruit with what he is doing, and now tells apart \u00a7fPulled out of the line\u00a77 (obeying), \u00a7fFled the line\u00a77 (not obeying) and \u00a7fCommanding from the rear\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.text("Everything above is tunable in \u00a7fconfig/village_recruits/military.toml\u00a77 under \u00a7f[command]\u00a77 - including turning desertion off, or the whole system off."))))));
        // The scouting page, with three tabs and the integer 1. The party size, a scout plus four
        // escorts, and the wait of a couple of minutes between sends appear only in prose. The
        // final tab names /vrintel. Like every command mentioned in this class, it is only a
        // string, and nothing here checks that the command exists.
        WikiRegistry.put(new WikiEntry("village_recruits:intelligence", "addon", "Scouting & Intelligence", "", "", 1, List.of(
                new WikiTab("You cannot attack what you have not found", blocks(
                        WikiBlock.text("A village will not march on somewhere it has never scouted. Declaring war is not the same as knowing where the enemy lives - a faction that has never met its neighbour sends a \u00a7fscouting party\u00a77 first, and only once that party reports back can an attack be ordered against it."),
                        WikiBlock.text("A party is a scout and four escorts. They walk in slowly and they can be intercepted and killed - a scout that never comes home reports nothing, and the faction that sent him has to try again."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78This applies to the AI, and to your own villages acting on standing orders. It never applies to YOU: an attack you order yourself is never blocked by it."))),
                new WikiTab("Sending your own scouts", blocks(
                        WikiBlock.text("Open the world map, enter \u00a7fcommand mode\u00a77, then \u00a7fright-click one of your villages\u00a77 and choose \u00a7fSend scouts\u00a77."),
                        WikiBlock.text("Then click \u00a7fWHERE to look\u00a77 - a place, not a village marker. Black unexplored map is exactly what this is for: you are guessing there is something over there, and the party goes and finds out. If there is no settlement near where you pointed, you are told and nobody sets out."),
                        WikiBlock.spacer(),
                        WikiBlock.text("It costs nothing and takes nobody out of the garrison. The only limit is that the same village waits a couple of minutes before it can send another - so order from a \u00a7fdifferent\u00a77 village and a large faction genuinely scouts faster."),
                        WikiBlock.text("\u00a78Only the faction leader can give the order."))),
                new WikiTab("What a report gives you", blocks(
                        WikiBlock.text("When the party arrives it freezes what it sees: how many defenders, how well armoured, and whether they carry firearms. That is what your villages then plan against - not the truth. A village that re-arms after being scouted keeps the surprise."),
                        WikiBlock.spacer(),
                        WikiBlock.text("A scouted village also stops being hidden by the \u00a7ffog of war\u00a77: its claim is outlined, named and can be clicked on the map instead of showing as an unexplored blank."),
                        WikiBlock.text("The \u00a7fground\u00a77 around it stays black, and always will. Your map is drawn from terrain you have personally been through - a scout comes back knowing there is a village there and where its borders run, not with a survey of the countryside."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a77Use \u00a7f/vrintel\u00a77 to see what your faction knows, what it suspects, and which parties are out."))))));
        // Built inside addon() but filed under basics, with the integer 6 and five tabs. The last
        // tab names three keys in the [food] section: foodModelEnabled, retreatToEatEnabled and
        // rationFloor. Figures are stated in text only: 2 HP a second and 1 HP every four seconds,
        // about 7.5 hunger per hit point, withdrawal at a quarter health and return at sixty
        // percent, a fifteen-second retry, five rations per soldier, two stacks and five loaves a
        // minute. The changes page quotes the 7.5 figure and links here by the path Basics >
        // Rations & Hunger, which matches this title.
        WikiRegistry.put(new WikiEntry("village_recruits:rations", "basics",
                "Rations & Hunger", "", "", 6, List.of(
                new WikiTab("Food is how you heal", blocks(
                        WikiBlock.text("A recruit now eats \u00a7flike you do\u00a77. His hunger bar is the same ten shanks as yours, and it is what pays for every hit point he recovers."),
                        WikiBlock.text("\u00a7fA full belly with saturation left\u00a77 heals him fast - about 2 HP a second. \u00a7fA belly nine tenths full\u00a77 heals him slowly, 1 HP every four seconds. \u00a7fBelow that, not at all.\u00a77"),
                        WikiBlock.spacer(),
                        WikiBlock.text("One hit point costs about \u00a7f7.5 hunger\u00a77, so a loaf of bread is worth roughly \u00a7fseven hit points\u00a77 - and nobody heals from near death to full on one full belly."),
                        WikiBlock.text("\u00a78Cooked food is worth cooking: saturation is what buys the fast healing, and a steak carries nine times a piece of kelp."))),
                new WikiTab("What makes a soldier hungry", blocks(
                        WikiBlock.text("\u00a7fFighting.\u00a77 Landing a blow, taking a wound, and above all healing."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7fNot standing still, and not walking.\u00a77 A garrison at peace eats nothing at all, for as long as it stays at peace. Marching an army across the world is free."),
                        WikiBlock.text("So an army does not slowly starve on a clock. It eats because it \u00a7ffought\u00a77, and how much it eats is how badly it was hurt."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a77A recruit at zero hunger takes starvation damage, but it \u00a7fcannot kill him\u00a77 - it stops at half a heart. A starving soldier is useless, not dead, and feeding him brings him back."))),
                new WikiTab("Falling back to eat", blocks(
                        WikiBlock.text("At \u00a7fa quarter health\u00a77, a recruit who has food in his pack breaks off the fight, gets clear, eats, and goes back in at \u00a7fsixty percent\u00a77."),
                        WikiBlock.text("While he is withdrawing he \u00a7fignores every order\u00a77 - formation, patrol, hold position. They resume the moment he is done."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7fA man with an empty pack never tries\u00a77, or he would disengage every few seconds and never fight at all."),
                        WikiBlock.text("A man who \u00a7fcannot break contact\u00a77 goes back to fighting and tries again fifteen seconds later. Some get out and some do not - which is what losing a battle looks like."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eHold the line:\u00a77 open one of your own recruits and use the \u00a7fHold the line\u00a77 button to stop that man ever withdrawing. For the soldier holding a gate."))),
                new WikiTab("Feeding a village", blocks(
                        WikiBlock.text("Every soldier is kept topped up to \u00a7ffive rations\u00a77, paid for out of the village's own food stock."),
                        WikiBlock.text("That stock comes from \u00a7fwheat farms\u00a77 (grain) and \u00a7fcow and sheep pens\u00a77 (meat). A village founded with none of those starts with \u00a7ftwo stacks\u00a77 of food and its capital makes \u00a7ffive loaves a minute\u00a77 - enough to keep a quiet village supplied, nowhere near enough to fight a war on."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eA wheat farm is what lets a village campaign.\u00a77 Without one it can arm an army but not keep it standing."),
                        WikiBlock.text("A village whose \u00a7fgranary is empty\u00a77 is a village whose troops may \u00a7frebel\u00a77 over it."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78Villages you are nowhere near pay the same upkeep as a number, so an army costs food whether or not you are watching it. Villagers are born free - food is a military resource."))),
                new WikiTab("Turning it off", blocks(
                        WikiBlock.text("\u00a7fconfig/village_recruits/military.toml\u00a77, section \u00a7f[food]\u00a77:"),
                        WikiBlock.text("\u00a7ffoodModelEnabled\u00a77 = false restores the old behaviour completely - free healing, hunger on a clock, and no withdrawals."),
                        WikiBlock.text("\u00a7fretreatToEatEnabled\u00a77 = false keeps the food economy but makes every soldier fight to the death."),
                        WikiBlock.text("\u00a7frationFloor\u00a77 sets how many items a soldier carries."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78With AppleSkin installed, saturation is drawn with its own shank overlay instead of a plain bar."))))));
        // Also filed under basics despite being built in addon(), with three tabs and the integer
        // 5. The third tab names restlessNightsEnabled and restlessNightsDays in the [sleep]
        // section of general.toml. Its example values of 1 and 3 days are written into the prose
        // and are not read from anywhere.
        WikiRegistry.put(new WikiEntry("village_recruits:restless_nights", "basics",
                "Restless Nights", "", "", 5, List.of(
                new WikiTab("Why you cannot sleep", blocks(
                        WikiBlock.text("Kill a \u00a7fvillager\u00a77 or a \u00a7frecruit\u00a77 belonging to a village and your bed will refuse you for the rest of that day. It says so when you try."),
                        WikiBlock.text("It counts whoever they belonged to - an AI village or another player's. And it counts \u00a7fin a war\u00a77, exactly as it does in peace."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78Creative and spectator are exempt: the kill is not remembered and the bed never refuses."))),
                new WikiTab("What it costs you", blocks(
                        WikiBlock.text("Night is when you least want to be outside. Mobs on every road, and once you have been awake long enough, \u00a7fphantoms\u00a77."),
                        WikiBlock.text("So a war fought without a pause becomes a war fought in the dark. Making peace, or simply stopping for a few days, is how you get your nights back - which is the whole point of it."),
                        WikiBlock.spacer(),
                        WikiBlock.text("The cost is counted in \u00a7fdays, not in kills\u00a77. A battle where you cut down thirty men costs exactly what one ambush does."))),
                new WikiTab("Turning it off", blocks(
                        WikiBlock.text("\u00a7fconfig/village_recruits/general.toml\u00a77, section \u00a7f[sleep]\u00a77:"),
                        WikiBlock.text("\u00a7frestlessNightsEnabled\u00a77 - false and none of this happens."),
                        WikiBlock.text("\u00a7frestlessNightsDays\u00a77 - how many days one kill costs. 1 is that night only; 3 makes a week of fighting a week of phantoms."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78On a server this is the operator's call, not yours - it is a rule of the world and has to be the same for everyone."))))));
        // Four tabs on building research with the in-game editor, and the integer 6. The text
        // names /vrtech editor and states a permission level of 2. The steps in the Building one
        // tab are numbered inside the strings by hand, from 1 up to 6, and step 3 also carries
        // step 4 in the same block. Inserting a step therefore means renumbering every later text
        // block in that tab.
        WikiRegistry.put(new WikiEntry("village_recruits:custom_research", "addon", "Making Your Own Research", "", "", 6, List.of(
                new WikiTab("What it is", blocks(
                        WikiBlock.text("You can add your own entries to the research tree, and lock equipment behind them. No extra mod, no files - \u00a7f/vrtech editor\u00a77 builds one with buttons."),
                        WikiBlock.text("What it writes is a \u00a7fdatapack\u00a77 inside your world. Zip the folder it names and it works in any other world, and on a server."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("What locking actually does"),
                        WikiBlock.text("A village cannot \u00a7fbuy, issue or produce\u00a77 a locked item until its faction has researched your technology. That includes the village merchant, who will refuse to make one."),
                        WikiBlock.text("\u00a78It does NOT stop you crafting or using the item. The lock is about what villages field, so being in no faction never locks you out of anything."))),
                new WikiTab("Building one", blocks(
                        WikiBlock.text("\u00a7f1. Name it.\u00a77 The \u00a7fid\u00a77 is what /vrtech uses. Choose it carefully: it is what a faction's researched levels are saved under, so changing it later abandons their progress."),
                        WikiBlock.text("\u00a7f2. Where it sits.\u00a77 Branch, tier and how many levels. \u00a7eTier is only a label\u00a77 - what decides where the node draws is what it REQUIRES."),
                        WikiBlock.text("\u00a7f3. What it costs\u00a77 to research, and \u00a7f4. what comes first\u00a77 - prerequisites are picked from a list, never typed."),
                        WikiBlock.text("\u00a7f5. What it unlocks.\u00a77 Pick items straight out of your inventory, so modded gear works and nothing can be mistyped. With several levels, each level unlocks its own items."),
                        WikiBlock.text("\u00a7f6. Save.\u00a77 It appears in the research screen at once."))),
                new WikiTab("Pricing what it unlocks", blocks(
                        WikiBlock.text("Every unlocked item is priced \u00a7fAuto\u00a77 by default: the game works out what it costs a village from the item's own recipe."),
                        WikiBlock.text("Use \u00a7fSet by hand\u00a77 when that cannot work - an item with no recipe, or one whose recipe needs materials a village cannot produce. Without a price those stay unlocked but unbuyable."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78The 'produced by' note beside each material matters: a village can only pay with something it has the building for."))),
                new WikiTab("Notes", blocks(
                        WikiBlock.text("A technology that unlocks \u00a7fnothing\u00a77 is legal - it becomes a gateway you can put others behind."),
                        WikiBlock.text("If \u00a7fnone\u00a77 of its items exist on your install (the mod is missing) the technology is \u00a7fhidden\u00a77 rather than shown. Install the mod and it appears."),
                        WikiBlock.text("Deleting one does not delete what factions researched: put a file back under the \u00a7fsame id\u00a77 and it all comes back."),
                        WikiBlock.text("\u00a78Needs permission level 2."))))));
        // The economy page, with two tabs and the integer 1. The title begins a continuation line
        // here, which is layout only; the seven arguments keep the same order as in every other
        // call. The second tab says only the capital produces a passive trickle and names
        // /vrfixroadlevel. Both are statements about code elsewhere, so they are kept true by
        // editing this text, not by anything in this class.
        WikiRegistry.put(new WikiEntry("village_recruits:economy", "addon",
                "Economy & Building", "", "", 1, List.of(
                new WikiTab("Where money comes from", blocks(
                        WikiBlock.text("Villagers and workers earn a village its income. Income is split between the treasury, an EXPANSION fund that may only be spent founding new villages, and a CONSTRUCTION fund that buys the blocks its builder places."),
                        WikiBlock.text("Materials come from village work. A lumberjack fells trees, a miner digs, and what they produce sits in the village's chests - which is also what makes it stealable."))),
                new WikiTab("Building", blocks(
                        WikiBlock.text("A village lays out a city plan, then builds it with a Workers builder, one structure at a time, paying for each in materials it actually has."),
                        WikiBlock.text("\u00a7fA capital always has something coming in.\u00a77 The village a faction started from produces a slow trickle of wood, stone, sand and wool on its own, whether or not it owns a single lumber camp - so a faction founded on bare rock, or one whose mine you burned, can still build and re-arm. Slowly."),
                        WikiBlock.text("\u00a78Only the capital. Villages it conquers or founds produce nothing by themselves, so a growing faction still has to build working lumber camps and mines."),
                        WikiBlock.text("Roads follow the ground and turn every one-block rise into a flight of stairs. If yours were laid by an older version, \u00a7f/vrfixroadlevel\u00a77 updates the settings."))))));
        // The trading page, with three tabs and the integer 2. The prose refers to the merchant
        // screen's Buy, Offers, Stock and Goods tabs and to a RESERVE value. These are names of
        // other screens quoted as plain text, and this entry holds no reference to them, so
        // renaming one of those screens means searching these strings.
        WikiRegistry.put(new WikiEntry("village_recruits:trading", "addon",
                "Trading With Villages", "", "", 2, List.of(
                new WikiTab("Buying and selling", blocks(
                        WikiBlock.text("Every village merchant trades \u00a7fboth ways\u00a77. He buys what his village needs off you for emeralds, and on the \u00a7fBuy\u00a77 tab he sells you what it has to spare."),
                        WikiBlock.text("A village never sells itself short: it only parts with what it has \u00a7fabove\u00a77 the level it wants to keep, and closes the moment the shelf reaches that level. So what a rich neighbour is willing to sell tells you what it is sitting on."),
                        WikiBlock.text("Buying back always costs more than selling did. That is deliberate - without it you could sell a stack, buy it straight back and repeat for free money, and there would be no reason to do anything else."),
                        WikiBlock.text("\u00a7fWhat a village will buy depends on what it is doing.\u00a77 One that has decided to armour its troops in a metal starts buying that metal, modded ones included - so a merchant's shopping list is a window into the village's plans."))),
                new WikiTab("Running your own shop", blocks(
                        WikiBlock.text("As a faction \u00a7fleader\u00a77, the merchant screen's \u00a7fOffers\u00a77 tab decides what your merchants deal in: what they buy, what they sell, and at what price. Everything is shared across all your merchants - change it once."),
                        WikiBlock.text("\u00a7f+ Add material\u00a77 lets you point at an item from your inventory, and your merchants start trading in whatever it is made of. Anything your villages can \u00a7fstore\u00a77 can be traded, modded metals included."),
                        WikiBlock.text("Your merchants never sell below the \u00a7fRESERVE\u00a77 you set on the Stock tab. That is the same floor auto-selling stops at, so between them they can never empty your stores past what you said to keep."))),
                new WikiTab("Making things to sell", blocks(
                        WikiBlock.text("On the \u00a7fGoods\u00a77 tab you can tell your villages to \u00a7fmake\u00a77 something and keep it in stock: pick an item, set how many to keep, set a price. They build them out of your own materials and stop at that number, making more when a customer buys one."),
                        WikiBlock.text("\u00a7fYour troops are always served first.\u00a77 Production only ever spends materials above your reserves, so setting a reserve on a metal means your shop can never eat the metal your soldiers are armed with."),
                        WikiBlock.text("They make \u00a7fone at a time\u00a77, every few seconds, so a large order fills over minutes rather than draining everything at once. Anything your Armory could buy for a soldier can be made here - as long as you have researched what it needs."))))));
        WikiRegistry.put(new WikiEntry("village_recruits:doctrine", "addon", "How Villages Arm Themselves", "", "", 2, List.of(
                new WikiTab("They choose their own gear", blocks(
                        WikiBlock.text("An AI village decides what its troops wear. It looks at every piece of equipment in your modpack - \u00a7fincluding gear from other mods\u00a77 - and judges each one on its armour, toughness, damage and speed. Nothing is hard-coded, so a mod you installed last week is considered exactly like iron is."),
                        WikiBlock.text("What it can BUY is not the question, though. A village only adopts a kit it can \u00a7fkeep supplying\u00a77 from its own production. One that could afford a single set of diamond plate per soldier has not built an army, it has spent its savings - and the first battle would leave it with neither."),
                        WikiBlock.text("So what a village fields tells you what it MINES. A neighbour in unfamiliar armour is sitting on a seam you do not have, and that is worth trading for, escorting convoys for, or taking."),
                        WikiBlock.text("\u00a7fYou can supply them.\u00a77 Materials you leave in a village's chests count as that village's supply, so keeping a faction stocked with a metal lets it equip the gear made from that metal. Stop supplying and the effect fades over the next hour or so, and they fall back to what their own mines support."),
                        WikiBlock.text("\u00a78Ops: /vrarmorydiag doctrine explains the nearest village's choice slot by slot, and what it actually produces."))),
                new WikiTab("Your Armory is your own", blocks(
                        WikiBlock.text("\u00a7fNone of this touches a player faction.\u00a77 Your loadouts are yours: nothing rewrites them, and when you change one your troops re-equip straight away."),
                        WikiBlock.text("AI villages re-arm \u00a7fslowly\u00a77 instead - a few troops at a time, over minutes. A village that has just found something better will visibly change over, rather than the whole army swapping kit in one blink."),
                        WikiBlock.text("They also will not spend the materials their next technology needs. A village that armoured its line in the iron its research wanted would stop teching for ever, and being out-teched is far worse than being a tier behind in armour."))))));
        // The mines page, with two tabs and the integer 1. Its title sits on the second line of
        // the call. It names /vrstock sites and the exhaustedMineKeepsProducing key in
        // economy.toml. The claim that every mine yields coal, iron and copper is a statement
        // about other code; nothing in this entry enforces it.
        WikiRegistry.put(new WikiEntry("village_recruits:mines", "addon",
                "Mines & Seams", "", "", 1, List.of(
                new WikiTab("Every mine is different", blocks(
                        WikiBlock.text("A village mine sits on its own DEPOSIT, decided by where it was dug and never changing. Two villages with the same buildings do not bring up the same rocks."),
                        WikiBlock.text("Every mine has \u00a7fcoal, iron and copper\u00a77 - no village is ever stranded without the metal to arm itself - but one mine's iron may run three times another's."),
                        WikiBlock.text("On top of that a mine holds a few SEAMS: whatever else can be mined in your world, including ores from other mods. How likely an ore is, and how much of it comes up, follows how common that ore actually is underground - so a mod's common ore is common in mines too, and its rare one stays rare."),
                        WikiBlock.text("A mine's deposit is settled the day it starts working and never changes. \u00a7fAdding an ore mod later does not put that ore into mines that already exist\u00a77 - the ground around them was made before it - but mines dug after it can sit on a seam of it."),
                        WikiBlock.text("\u00a7fThis is worth knowing before you pick a fight.\u00a77 A village with a seam you lack is worth trading with, escorting convoys for, or taking."),
                        WikiBlock.text("\u00a78Ops: /vrstock sites lists every production site and prints each mine's seam."))),
                new WikiTab("Digging and running dry", blocks(
                        WikiBlock.text("While you are there, the miner digs: a shaft down under the mine hut, branch tunnels off the bottom, and a new level deeper when a level is worked out. Everything he brings up goes into the village chests."),
                        WikiBlock.text("He will not touch \u00a7fbedrock\u00a77 and stops a few blocks above it. When the last level down there is worked out, the mine is DUG OUT - and from then on it earns a residual deposit instead, the same way a mine earns while nobody is watching."),
                        WikiBlock.text("\u00a78So a village never silently loses its stone supply. Server owners can turn that off, or make it pay less, with exhaustedMineKeepsProducing in economy.toml."))))));
        // The contracts page, with two tabs and the integer 2. It names /vrcontracts pardon. The
        // introductory page and the side-picking page also mention /vrcontracts, so renaming that
        // command means editing three builders.
        WikiRegistry.put(new WikiEntry("village_recruits:contracts", "addon",
                "Contracts & Standing", "", "", 2, List.of(
                new WikiTab("Working for a village", blocks(
                        WikiBlock.text("Every village's NOBLE keeps a contract board. Take work, finish it, get paid in emeralds and in STANDING with that faction - and only that faction."),
                        WikiBlock.text("Standing is per faction on purpose. A week's work for one village makes you a stranger to the one across the valley."))),
                new WikiTab("Losing standing", blocks(
                        WikiBlock.text("Killing a faction's people costs standing. Far enough down and it posts a BOUNTY on you: a contract any other free agent may take, and its own soldiers come for you when they see you."),
                        WikiBlock.text("A player faction's leader can forgive you with \u00a7f/vrcontracts pardon\u00a77, which clears the debt, withdraws the bounty and restores service-station trust. An AI village never forgets - there is nobody to ask."))))));
        // The service-station page, with four tabs and the integer 3. It holds six /vrsky command
        // forms; the <n> and <percent> placeholders in the fee commands are plain characters in
        // the string. The 10-minute marker loan, the 5x5 deck, up to four chests within 6 blocks,
        // the 30-second refuel and the three-strike blacklist are text only. The changes page
        // repeats a short summary of stations and links back by this title.
        WikiRegistry.put(new WikiEntry("village_recruits:stations", "addon",
                "Service Stations", "", "", 3, List.of(
                new WikiTab("What they are", blocks(
                        WikiBlock.text("Civilian air convoys burn fuel. When a flight runs low it looks for somewhere to refuel - and a landing pad you have marked as a SERVICE STATION is somewhere it can."),
                        WikiBlock.text("You do not need a faction. This is the clearest thing a factionless player can build a living on."))),
                new WikiTab("Setting one up", blocks(
                        WikiBlock.text("\u00a7f/vrsky marker\u00a77 lends you a Service Marker for 10 minutes (\u00a7f/vrsky marker large\u00a77 for a 5x5 deck)."),
                        WikiBlock.text("Right-click the ground with it: that lays a landing pad AND opens a station on it. Right-click an existing pad to mark that instead."),
                        WikiBlock.text("Put COAL in up to four chests within 6 blocks. That is what you sell, and where you are paid."),
                        WikiBlock.text("Set your price with \u00a7f/vrsky station fee emeralds <n>\u00a77 or \u00a7f/vrsky station fee goods <percent>\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a77A pad is INVISIBLE. \u00a7f/vrsky stations\u00a77 lists yours and says what is wrong with each; \u00a7f/vrsky pad clear\u00a77 removes one."))),
                new WikiTab("Is it worth it?", blocks(
                        WikiBlock.text("\u00a7f/vrsky stations\u00a77 shows what each pad has earned: flights served, emeralds taken, coal sold. A station on a route nobody flies earns nothing, and it will say so."),
                        WikiBlock.text("The map tooltip shows a passing air convoy's FUEL. A freighter is a customer only when it is low, so that is how you judge a site before building on it."))),
                new WikiTab("Risk", blocks(
                        WikiBlock.text("Refuelling takes 30 seconds and the fuel and payment move at the END of it. A flight driven off before it finishes leaves with nothing, and you are paid nothing."),
                        WikiBlock.text("A parked freighter is the ONLY moment an air convoy can be reached, so that is when raiders and bandits come. Hitting the crew restarts the clock - so does anything else that hurts them."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a77Robbing a flight on your own deck - killing its crew or taking from its hold - blacklists your station with that faction. Do it three times and it will not deal with you anywhere. Opening your OWN faction's hold is not robbery, but you cannot take anything out of it."))))));
        // The last entry built in addon(), with two tabs, the integer 4, and the same non-empty
        // mod id as the fuel page and the aircraft mod page. The summary is three literals joined
        // with +. Each of the first two ends with a space, so the folded string reads as a single
        // passage.
        WikiRegistry.put(new WikiEntry("village_recruits:sky", "addon",
                "Sky Villages", "immersive_aircraft",
                "Rare floating islands whose centre piece builds aircraft. A sky faction runs an "
                        + "aerodrome, flies its cargo by airship instead of walking it, and can found "
                        + "ordinary settlements on the ground below.", 4, List.of(
                new WikiTab("Islands", blocks(
                        WikiBlock.text("A sky village is a floating island with a hall, a hangar and bridges out to smaller islets. It has no builder and no city plan roads in the ordinary sense - the island IS the layout."),
                        WikiBlock.text("Reaching one at all needs the AERONAUTICS technology."))),
                new WikiTab("Air convoys", blocks(
                        WikiBlock.text("A sky village sends its goods by cargo airship, flown by one of its own recruits. It cannot be intercepted in the air - nothing else in this world flies - which is why a refuelling stop matters so much."),
                        WikiBlock.text("Pilots earn emeralds per delivery and carry them. That is worth remembering if you meet one on the ground."))))));
    }

    // -- mods: one page per compatible mod ----------------------------------------

    private static void mods() {
        // The first mods-category entry, with the integer 0 and one tab. The summary joins two
        // literals, the first ending in a space. The single tab describes a separate compat addon
        // as necessary for the aircraft to be flown. That requirement is written as prose, and
        // this entry does not test whether the compat is present.
        WikiRegistry.put(new WikiEntry("village_recruits:mod_immersive_aircraft", "mods",
                "Immersive Aircraft", "immersive_aircraft",
                "Adds the aircraft this addon's SKY VILLAGES fly. Without it no floating island is generated, "
                        + "the Aeronautics technology is hidden, and villages move everything on foot.", 0, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.text("Floating sky villages, aerodromes and landing pads, air convoys, service stations, and armed airframes for a war."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eIt also needs the Immersive Aircraft Recruits compat addon.\u00a77 That compat IS the pilot: without it a village builds aircraft that nothing can fly, which is worse than not building them. The login message says which of the two is missing."))))));

        // One tab, with the integer 1. It is the only mods entry whose text says the addon does
        // not work without the mod. Like every requirement on these pages, that is a sentence
        // only; nothing in this class checks whether the mod is loaded. The closing brackets have
        // a space before the final parenthesis, which is layout and changes nothing.
        WikiRegistry.put(new WikiEntry("village_recruits:mod_workers", "mods",
                "Villager Workers", "workers",
                "A hard dependency. Its builder constructs every village structure, and its lumberjacks, "
                        + "miners, farmers and merchants are what a village's economy is made of.", 1, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.text("Buildings, roads, production sites, the village merchant, and the couriers that carry convoys."),
                        WikiBlock.text("This addon does not work without it.")))) ));

        WikiRegistry.put(new WikiEntry("village_recruits:mod_tacz", "mods",
                "TACZ (Timeless & Classics)", "tacz",
                "Modern firearms. With it, villages can research and field TACZ guns instead of bows - "
                        + "changing what a battle looks like entirely.", 2, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.text("The PRECISION FIREARMS technology and TACZ weapons in the armoury, bought and issued like any other equipment."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eIt also needs the \u00a7frecruitstacz\u00a7e compat addon.\u00a77 Without it the guns exist, the technology researches, the village issues them - and the recruit never fires."))))));

        WikiRegistry.put(new WikiEntry("village_recruits:modern_uniform", "addon", "Modern Uniforms", "",
                "Research modern firearms and your troops stop dressing in iron. Every faction gets its own colour, and a set MATCHES.", 0, List.of(
                new WikiTab("How it works", blocks(
                        WikiBlock.heading("Research Precision Arms, and the army re-kits"),
                        WikiBlock.text("From then on a faction's automatic armour is \u00a7fmodern military kit\u00a77 - kevlar, a combat helmet, a plate carrier, a pack, knee pads - instead of iron and diamond."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A colour belongs to a FACTION"),
                        WikiBlock.text("Each faction is given \u00a7fblack\u00a77, \u00a7fgreen\u00a77 or \u00a7ftan\u00a77, fixed for the life of the world, and every soldier in it wears that colour \u00a7fhead to foot\u00a77. You can tell whose troops those are across a field, before you can read a banner."),
                        WikiBlock.text("\u00a78Take a village from someone and its garrison re-kits into your colours."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Officers wear the same colour, different helmet"),
                        WikiBlock.text("Commanders take the \u00a7fC1300\u00a77, leaders the \u00a7fRonin\u00a77, and both carry a headset and night vision the line does not. An officer is pickable out of a formation without breaking the uniform."))),
                new WikiTab("It never overrides you", blocks(
                        WikiBlock.text("\u00a7fAnything you pinned in the Armory wins.\u00a77 This dresses only the slots you left alone - it is what the automatic gear becomes, not a rule imposed on your doctrine."),
                        WikiBlock.text("So you can set the weapon and let the uniform handle the armour, or pin one piece and keep the rest of the kit."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("It is bought, not conjured"),
                        WikiBlock.text("Every piece is paid for out of the village stockpile at its recipe price, like all other equipment. A faction with the technology and no leather still turns up in \u00a7firon\u00a77 until it has the materials."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78Needs Modern Mayhem. A faction with a special ARCHETYPE keeps its own uniform instead - that is its identity. Server owners can switch this off with armoryModernUniform in economy.toml [armory]."))))));

        // One tab, with the integer 2 and a single-literal summary. The tab opens with a heading
        // and splits its content into three groups with spacers. It says a drag-and-drop pin
        // passes the same technology, cost and availability gates as a click. That describes
        // Armory code outside this class, and the entry carries no reference to it.
        WikiRegistry.put(new WikiEntry("village_recruits:mod_jei", "mods",
                "JEI (Just Enough Items)", "jei",
                "Drag any item in the game straight onto an Armory slot to pin it - you do not have to be carrying one.", 2, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.heading("Pin gear you do not own"),
                        WikiBlock.text("Open a rank's gear screen, find an item in the JEI list, and drag it onto a slot. It pins exactly as if you had clicked it."),
                        WikiBlock.text("\u00a77Without JEI the Armory picks from your own inventory, so you can only pin what you are carrying - awkward for the gear most worth planning for, since a doctrine is a \u00a7fplan\u00a77, not a purchase. You can perfectly well order diamond armour before the village owns any."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eIt does not skip the rules.\u00a77 The item still has to pass the technology gate, still costs materials, and still has to be something the village could ever obtain - a drop that fails any of those is refused in chat with the reason, exactly as a click would be."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78On an accessory slot only the items that actually fit it will accept the drop, so JEI highlights the right slots for you."))))));

        // The largest mods-category entry, with four tabs and the integer 2. The summary joins two
        // literals with a trailing space on the first. The 43-accessory figure and the
        // armoryCurios key in economy.toml [armory] appear only in prose. The Crafting them tab
        // describes recipes shipped in a datapack; those recipes are not part of this class, so
        // changing them means revisiting the cost descriptions here.
        WikiRegistry.put(new WikiEntry("village_recruits:mod_curios", "mods",
                "Curios (troop accessories)", "curios",
                "Dress your troops. The Armory grows an ACCESSORIES column, and whatever accessory mods you have "
                        + "installed fill it - capes, backpacks, goggles, masks.", 2, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.heading("An Accessories column in the Armory"),
                        WikiBlock.text("Open the Armory, click a rank, and the right-hand side of the gear screen lists every accessory slot your recruits have. Click one to browse, exactly like a weapon or a piece of armour."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eThe slots are not ours.\u00a77 They come from whichever accessory mods are installed, so the column shows what \u00a7fyour\u00a77 pack provides. Install another accessory mod tomorrow and its items appear here with no further work."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a77Curios on its own registers the slots but adds no items. You want a mod that fills them - \u00a7fModern Mayhem\u00a77 is one."))),
                new WikiTab("Appearance only", blocks(
                        WikiBlock.heading("An accessory gives a soldier NOTHING"),
                        WikiBlock.text("No armour, no stats, no abilities - whatever it does when \u00a7fyou\u00a77 wear it. It is a uniform, not equipment."),
                        WikiBlock.text("This is deliberate. Accessory mods are balanced around a player who has one of each; forty soldiers wearing them would make the Armory a stat screen and every battle a question of which trinket you found."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a77Your own accessories are unaffected and work normally."))),
                new WikiTab("How they are issued", blocks(
                        WikiBlock.heading("Bought like any other pick"),
                        WikiBlock.text("An accessory costs materials from the same stockpile as a sword or a helmet, priced off its recipe. A village that cannot afford one yet simply issues it later."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Several become a company, not a uniform"),
                        WikiBlock.text("Put more than one item on the same slot and they spread across the rank - each soldier keeps his own for good. The preview cycles through them so you can see the whole company."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Per rank, per type, per tier"),
                        WikiBlock.text("Accessories are filed exactly like the rest of the doctrine, so your officers can be dressed differently from your line infantry. \u00a7fCopy to other tiers\u00a77 works on them too."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78Server owners: armoryCurios in economy.toml [armory] turns the whole column off. Anything already set is kept and comes back if it is turned on again."))),
                new WikiTab("Crafting them", blocks(
                        WikiBlock.heading("Modern Mayhem gear can be crafted"),
                        WikiBlock.text("Modern Mayhem ships almost no recipes, so its armour and its 43 accessories could not be made, could not be put in the Armory picker, and could not be priced - which meant a village could never be issued any of it."),
                        WikiBlock.text("This addon adds recipes for all of them, in the \u00a7fVR: Modern Mayhem Recipes\u00a77 datapack (on by default; untick it at world creation to leave the gear uncraftable)."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("What they cost"),
                        WikiBlock.text("\u00a7fArmour and rigs\u00a77 - leather, string and iron. \u00a7fBackpacks\u00a77 upgrade: a large one is built from a medium, and a medium from a small."),
                        WikiBlock.text("\u00a7fNight vision and thermal optics\u00a77 - iron and redstone, with a glass lens. A four-tube GPNVG costs more of both than a PVS-14 monocular; thermal imagers take the most redstone."),
                        WikiBlock.text("\u00a77Every ingredient is something a village can produce, so your troops can be issued any of it - there is no piece of this mod the Armory has to refuse."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78Colour does not change the cost: black, green and tan of the same item craft the same way. The dyes that would tell them apart come from cactus and cocoa, which no village produces, and requiring one would put most of the wardrobe out of reach."))))));

        WikiRegistry.put(new WikiEntry("village_recruits:mod_warium", "mods", "Warium", "warium",
                "Period firearms and an armed faction archetype built around them.", 3, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.text("The FIREARM MACHINING technology, Warium weapons in the armoury, and the Warium faction archetype."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eNeeds the \u00a7frecruitswr\u00a7e compat addon\u00a77 for a recruit to actually shoot one."))))));

        // One tab, with the integer 4 and a two-literal summary. The text lists what the mod adds
        // and names the compat addon a recruit needs to crew a vehicle. Both are descriptions
        // only, with no check in this class.
        WikiRegistry.put(new WikiEntry("village_recruits:mod_laendli", "mods",
                "Laendli Transportation", "laendli_transport",
                "Armoured vehicles. With it a village can build a TANK FACTORY, crew battle tanks and send "
                        + "them to field battles and sieges.", 4, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.text("The tank factory, its Foreman and Machinists, shell production, and armour on the battlefield."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a7eNeeds the Laendli Recruits compat addon\u00a77 for a recruit to crew one."))))));

        // One of three mods entries whose only tab holds a single text block; this one has the
        // integer 5. Adding content means adding blocks to that one blocks() call or another
        // WikiTab to the List.of.
        WikiRegistry.put(new WikiEntry("village_recruits:mod_smallships", "mods",
                "Small Ships", "smallships",
                "Sailing ships. Villages gain a CAPTAIN and can move goods and troops by water.", 5, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.text("The Captain role and naval movement for villages on a coast."))))));

        // One tab with one text block, the integer 6, and a summary joined from two literals.
        WikiRegistry.put(new WikiEntry("village_recruits:mod_siegeweapons", "mods",
                "Siege Weapons", "siegeweapons",
                "Catapults and rams. Villages gain a SIEGE ENGINEER and can bring engines to a siege "
                        + "instead of walking into walls.", 6, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.text("The Siege Engineer role and siege engines in an assault."))))));

        // The last mods entry, with the integer 7 and one tab of one block. It ends with the same
        // spaced closing parenthesis as the workers page. The text makes the extra technologies
        // depend on this addon reading the mod's internals, a condition described here but not
        // tested.
        WikiRegistry.put(new WikiEntry("village_recruits:mod_musket", "mods",
                "MusketMod", "musketmod",
                "Muskets. The earliest firearm a village can field, and the cheapest route out of bows.", 7, List.of(
                new WikiTab("What it unlocks", blocks(
                        WikiBlock.text("Musket-armed troops, plus the Rifling and Gunsmith Mastery technologies when this addon can read the mod's internals.")))) ));
    }

    /**
     * Builds the founding page and returns. register() calls it after the perish builder, so the
     * perish entry reaches the registry first.
     */
    private static void villageFounding() {
        // Filed under addon with an empty mod id, a summary and one tab that opens with a heading.
        // The recipe in the text, one Recruit Block surrounded by eight emeralds, is repeated on
        // the changes page. Nothing ties the two strings together, so a recipe change needs both
        // updated.
        WikiRegistry.put(new WikiEntry("village_recruits:village_founding", "addon", "Founding a Village",
                "", "Choose whether a recruitment table founds a village.", 84, List.of(
                new WikiTab("Founding block", blocks(
                        WikiBlock.heading("Village Founding Block"),
                        WikiBlock.text("At a crafting table, surround one Recruit Block with eight emeralds. The result has an enchanted glint and a special description, using the same recruit-block textures."),
                        WikiBlock.text("Find it in the Functional Blocks creative tab. With JEI installed, search for Village Founding Block and open its crafting recipe."),
                        WikiBlock.text("Place it where you want the village centre. When a villager becomes a recruit there, or an eligible recruit appears nearby, it can found an addon village. Normal village spacing and claim permissions still apply."),
                        WikiBlock.text("An ordinary Recruit Block still recruits soldiers, but does not found a new addon village. Existing villages and generated towers retain their centres and recruitment tables."),
                        WikiBlock.text("Founding permission belongs to the placed table and survives restarts. Removing it removes that permission. A removed table drops the ordinary Recruit Block; craft another founding block to found elsewhere."),
                        WikiBlock.text("Player villages still require building permission before roads or new construction start. Chests inside a player claim remain shared village storage; keep personal supplies outside that shared claim."))))));
    }

    /**
     * Builds one page. It is the only builder whose WikiEntry call puts the summary, the integer
     * and the tab list on separate lines, which is a layout choice with no effect on the
     * arguments.
     */
    private static void villagePerish() {
        // Filed under addon, with the integer 85, a summary and one tab. The thresholds in the
        // prose and the announcements.announceVillagePerish key are hand-written descriptions of
        // behaviour elsewhere: three quarters of recorded population, ten seconds with no
        // residents, and rearming at three quarters of the previous population. Changing any of
        // them there means rewording the matching sentence here.
        WikiRegistry.put(new WikiEntry(
                "village_recruits:village_perish", "addon", "Village Perish", "",
                "Chat warnings when a village suffers severe population loss or dies out.",
                85,
                List.of(new WikiTab("Population loss", blocks(
                        WikiBlock.heading("Decimation and extinction"),
                        WikiBlock.text("A village that loses at least three quarters of its recorded population to confirmed deaths announces its surviving residents in chat. If no residents remain for ten seconds, it announces that the village has perished."),
                        WikiBlock.text("These are announcements only. The village's claim, faction, buildings and belongings remain, so the settlement can recover."),
                        WikiBlock.text("Scouts, armies, convoy escorts and troop columns away on missions still count as survivors. Missing chunks are never treated as proof of death: notices wait until the village's population area is fully simulated."),
                        WikiBlock.text("Each notice appears once per collapse, including across restarts. Recovery to three quarters of the previous population rearms the notices."),
                        WikiBlock.text("Disable them with announcements.announceVillagePerish in config/village_recruits/general.toml, or turn off the announcement master switch."))))));
    }

    // -- changes: what happened, for people who have played before ----------------

    private static void changes() {
        WikiRegistry.put(new WikiEntry("village_recruits:changes_current", "changes",
                "Recent Changes", "", "", 0, List.of(
                new WikiTab("New", blocks(
                        WikiBlock.heading("Muskets for every soldier"),
                        WikiBlock.text("With \u00a7f[firearms] allRecruitTypes\u00a77 on (economy.toml), every recruit class now really fires a MusketMod musket instead of clubbing with it, and Musketry research also arms bowmen and melee troops. A melee soldier keeps his blade in his pack for close quarters. With it off, crossbowmen are issued muskets and bowmen fire one you pin for them; the Armory skips a musket for anyone who cannot fire it."),
                        WikiBlock.text("\u00a7eYour companions are not village supplies.\u00a77 Reve, Herobrine, his summons and Thai_Flush are no longer issued Armory gear by armoryOwnedTroops - they swapped it straight back, and the village paid every time."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A village scouts you before it hunts you"),
                        WikiBlock.text("Make yourself hated by a village and the first thing it sends is a \u00a7fscout\u00a77, not a war party. He takes time to reach you, he looks at your armour, your weapon and the recruits standing with you, and then the village decides how many men the job is worth."),
                        WikiBlock.text("\u00a7eHe will not come near you while you are inside somebody else's village.\u00a77 He waits outside until you come out - so living behind walls that are not yours genuinely hides you from the people who want you dead."),
                        WikiBlock.text("What comes for you afterwards is drafted out of that village's own garrison, with a \u00a7fcaptain\u00a77 - the strongest man sent, and when he falls the strongest survivor takes over. A village only sends one if it can afford to: not while it is under attack, not straight after a defeat, and never at the cost of its own defence. Survivors go home."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A convoy to your own village carries men"),
                        WikiBlock.text("Your villages share one stockpile, so carting wood between two of them moved nothing. An internal convoy is now a \u00a7ftroop transfer\u00a77: soldiers walked to another of your villages, who join its garrison when they arrive. \u00a7fResources\u00a77 only ever travel to an \u00a7fally\u00a77, who has a stockpile of their own."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Reinforcements have to walk"),
                        WikiBlock.text("Moving troops between two of your villages no longer teleports them. They leave as a \u00a7fcolumn\u00a77 and \u00a7fwalk\u00a77 - so the distance costs time, they can be met on the road, and reinforcements that are beaten never arrive."),
                        WikiBlock.text("You only see them when you are near one. The rest of the time the column is a record on the map, which is what lets a village nobody is standing in \u00a7fsend and receive\u00a77 troops at all - something the old transfer could never do."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Convoy guards come from the garrison"),
                        WikiBlock.text("A convoy's escort is now drawn from the sending village's own garrison, with the \u00a7fgear those men actually own\u00a77. The village is genuinely thinner while they are away, and they go back on its books when the load is delivered."),
                        WikiBlock.text("\u00a7eSo arming your soldiers now protects your shipments.\u00a77 An ambush you never see is fought out properly: the better-equipped side is favoured, an escort can beat off a raid and still bury men, and raiders can take the load and lose half their party."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Wars are fought by alliances"),
                        WikiBlock.text("Declare war on somebody and you are at war with his allies too - and with \u00a7ftheirs\u00a77, all the way down the chain. Peace works the same way: you cannot sign with one member of an alliance and keep fighting the rest."),
                        WikiBlock.text("\u00a7eNobody is asked.\u00a77 An ally who wants no part of a war gets out by \u00a7fbreaking the alliance\u00a77. If your own faction is dragged in you are told in chat which war it is and which ally caused it."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Allies lend you men, and they stay"),
                        WikiBlock.text("When an allied village loses a fight, its allies march it a contingent of their own soldiers, who then \u00a7fgarrison it indefinitely\u00a77 while keeping their own faction - banner, team and name."),
                        WikiBlock.text("\u00a7eWhile any of them is alive that village cannot be conquered.\u00a77 Killing the garrison is no longer enough if somebody else's men are still standing in it."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Recruits eat like players"),
                        WikiBlock.text("Food now \u00a7fpays for healing\u00a77. A recruit's hunger is the same ten shanks as yours, one hit point costs about 7.5 hunger, and free regeneration is gone - the old passive heal, the hunger trickle and the morale Regeneration all with it."),
                        WikiBlock.text("Hunger no longer drains on a clock: a garrison at peace eats nothing, and an army eats because it \u00a7ffought\u00a77."),
                        WikiBlock.text("\u00a7eA badly wounded recruit falls back, eats, and returns.\u00a77 Use the \u00a7fHold the line\u00a77 button on your own recruits to stop one doing it."),
                        WikiBlock.text("\u00a7eCheck your villages have a wheat farm.\u00a77 Food is what keeps an army standing now. See \u00a7fBasics > Rations & Hunger\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Music"),
                        WikiBlock.text("The addon now brings its own soundtrack. A \u00a7fbattle, siege or defence\u00a77 your faction is in plays a battle track; standing in a \u00a7fvillage\u00a77 you are not at war with plays a town theme. Minecraft's own music steps aside and comes back afterwards."),
                        WikiBlock.text("Each plays through twice before a different track of the same kind takes over."),
                        WikiBlock.text("Villages sound \u00a7fdifferent after dark\u00a77: night has a track of its own, swapped in at dusk and out again at dawn."),
                        WikiBlock.text("\u00a7eThree new sliders\u00a77 - \u00a7fBattle Music\u00a77, \u00a7fVillage Music\u00a77 and \u00a7fNight Music\u00a77 - in Options > Music & Sound Options, if you would rather not have them. See \u00a7fThe Addon > Battle & Village Music\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Modern uniforms"),
                        WikiBlock.text("A faction that researches \u00a7fPrecision Arms\u00a77 re-kits its army in modern military gear, and every soldier in it wears the SAME colour - black, green or tan - head to foot."),
                        WikiBlock.text("Officers keep the colour but take a different helmet. See \u00a7fThe Addon > Modern Uniforms\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Troop accessories"),
                        WikiBlock.text("With \u00a7fCurios\u00a77 installed, the Armory's gear screen grows an ACCESSORIES column on the right - one slot for each your recruits have, filled by whatever accessory mods you run."),
                        WikiBlock.text("\u00a7eAppearance only:\u00a77 an accessory gives a soldier no stats at all. See \u00a7fMod Integrations > Curios\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Pick a side in somebody else's war"),
                        WikiBlock.text("Hit a soldier during a \u00a7fbattle or a siege\u00a77 and you have joined the other side for that fight: your blows no longer harm them, they no longer harm you, and the men you hit come for you and your recruits."),
                        WikiBlock.text("Win it while you are still standing there and that faction \u00a7fremembers\u00a77 - you gain standing with them."),
                        WikiBlock.text("Full rules on \u00a7fThe Addon > Picking a Side in a Battle\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A siege shows both sides too"),
                        WikiBlock.text("A \u00a7fbar at the top of the screen\u00a77 during a siege or a defence, with the garrison against whoever is in the field around the village. It fills towards whoever is winning."),
                        WikiBlock.text("It appears for the \u00a7fwhole fight\u00a77, not just once the walls are surrounded - so you see the assault coming while you can still do something about it."),
                        WikiBlock.text("\u00a78Shown to the two factions, and to anyone who has picked a side in that fight."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Telling friend from foe in a fight"),
                        WikiBlock.text("In a \u00a7fbattle or a siege\u00a77, the soldiers around you are outlined: \u00a79your side blue\u00a77, \u00a7cthe enemy red\u00a77. Your own troops are outlined too."),
                        WikiBlock.text("If your soldiers' own colour is red, the two swap - your side takes the red, so red always means \u00a7fyours\u00a77."),
                        WikiBlock.text("\u00a78Villages you are at peace with are not coloured: they are not your quarrel. Villagers are never marked."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("The leader's panel"),
                        WikiBlock.text("Right-click your village leader and you get a \u00a7fwindow\u00a77 instead of a menu in chat. You can also open it from the \u00a7fworld map\u00a77 - right-click one of your own claims and pick \u00a7fVillage leader\u00a77, so you do not have to walk there."),
                        WikiBlock.text("Village permissions are a \u00a7flist\u00a77 now: every faction member online, with break and chest rights beside the name, switched on and off in place."),
                        WikiBlock.text("Hiring and choosing who to attack are pages of the same window. \u00a78Only a rebellion still answers in chat - that is one question and one answer, not a menu."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Hire troops by the dozen"),
                        WikiBlock.text("Pick a troop, then a group - each destination has \u00a7f[x5] [x10] [x25]\u00a77 on its row. The name on its own buys one."),
                        WikiBlock.text("If you cannot afford the whole order you get as many as you can pay for and are told so - nothing is wasted."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Know your neighbours before you march"),
                        WikiBlock.text("Ask a leader who to attack and each village shows its \u00a7fbanner\u00a77, whether you are \u00a7aallied\u00a77, \u00a7cat war\u00a77 or neutral, and whether you have \u00a7fscouted\u00a77 it yet."),
                        WikiBlock.text("A village you have \u00a7fnot scouted\u00a77 will not tell you who it is at all - find it first. Once found it stays found: if somebody else conquers it later, you see the \u00a7fnew owner\u00a77 without scouting again."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Service stations"),
                        WikiBlock.text("Civilian air convoys now burn fuel and land to buy more. Anyone - faction or not - can mark a landing pad as a station, stock it with coal and charge for the service."),
                        WikiBlock.text("See \u00a7fThe Addon > Service Stations\u00a77 for how to set one up."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("This wiki"),
                        WikiBlock.text("Opened by your manual, by \u00a7fI\u00a77, or by \u00a7f/vrwiki\u00a77. Pages for every mod this addon works with are here whether or not you have them installed, so you can see what each one would add."),
                        WikiBlock.text("A short line on login points new players here. It names \u00a7fyour\u00a77 key, not the default, and it stops for good the first time you open the wiki - so reading this page is what turns it off. It also gives up on its own after three logins."))),
                new WikiTab("Changed & fixed", blocks(
                        WikiBlock.heading("Population limits and siege safety"),
                        WikiBlock.text("Set \u00a7fpopulationCapMax\u00a77 in \u00a7fconfig/village_recruits/economy.toml\u00a77 to limit a village's combined civilian and soldier population. Nearby merged centers share that maximum. Existing excess is reduced gradually outside sieges; personal recruits are protected."),
                        WikiBlock.text("The unused \u00a7fpopulationCap\u00a77 and \u00a7fpopulationCapGrowthStep\u00a77 settings are removed. A customized old cap is carried to populationCapMax only if that maximum was not already tuned. Your old economy file is backed up."),
                        WikiBlock.text("Conquest transfers protect personal ownership and restore the current garrison faction when unloaded soldiers return. Siege joins validate dry, open land for you and your whole escort. If no safe landing exists, everyone stays put and you receive a message."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Find the founding recipe in JEI"),
                        WikiBlock.text("The Village Founding Block is now listed in Functional Blocks and JEI's normal item search. Its recipe remains one Recruit Block surrounded by eight emeralds."),
                        WikiBlock.text("Roads can now pave ordinary mud terrain. Mud-brick construction and the existing village-building and claim protections remain protected."),
                        WikiBlock.heading("Configurable claim placement clearance"),
                        WikiBlock.text("New player claims now default to 200 blocks from the nearest claimed chunk edge to a village centre or funded settlement site. New villages keep the same clearance from existing player claims."),
                        WikiBlock.text("Change claims.playerClaimVillageMinDistance in config/village_recruits/politics.toml (0 disables this clearance). Existing claims and village centres are not moved. AI aggression and scouting ranges are unchanged; buying chunks keeps Recruits' usual rules."),
                        WikiBlock.heading("Recruit orders and village centres"),
                        WikiBlock.text("Personally hired recruits keep valid Attack and Raid targets, including neutral recruits and armour stands. Friendly-fire restrictions still apply, and village armies still follow diplomacy."),
                        WikiBlock.text("Buying or removing land around a village keeps its existing centre anchored while that centre's chunk remains claimed. Ordinary Recruit Blocks no longer found new addon villages: craft a Village Founding Block instead."),
                        WikiBlock.heading("Claiming your build does not grant road-building permission"),
                        WikiBlock.text("Founding roads now require your village's building permission. Switching building off stops queued road work immediately; enabling it again allows unfinished roads to recover. Other villages cannot pave your claimed land."),
                        WikiBlock.text("A paid building job still finishes when new construction is disabled. The command now says this explicitly."),
                        WikiBlock.text("New player claims check actual villages and funded settlement projects. Hypothetical world-generation sites no longer block an otherwise valid claim."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a77Behaviour that is different from before. Nothing here is a new feature - those are on the New tab and in their own pages."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Buildings beside water sat at the wrong height"),
                        WikiBlock.text("A house whose street crosses water is now built at the height of the \u00a77bridge\u00a78, not at the bottom of the lake under it. The path to the door was always right, which is why it looked like only the building was wrong."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Villages put their soldiers to bed"),
                        WikiBlock.text("Off-duty soldiers now sleep in their village's beds. It is mostly a \u00a7cperformance change\u00a77 - a sleeping soldier costs the server almost nothing - but it also means a garrison heals itself between wars."),
                        WikiBlock.text("\u00a78Beds are the limit, at most three quarters of a garrison sleeps at once, officers never do, and being asleep never stops a man being sent to a battle. See the \u00a77Off Duty\u00a78 page."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Marching soldiers actually march"),
                        WikiBlock.text("Reinforcements moving between villages were never told to walk anywhere. They stood still while the marker on the map walked off without them, and every half minute they were \u00a7cteleported forward to catch up\u00a77."),
                        WikiBlock.text("\u00a78They march with the column now. The teleport is still there for a man who is genuinely stuck - in water, in a hole, on the wrong side of a cliff - but a soldier who can walk is left to walk. (troopmove.columnWalk)"),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Raiders, escorts and battle lines"),
                        WikiBlock.text("Raiders drawn from a village arrived still under orders from home and \u00a7cstood where they landed\u00a77 instead of springing the ambush. Convoy guards had no way of NOTICING an enemy at all - they waited to be hit. Both fight now."),
                        WikiBlock.text("In a field battle every soldier walked to the same fixed point on his own, so a war party arrived as a spread-out crowd and the captain nobody followed was decoration. The men now keep to their \u00a77captain\u00a78 and close as one."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Running away now costs something"),
                        WikiBlock.text("Get too far from a battle you joined and you have \u00a7cleft it\u00a77: no standing when your side wins, and they stop counting you among those who stood with them. You are told when it happens. \u00a78(battles.commitmentLeaveDistance)"),
                        WikiBlock.text("\u00a77And a recruit who breaks and runs now tires like one withdrawing to eat, so you can actually run him down. Before, only the second kind slowed - the first escaped every time."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A meal has to be finished"),
                        WikiBlock.text("A recruit used to get the whole meal on the first tick of the eating animation, so one who started eating and was interrupted straight away had \u00a7calready eaten\u00a77. He now has to eat it through; the food goes back in his pack if he is interrupted."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Attacking a soldier drags in his allies"),
                        WikiBlock.text("Wounding a member of another faction badly enough puts you at war with it. That war now calls the \u00a7cwhole alliance chain\u00a77 to arms on both sides, the same as a war declared any other way - before, it depended on who threw the punch: your allies joined, the village's often did not."),
                        WikiBlock.text("\u00a78An ally dragged in is told which war it is and who caused it, and can break the alliance to get out. Turn it off with \u00a77diplomacy.allyCallToArms\u00a78."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("An escort sent to an ally comes back"),
                        WikiBlock.text("Guards escorting a convoy to an \u00a7cally's village\u00a77 were meant to march home once the crates were handed over. They only did if nobody was nearby: if you were standing there to watch the delivery, those men were deleted instead, and the village that sent them lost them for good."),
                        WikiBlock.text("\u00a78The whole escort now walks back to the village that sent it, whether or not anyone is looking."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Buildings no longer appear in one lurch"),
                        WikiBlock.text("A village building finished while nobody was nearby was written into the world \u00a76all at once\u00a77, which could cost the server a third of a second in a single tick - the biggest stutter this mod produced. It is laid down over a couple of seconds now."),
                        WikiBlock.text("\u00a78Arrows that nobody can ever pick up - anything shot by a mob or a recruit - are cleared ten seconds after they land instead of sixty. Your own arrows are never touched."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A heavy lookup made much cheaper"),
                        WikiBlock.text("The single most expensive thing the addon did on a busy world was searching a village's chunk for its recruit block - asked for every claim check, map marker and rally point, and measured at \u00a76about 33 ms of server time per second\u00a77. It is remembered now and re-checked with one block read."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Travelling soldiers keep their faction"),
                        WikiBlock.text("Men who travel - convoy escorts, marching columns, any party - are stored as records while nobody is near them, and standing them up again lost their \u00a7ffaction\u00a77. They came back belonging to nobody: no village, no orders, no rations. It is put back now, for every kind of party, and men already in that state are repaired when the game next looks at them."),
                        WikiBlock.text("\u00a78A man whose job had ended - a convoy guard, a raider, a scout - could also be left permanently outside the village system, never regrouped and never fed. Every kind is now checked against whether the job still exists. Killing an escort also shows on the map now."),
                        WikiBlock.text("\u00a78And a convoy could FORGET its own escort and walk on without it, leaving the men standing where they were - idle for good, though still willing to fight anyone hostile. They are handed back to their village now."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Crash fix: the world could not be joined"),
                        WikiBlock.text("Joining a world failed instantly with an \u00a7cInternal Exception\u00a77 on the connection screen, and nothing at all in the log. This page is sent to you when you log in, and it had grown past a limit in the code that read it - so the rest of the message was read from the wrong place and the connection was dropped."),
                        WikiBlock.text("\u00a78The limit is gone, and this page has been trimmed to the recent entries."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Troop convoys survive the road"),
                        WikiBlock.text("A convoy moving \u00a7fsoldiers\u00a77 between two of your villages carries no crates - the men are the shipment. The check for a broken convoy read that as \u00a7ccarrying nothing\u00a77 and cancelled it, sending the troops back to the village they had just left."),
                        WikiBlock.text("\u00a78Guards filed home while nobody was watching also came back belonging to no village. Both are fixed."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Battle survivors come home to their own village"),
                        WikiBlock.text("Men who marched home after a battle could arrive \u00a7cfactionless\u00a77 - no village, no group, no orders - and one of them could be wearing a commander's kit, so a village looked like it had two. They were being torn out of the village they had just marched back to."),
                        WikiBlock.text("\u00a78Anyone left in that state by an earlier version is repaired automatically the first time the game looks at him. Nothing to do by hand."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Troop columns are on the map"),
                        WikiBlock.text("Reinforcements marching from one village to another are drawn as a \u00a7fperson\u00a77, with how many men are coming. They were the only moving thing the map never showed - the caravan was there, the battle was there, the column carrying your garrison to the siege was not."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("The map shows your side's convoys, not everybody's"),
                        WikiBlock.text("Caravans and troop columns are now drawn only for \u00a7fyour own faction and your allies\u00a77. Villages were already hidden by the fog of war; the things that move were not, so the map was listing the traffic of factions you have never met."),
                        WikiBlock.text("\u00a78Three things are never hidden: in creative you see everything, with no faction you see everything (or the rule would leave you a blank map for good), and a convoy you are escorting is always drawn, whoever owns it. Server owners can put the old behaviour back with \u00a77convoy.mapShowForeignConvoys\u00a78."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Men sent away stopped being teleported home"),
                        WikiBlock.text("Recruits could be seen \u00a7fappearing and disappearing at the centre of a village\u00a77. Anything the village had sent somewhere - a caravan escort, a marching column, a scouting party, a settler, a tank crew - was still being treated as garrison: the village recalled him to the square, his own party pulled him straight back out, and neither ever won."),
                        WikiBlock.text("\u00a78Every one of those was asking \"is he attacking?\" when the question is \"is he away at all\". It is asked in one place now."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Battle commanders no longer jump around the field"),
                        WikiBlock.text("A war party's commander was being \u00a7fthrown out of his own battle\u00a77 several times a second - his village took him back while the battle still counted him, and the two dragged him back and forth across the field. Only commanders did it."),
                        WikiBlock.text("\u00a78He is left alone for as long as he is on campaign now."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("You can build in a village again - briefly"),
                        WikiBlock.text("Placing a block in a village you do not own used to be \u00a7crefused\u00a77 outright. Now it goes down, stands for about \u00a7f10 seconds\u00a77, and then takes itself away - and \u00a7fyou get it back\u00a77. Nothing permanent can be built on ground that is not yours, but you can still pillar, bridge or put a torch down while the garrison is trying to kill you."),
                        WikiBlock.text("Placing on a \u00a7froad\u00a77 no longer leaves a dirt scar when the block goes away - the path underneath is put back with it."),
                        WikiBlock.text("This works \u00a7finside the village claim\u00a77 too. It did not at first - the base Recruits mod refuses placement in a claim on its own account, and that refusal came first."),
                        WikiBlock.text("\u00a78Buckets are still refused outright. Ten seconds of lava burns a village down and the fire does not undo itself."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Archers were buying a new bow every fight"),
                        WikiBlock.text("An archer with an enemy on top of him puts his bow away and draws a blade - and the Armory checked his \u00a7fhand\u00a77 to decide whether he already had the weapon you pinned for him. Every melee, the village bought him another one. Reported as a recruit carrying \u00a7fseven bows\u00a77."),
                        WikiBlock.text("A weapon now counts as issued if it is \u00a7fanywhere on him\u00a77. Spares already piled up are cleared out on next load and the materials refunded to the village."),
                        WikiBlock.text("\u00a78Arrows are untouched - ammunition is supposed to stack."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Crash fix: the world could fail to save"),
                        WikiBlock.text("When a new village was \u00a7fabandoned before it was built\u00a77 - its tower refused the ground it was given - the record of who owned that spot was left in a state the game could not write to disk. The next autosave \u00a7ccrashed the server\u00a77."),
                        WikiBlock.text("\u00a78Nothing is corrupted by this: the crash happened while writing, so the file on disk is the last good one."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Deserters look further for somewhere to go"),
                        WikiBlock.text("A soldier who breaks runs first, then looks for a village that is not at war with his faction. With nothing in range he never actually leaves - so an isolated village could see men flee every fight and never lose one. The search is now \u00a7f700 blocks\u00a77, the same range a village will march on."),
                        WikiBlock.text("\u00a78An existing world keeps the old 512 - the game never rewrites a setting your config file already has. /vrconfig will tell you it is out of date."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A garrison being wiped out now knows it"),
                        WikiBlock.text("Attack a village \u00a7falone\u00a77 and its defenders barely reacted - because the enemy picture was built by looking for enemy \u00a7frecruits\u00a77, and a player is not one. The defence was told there was nobody there while it was being killed."),
                        WikiBlock.text("Players count now, and they count for \u00a7fseveral soldiers\u00a77 each. On top of that there is a new way out that ignores the enemy entirely: when \u00a7fthree quarters\u00a77 of a squad is dead, the survivors break and leave - however harmless the man killing them looked on paper."),
                        WikiBlock.text("\u00a78Gear does not predict what somebody does with it. No armour and one very good weapon reads as one ordinary soldier."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("One banner per village"),
                        WikiBlock.text("A second soldier could end up wearing the faction banner next to the leader - and it \u00a7fflickered on and off\u00a77 as he moved around. A village defending itself already has a leader and officers, and they are simply taken as the men in charge."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("No field battle while the village is under attack"),
                        WikiBlock.text("A village could be fighting a \u00a7fskirmish\u00a77 in the open at the same moment its own walls were being stormed - with the men it needed at home out dying in a field. A village under attack now \u00a7frefuses\u00a77 a field battle until the attack is over."),
                        WikiBlock.text("\u00a78A battle that had already started when the siege began still runs to its end."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Nobles do not go to war"),
                        WikiBlock.text("A \u00a7fnoble villager\u00a77 could be swept into a fight and even end up \u00a7fcommanding\u00a77 one - banner and all. He is not a soldier: he is not drafted, not counted, not given orders and not put in charge of anything."),
                        WikiBlock.text("\u00a78If you already have a noble wearing a banner, it comes off by itself next time you see him."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("No peace while the battle is being fought"),
                        WikiBlock.text("Two factions could sign \u00a7fpeace\u00a77 in the middle of a battle or a skirmish - and the two armies carried on fighting, because their orders were given when they were sent out. The war was over on paper and not on the ground."),
                        WikiBlock.text("\u00a78Peace was already blocked during a \u00a7fsiege\u00a77. Every test it used was about a \u00a7fvillage\u00a77, and a battle is fought somewhere that belongs to nobody."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("The survivors go home"),
                        WikiBlock.text("When a battle or skirmish ended, the men who won it \u00a7fstayed on the field\u00a77 - and if their village was too far away to be loaded, that is where they quietly stopped existing as part of it. Not defending it, not eating, not coming back."),
                        WikiBlock.text("They now \u00a7fmarch home as a column\u00a77, the same way reinforcements travel between your villages. It works whether anybody is near their village or not - which was the whole problem. \u00a7eRecruits you own yourself are not touched\u00a77, and men lent by an ally go back to whoever borrowed them."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Champions count as champions"),
                        WikiBlock.text("An \u00a7felite\u00a77 was weighed as an ordinary soldier with a few more hit points - his damage counted for nothing. Four elites read as four recruits everywhere it mattered: threat reports, whether to attack, and battles fought out of sight."),
                        WikiBlock.text("\u00a78So a village with champions in it is now genuinely harder to talk yourself into attacking."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("The last man standing runs"),
                        WikiBlock.text("Desertion needed a soldier to be nearly dead \u00a7fas well as\u00a77 losing, so the untouched survivor of a wiped-out squad fought on against a line. He leaves now, whatever shape he is in, when most of his side is dead and the rest are badly outmatched."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Pulled out of the line"),
                        WikiBlock.text("A commander can only send a man back to \u00a7feat\u00a77 - so a soldier with an empty pack never went, while \u00a7f/vrstates\u00a77 insisted he had. Worse, he kept holding one of the squad's limited withdrawal slots, so nobody else could be rotated out either."),
                        WikiBlock.text("\u00a78Commanders now check that a man has rations before pulling him out, and a withdrawal that does not happen no longer blocks the ones that would."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Officers get fed"),
                        WikiBlock.text("Commanders waited far too long for rations, and a commander who had \u00a7fmarched to war\u00a77 was never issued any at all - which is exactly when he needs them. Supply now runs first, every pass, wherever he is."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Attack forces have a visible commander"),
                        WikiBlock.text("The man in charge of a war party now looks like one: the \u00a7fcommander\u00a77 body, with his faction's \u00a7fbanner\u00a77 on his back, chosen when the party sets out. \u00a7ePurely appearance\u00a77 - no buffs, no better gear, and he can be pulled out or break like anybody else."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Stuck sieges unstick in one piece"),
                        WikiBlock.text("Combatants who genuinely cannot reach the fight used to be teleported \u00a7fone at a time\u00a77, each onto a different enemy, which looked random. Now the whole stuck \u00a7fside\u00a77 moves at once: the garrison regroups on its own centre, the assault lands together on the approach."),
                        WikiBlock.text("\u00a78Men who are actually trading blows are still never touched."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Villages fight as an army now"),
                        WikiBlock.text("Commanders report what they can see, leaders give orders based on it, and soldiers look after themselves when it goes badly - including leaving for good. It is a \u00a7fnew feature\u00a77 rather than a fix; see \u00a7fThe Chain of Command\u00a77."),
                        WikiBlock.text("\u00a78The one thing that will look different immediately: troops now \u00a7fretreat\u00a77. They did not before, at all."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Factionless recruits, properly this time"),
                        WikiBlock.text("Soldiers standing in a village belonging to \u00a7fnobody\u00a77 - no colours, fighting no one, defended by no one, never fed and never re-equipped. The previous build claimed to repair these. It did not: the repair skipped every soldier a village owns, which was all of them."),
                        WikiBlock.text("A village's soldiers-on-paper are stood up \u00a7fwearing their faction\u00a77 now, rather than being repaired afterwards - and the repair that catches the rest actually runs. If you have some already, they should sort themselves out within a few seconds of you being near them."),
                        WikiBlock.text("\u00a78They showed up around sieges because that is when a village calls up its whole reserve at once."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A crash when reinforcements arrived"),
                        WikiBlock.text("Two columns of troops finishing their march at the same moment could \u00a7fcrash the server\u00a77. It needed a loaned contingent that had been recalled while it was still on the road: reaching its destination, it turned round and set off home, and that new march arriving in the middle of the same pass was what broke."),
                        WikiBlock.text("Nothing about how columns behave has changed. If a world of yours has been crashing while troops were on the move, this was almost certainly why."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("No men, no convoy"),
                        WikiBlock.text("A convoy used to \u00a7finvent\u00a77 whatever escort it was short of, which is why a village you had just conquered - holding no soldiers at all - could still send one out with a full guard."),
                        WikiBlock.text("A village that cannot find available soldiers no longer dispatches, and that is true of deliveries to allies too. Those invented guards were also where the \u00a7ffactionless recruits\u00a77 came from: a guard joins the nearest village at the end of his journey, so every made-up escort was a village quietly gaining men nobody had enlisted."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Taking a village does not come with its army"),
                        WikiBlock.text("A conquered village's soldiers-on-paper used to stay filed against the faction that lost it. That faction went on sending convoys out of a village it no longer owned, and its men were stood up \u00a7finside yours\u00a77 - often with no faction at all, if it had been destroyed in the meantime."),
                        WikiBlock.text("The garrison that lost the siege is gone. The \u00a7fpeople\u00a77 who live there are yours; the army is not. A village you take is a village you have to garrison."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Guards that got left behind, and guards that flickered"),
                        WikiBlock.text("A convoy guard who could not path out of a village gate used to stand there for the whole journey - he was told to walk, and walking was the thing he could not do. A guard who is behind and \u00a7fgetting no closer\u00a77 is now carried to the convoy, whatever his distance."),
                        WikiBlock.text("Convoy guards also stopped vanishing and popping back at the village gate when you stand near the edge of the simulated area."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Offline villages arm their own soldiers"),
                        WikiBlock.text("A village that conscripted while you were away used to hand you back \u00a7fidentical men with wooden swords\u00a77, however much it had researched or stockpiled. Its recruits are now individual soldiers on its roster - equipped and paid for when they are called up."),
                        WikiBlock.text("A badly wounded soldier far from anywhere can now \u00a7fmake his way home\u00a77 even to a village nobody is near, and comes back the same man - his name, his kit and his record intact - when you next visit it."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("A battle someone else wrecked has no winner"),
                        WikiBlock.text("If a third faction waded into a battle and killed one side, the survivors were handed the \u00a7fvictory\u00a77 - in the very tick the intervener hadn't got round to them yet."),
                        WikiBlock.text("A battle that anyone outside the two armies has spilled blood in is now a \u00a7fdraw for both\u00a77, and the chat message names who broke it up. The intervener wins nothing: denying two rivals the field is the whole reward. An ally fighting for a side is not interference, and neither is a wandering mob."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("No manhunt into a siege you are already fighting"),
                        WikiBlock.text("While you assaulted a village it kept sending \u00a7fhunting parties\u00a77 after you - into its own streets, where you already were. Attacking a village satisfies every condition for a manhunt by itself, so it posted a fresh posse every cooldown."),
                        WikiBlock.text("A village being attacked now defends itself instead. A hunting party is for reaching someone who is \u00a7fsomewhere else\u00a77."),
                        WikiBlock.spacer(),
                        WikiBlock.heading("Villages found colonies without loading the world"),
                        WikiBlock.text("Founding a village used to be the most expensive thing a faction could do to a server: the settlers had to remain loaded people, so the game kept \u00a7fboth\u00a77 the home village and the building site awake for the whole construction - for an event nobody could see."),
                        WikiBlock.text("Settlers now travel \u00a7fon paper\u00a77. They appear, fully equipped and killable, when you come near the site, and go back to being a plan when you leave - keeping their names, their gear and their record either way. A colony can now raise an \u00a7felite\u00a77 in a village you have never visited."),
                        WikiBlock.text("A village raises settlers from its own garrison, sending the \u00a7fsoldiers it will miss least\u00a77 first, and calls up villagers only when it has no soldiers to spare. It always keeps a few defenders back - founding a colony is not a way to disarm yourself - and it never sends your leader, your commanders, your factory guards, your nomads or your horsemen."),
                        WikiBlock.spacer(),
                        WikiBlock.text("\u00a78Older entries have been retired from this page to keep it readable. The full history of every build lives in the mod's changelog."))))));
    }

    /**
     * Copies the varargs into a fresh, growable ArrayList that keeps argument order, which is the
     * order each tab's blocks are listed in. Called with no arguments, it returns an empty list.
     * Null elements pass through, since ArrayList accepts them, but a null array would throw
     * NullPointerException in the loop; every caller here passes literal WikiBlock arguments. The
     * result shares nothing with the varargs array, so changing one afterwards does not show in
     * the other.
     */
    private static List<WikiBlock> blocks(WikiBlock... b) {
        // Starts at default capacity and grows as blocks are added. For the long changes tabs,
        // that means a few internal resizes, and they happen only while register() runs.
        List<WikiBlock> out = new ArrayList<>();
        // An enhanced for over an array visits indices 0 up to length minus 1, so blocks(a, b, c)
        // yields [a, b, c] in that order.
        for (WikiBlock x : b) {
            out.add(x);
        }
        // Each call returns a new list, so no two tabs share a block list, and nothing in this
        // class keeps a reference to it.
        return out;
    }
}
