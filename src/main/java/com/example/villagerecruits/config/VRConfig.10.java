/*
 * Declares the server settings for barter between AI villages and for the village merchant, as
 * Forge config entries in two sections, "trade" and "merchant". Common holds one value handle per
 * setting. buildTrade and buildMerchant each open their section on a shared
 * ForgeConfigSpec.Builder and define every entry with its text, default and allowed range. Each
 * stores the returned handle in the matching field and then closes its section. A handle stays
 * null until the method that owns it has run, and it yields the file's value through get() only
 * after Forge has built and loaded the spec. Nothing here reads the values back.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The outer class has no state of its own; it only namespaces Common, which is where every handle
 * and both builder methods live.
 */
public class VRConfig {
    /**
     * The fields are public and non-final so the private build methods can assign them after
     * construction. Code reads them by field name, while the file uses the key string passed to
     * define, for example MERCHANT_ENABLED is stored as merchantEnabled under the merchant
     * section.
     */
    public static class Common {
        public ForgeConfigSpec.BooleanValue MERCHANT_ENABLED;
        public ForgeConfigSpec.IntValue MERCHANT_TRADE_SLOTS;
        public ForgeConfigSpec.IntValue MERCHANT_BUILD_BASE_UNITS_PER_EMERALD;
        public ForgeConfigSpec.IntValue MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD;
        /**
         * The DoubleValue handles here and below hold fractions or ratios, so their ranges are
         * real-valued, unlike the IntValue tick counts and unit counts around them.
         */
        public ForgeConfigSpec.DoubleValue MERCHANT_MIN_NEED_FACTOR;
        public ForgeConfigSpec.IntValue MERCHANT_EQUIP_NEED_TARGET;
        public ForgeConfigSpec.IntValue MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD;

        /**
         * These handles, down through the global-trade cooldown, are all filled by buildMerchant,
         * so their keys sit under the "merchant" section despite the mix of features.
         */
        public ForgeConfigSpec.IntValue MERCHANT_POST_RANGE;
        public ForgeConfigSpec.IntValue MERCHANT_WANDER_RADIUS;
        public ForgeConfigSpec.IntValue MERCHANT_WARN_COOLDOWN_TICKS;
        public ForgeConfigSpec.BooleanValue MERCHANT_LEADER_STOCK_ACCESS;
        public ForgeConfigSpec.BooleanValue MERCHANT_SHOP_ENABLED;
        public ForgeConfigSpec.IntValue MERCHANT_ORDER_MAX_CAP;
        public ForgeConfigSpec.IntValue MERCHANT_ORDER_INTERVAL_TICKS;
        public ForgeConfigSpec.BooleanValue MERCHANT_AI_SELLS_SURPLUS;
        public ForgeConfigSpec.DoubleValue MERCHANT_SELL_SPREAD;
        public ForgeConfigSpec.BooleanValue MERCHANT_AUTOSELL_ENABLED;
        public ForgeConfigSpec.IntValue MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS;
        public ForgeConfigSpec.IntValue MERCHANT_AUTOSELL_INTERVAL_TICKS;
        public ForgeConfigSpec.BooleanValue MERCHANT_GLOBAL_TRADE_ENABLED;
        public ForgeConfigSpec.IntValue MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS;

        // PLAYER factions only: the leader buys recruits at a discount, other members pay a
        // per-type tax on top (capped by RECRUIT_TAX_MAX).
        public ForgeConfigSpec.BooleanValue RECRUIT_BUY_TAX_ENABLED;
        /**
         * Although named RECRUIT_*, both handles are defined inside buildMerchant, so their keys
         * are merchant.recruitBuyTaxEnabled and merchant.recruitTaxMax, not a recruit section.
         */
        public ForgeConfigSpec.IntValue RECRUIT_TAX_MAX;

        /**
         * The TRADE_* handles are the only ones filled by buildTrade, so they are the only keys
         * under the "trade" section.
         */
        public ForgeConfigSpec.BooleanValue TRADE_ENABLED;
        public ForgeConfigSpec.IntValue TRADE_EVAL_INTERVAL_TICKS;
        public ForgeConfigSpec.IntValue TRADE_COOLDOWN_TICKS;
        public ForgeConfigSpec.DoubleValue TRADE_LOW_FRACTION;
        public ForgeConfigSpec.DoubleValue TRADE_SURPLUS_FRACTION;
        public ForgeConfigSpec.IntValue TRADE_MAX_UNITS_PER_TRADE;
        public ForgeConfigSpec.IntValue TRADE_EQUIPMENT_LOW_THRESHOLD;
        public ForgeConfigSpec.IntValue TRADE_EQUIPMENT_SURPLUS_THRESHOLD;
        public ForgeConfigSpec.IntValue TRADE_EQUIPMENT_MAX_UNITS_PER_TRADE;
        /**
         * The AUTO_SELL_* pair is also defined in buildMerchant, giving
         * merchant.autoSellWorldPriceScale and merchant.autoSellEmeraldCap rather than keys of
         * their own section.
         */
        public ForgeConfigSpec.DoubleValue AUTO_SELL_WORLD_PRICE_SCALE;
        public ForgeConfigSpec.IntValue AUTO_SELL_EMERALD_CAP;

        /**
         * The push and pop must stay paired. Without the pop, every entry defined afterwards on
         * the same builder, including the whole merchant section, would nest under "trade".
         */
        private void buildTrade(ForgeConfigSpec.Builder b) {
            b.push("trade");
            // Each "\n" in the comment text becomes a separate comment line above the key in the
            // generated file, which is why the long descriptions are broken up this way.
            TRADE_ENABLED = b.comment("Enable automatic barter between nearby AI (village_) factions: a\nvillage that is LOW on a material/equipment resource and another\nvillage that has a SURPLUS of it swap resources, each giving up only\nwhat it can spare without becoming low itself. Default: true\n")
                    .define("enabled", true);
            // The range is 100 to 72000 ticks, which at 20 ticks per second is 5 seconds to one
            // hour. The default of 1800 is the 90 seconds the text mentions.
            TRADE_EVAL_INTERVAL_TICKS = b.comment("How often (in ticks) each faction pair is re-evaluated for a trade. Default: 1800 (90 s)")
                    .defineInRange("evalIntervalTicks", 1800, 100, 72000);
            // The range runs from 200 ticks (10 seconds) up to 1728000 ticks (24 hours at 20 ticks
            // per second), so a pair can be held apart for at most a full day.
            TRADE_COOLDOWN_TICKS = b.comment("Cooldown (in ticks) between two trades for the SAME pair of villages,\nto avoid the same two factions bartering every evaluation. Default:\n6000 (5 min)\n")
                    .defineInRange("cooldownTicks", 6000, 200, 1728000);
            // For example, with maxMaterialStock 1000 and two owned villages the family cap is
            // 2000, so at 0.15 a family is low below 300 units.
            TRADE_LOW_FRACTION = b.comment("A material family is considered \"low\" (worth importing) when its stock\nis below this fraction of the faction's family cap\n(materials.maxMaterialStock × villages owned). Default: 0.15\n")
                    .defineInRange("lowFraction", 0.15d, 0.0d, 1.0d);
            // Continuing that example, at 0.5 the surplus line is 1000, so a stock of 1400 offers
            // 400, clipped to 128 by maxUnitsPerTrade. Each fraction is ranged on its own, so
            // nothing here keeps lowFraction below surplusFraction.
            TRADE_SURPLUS_FRACTION = b.comment("A material family is considered \"surplus\" (safe to export) when its\nstock is above this fraction of the faction's family cap. Only the\nexcess ABOVE this line is ever offered, so a village never trades\nitself down to being low. Default: 0.5\n")
                    .defineInRange("surplusFraction", 0.5d, 0.0d, 1.0d);
            TRADE_MAX_UNITS_PER_TRADE = b.comment("Max family units exchanged per resource, per trade. Default: 128")
                    .defineInRange("maxUnitsPerTrade", 128, 1, 100000);
            // With no cap to scale against, these thresholds are plain counts. For example, a
            // stock of 42 against the surplus line of 30 leaves 12 to export, exactly the default
            // per-trade maximum.
            TRADE_EQUIPMENT_LOW_THRESHOLD = b.comment("Equipment counters (ingots/leather/food/raw ore) have no cap, so \"low\"\nuses an absolute count instead of a fraction. Default: 5\n")
                    .defineInRange("equipmentLowThreshold", 5, 0, 100000);
            // The minimum here is 1, while the low threshold may be 0. The two are ranged
            // separately, so a config can set the surplus line below the low line.
            TRADE_EQUIPMENT_SURPLUS_THRESHOLD = b.comment("Absolute count above which an equipment counter is \"surplus\" (safe to\nexport the excess above this line). Default: 30\n")
                    .defineInRange("equipmentSurplusThreshold", 30, 1, 100000);
            TRADE_EQUIPMENT_MAX_UNITS_PER_TRADE = b.comment("Max equipment units exchanged per resource, per trade. Default: 12")
                    .defineInRange("equipmentMaxUnitsPerTrade", 12, 1, 100000);
            b.pop();
        }

        // ── Merchant (village shop: buys resources, pays emeralds) ──────────────────────────
        private void buildMerchant(ForgeConfigSpec.Builder b) {
            // Everything defined until the matching pop lands under "merchant", including the
            // recruit-tax and auto-sell entries whose field names suggest otherwise.
            b.push("merchant");
            MERCHANT_ENABLED = b.comment("Village MERCHANT: a worker NPC (one per village center, capital and secondary,\nAI and player) that BUYS the resources the village needs and pays EMERALDS.\nIt replaces donating into chests (AI village chests are locked). It stands on\nthe tower block at NBT-rel (24,0,9) if the tower has one, otherwise wanders near\nthe center. Only a player AT WAR with the village may damage it; everyone else\n(neutral/allied/own members) can trade and cannot hit it. Default: true\n")
                    .define("merchantEnabled", true);
            // The range is 2 to 64. For example, with 15 tradeables the default of 16 keeps one
            // merchant per village, while a value of 14 would produce the build/weapon split.
            MERCHANT_TRADE_SLOTS = b.comment("How many resource rows one merchant's trade screen can hold. If the total number\nof tradeable resources exceeds this, the village splits into TWO merchants: one\nfor BUILD materials (wood/stone/sand/wool) and one for WEAPON materials\n(ingots/leather/food). With the default 10 tradeables, keep >=10 for a single\nmerchant. Raised from 12 to 14 when redstone and lapis joined the\ntradeables (13 of them now): an EXISTING config left at 12 will split its\nvillages into two merchants, which works but is a visible change --\nraise it to at least the number of tradeables to keep one. There are 15 today\n(gunpowder was the fifteenth), and the default leaves one\nspare so the next addition does not split anybody's\nvillages in two. Default: 16\n")
                    .defineInRange("merchantTradeSlots", 16, 2, 64);
            // Worked through the stated formula: base 12 at need factor 0.5 gives round(12 / 0.5)
            // = 24 units per emerald. At the default floor of 0.1 it gives 120, the worst rate
            // before the trade closes.
            MERCHANT_BUILD_BASE_UNITS_PER_EMERALD = b.comment("AI villages: build-material units (wood/stone/sand/wool) that earn 1 emerald when\nthe resource is at MAXIMUM need (stock near empty). The effective price is\nround(base / needFactor), so it rises (fewer emeralds) as the village's stock\nfills, and the trade CLOSES at the stock cap. Higher = resources are worth fewer\nemeralds. Default: 12\n")
                    .defineInRange("buildBaseUnitsPerEmerald", 12, 1, 100000);
            // With the same formula, base 3 at need factor 0.25 gives 12 units per emerald, and at
            // the 0.1 floor it gives 30.
            MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD = b.comment("AI villages: weapon-material units (iron/copper/gold ingot, leather, grain, meat)\nthat earn 1 emerald at maximum need. Lower than the build value because equipment\nis scarcer/more valuable to a village. Default: 3\n")
                    .defineInRange("equipBaseUnitsPerEmerald", 3, 1, 100000);
            // The range is 0.0 to 1.0. The value 1.0 is the maximum-need end, where the price
            // equals the configured base.
            MERCHANT_MIN_NEED_FACTOR = b.comment("AI villages: floor on the need factor while a resource is still below its target,\nso a barely-needed resource still trades (at a poor rate) instead of snapping shut.\nAt/above the target the factor is 0 regardless and the trade closes. Default: 0.1\n")
                    .defineInRange("minNeedFactor", 0.1d, 0.0d, 1.0d);
            // The target is per owned village. A faction with three villages would stop buying a
            // weapon material at 3 × 256 = 768 under the default.
            MERCHANT_EQUIP_NEED_TARGET = b.comment("AI villages: the weapon-material stock level (per owned village) at/above which\nthat material's need is 0 and the merchant stops buying it. Equipment counters\nhave no hard cap, so this stands in for one. Default: 256\n")
                    .defineInRange("equipNeedTarget", 256, 1, 10000000);
            // The minimum is 1 unit per emerald, so the starting price can never be zero or
            // negative.
            MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD = b.comment("PLAYER factions: the starting FIXED price (units per emerald) for every resource,\nuntil the faction leader changes it in the merchant's leader panel. Prices are\nshared across all of the faction's merchants. Default: 12\n")
                    .defineInRange("playerDefaultUnitsPerEmerald", 12, 1, 100000);

            // The range is 8 to 256 blocks, default 64. A post farther than this from every centre
            // belongs to no village.
            MERCHANT_POST_RANGE = b.comment("How far from a village centre a MERCHANT POST still counts as that\nvillage's, in blocks.\n\nA merchant post is an invisible block a builder places to say \"the\nmerchant stands HERE\". Without one the merchant's only stall is a\nhardcoded column inside the SHIPPED tower, so any hall captured with\n/vrstructure - and a sky village's hall, which is not a tower and has no\nmeasured footprint at all - fell through to \"wander within\nmerchantWanderRadius of the centre\". He traded, but he had no post: he\ndrifted, ended up outside, and there was nowhere reliable to find him.\n\nOwnership is by DISTANCE rather than claim membership, exactly as it is\nfor landing pads: a post is a block inside a building, and a building may\nsit just outside the claim or in a chunk it was never extended to.\n\nA village with more merchants than posts leaves the extra ones unposted\nrather than doubling them up - two merchants on one block is one merchant\nyou cannot click.\n")
                    .defineInRange("merchantPostRange", 64, 8, 256);
            // The range is 0 to 32 blocks. At 0 the merchant is held to its anchor position.
            MERCHANT_WANDER_RADIUS = b.comment("How far (blocks) a merchant may wander from its anchor (the tower block, or the\nvillage center when the tower has no (24,0,9) block). Default: 5\n")
                    .defineInRange("merchantWanderRadius", 5, 0, 32);
            // The range is 100 to 72000 ticks, so warnings come at most once every 5 seconds and
            // at least once an hour while the condition holds.
            MERCHANT_WARN_COOLDOWN_TICKS = b.comment("PLAYER factions: minimum ticks between \"this merchant has 0 emeralds\" chat warnings\nto the leader when the leader is near a village whose merchant cannot pay.\nDefault: 1200 (60 s)\n")
                    .defineInRange("merchantWarnCooldownTicks", 1200, 100, 72000);
            MERCHANT_LEADER_STOCK_ACCESS = b.comment("PLAYER factions: let the faction leader manage his village stock from any of his\nmerchants — WITHDRAW faction resources (building materials + gear) as real items\n(handy when the goods are scattered across many chests and villages), and set a\nper-resource RESERVE floor below which the village will not spend that resource on\nconstruction/equipment/promotions/trade (the whole faction, not just one village).\nManual withdrawal ignores the reserve (leader override). Set false to hide these\nleader tools and disable all reserves. Default: true\n")
                    .define("merchantLeaderStockAccess", true);

            // Both selling paths keyed off this switch, player listings and AI surplus, are gated
            // by it. merchantAiSellsSurplus below only narrows what an AI village offers once this
            // is on.
            MERCHANT_SHOP_ENABLED = b.comment("Master switch for merchants SELLING to players (the direction added in 1.0.7.93):\na village hands over goods from its own stock and takes emeralds for them. Before\nthis a merchant only ever bought, so emeralds flowed one way and a village drowning\nin iron had no way to let anybody buy it.\nA PLAYER faction sells only what its leader has listed in the merchant screen, at\nhis price; an AI village sells only its SURPLUS (see merchantAiSellsSurplus).\nNothing is ever sold below the floor the owner keeps: the leader's per-resource\nRESERVE for a player faction, the need target for an AI village — the same floor\nauto-sell stops at, so the two ways out of a stockpile cannot between them empty it.\nSet false to remove the Buy side entirely. Default: true\n")
                    .define("merchantShopEnabled", true);
            // The range is 1 to 1024 finished items per good, default 64.
            MERCHANT_ORDER_MAX_CAP = b.comment("PLAYER factions: the largest stock a leader may order his village to keep of one\nFINISHED GOOD (a sword, a gun, a piece of armour). The village makes them out of its\nown materials, one per production pass, and stops at the cap.\nThe cap bounds the SHELF, not the spending: production only ever pays from stock\nabove the leader's per-resource RESERVE, so an order cannot take the materials his\ntroops are armed with. Default: 64\n")
                    .defineInRange("merchantOrderMaxCap", 64, 1, 1024);
            // For example, an order of 64 at the default 200 ticks needs 64 × 200 = 12800 ticks,
            // about 10.7 minutes. At the minimum of 20 ticks, one item is made per second.
            MERCHANT_ORDER_INTERVAL_TICKS = b.comment("How often (ticks) a faction makes ONE item toward its production orders. 200 = one\nevery 10 seconds, so an order of 5 is filled in under a minute and an order of 64\ntakes about ten. Raising it makes stocking a shop slower and cheaper on the server;\nlowering it lets a treasury drain faster. Default: 200\n")
                    .defineInRange("merchantOrderIntervalTicks", 200, 20, 24000);
            // This flag depends on merchantShopEnabled. With the shop off it has no effect
            // whichever way it is set.
            MERCHANT_AI_SELLS_SURPLUS = b.comment("Do AI villages sell their surplus to players? On, a village with more of something\nthan it needs will part with the excess, priced by how little it needs it, and stops\nthe moment its stock reaches the level it wants to keep — so it can never sell itself\nshort. This is what makes a rich neighbour worth visiting rather than only worth\nraiding, and gives a landlocked player somewhere to buy the ore his own land lacks.\nOff, only player-faction merchants sell and AI villages stay pure sinks.\nRequires merchantShopEnabled. Default: true\n")
                    .define("merchantAiSellsSurplus", true);
            // The minimum of 1.0 keeps the buy-back rate from ever beating the sell rate. A
            // village paying 1 emerald for 12 units hands back 12 / 1.5 = 8 units at the default,
            // and 6 at a spread of 2.0.
            MERCHANT_SELL_SPREAD = b.comment("The merchant's SPREAD: how much worse the buying rate is than the selling rate.\nA player receives (buy price / this) units per emerald, so at 1.5 a village that\npays 1 emerald for 12 iron will only hand back 8 iron for that emerald.\n⚠️ DO NOT SET THIS TO 1.0 on a server. At 1.0 the two directions of one row form a\nclosed loop that costs nothing to run — sell a stack, buy it straight back, repeat —\nand because an AI village PAYS MORE as its stock falls, the loop is not even\nbreak-even, it is profitable. The spread is what makes a round trip lose money.\nHigher = trading is more expensive and villages keep more of their goods.\nDefault: 1.5\n")
                    .defineInRange("merchantSellSpread", 1.5d, 1.0d, 10.0d);

            // The per-resource buy cap and sell threshold are leader settings stored elsewhere.
            // This flag only decides whether those tools exist at all.
            MERCHANT_AUTOSELL_ENABLED = b.comment("PLAYER factions: master switch for the leader's per-resource AUTO-SELL tools. When\non, a leader can (per resource) set a BUY CAP (stock level above which the merchant\nstops buying that resource) and a SELL THRESHOLD (stock level above which the surplus\nis automatically SOLD to the nearest faction — AI or player — that needs it, at the\nbest price, within the attack radius). AI buyers mint the emeralds; player buyers pay\nfrom their own merchant's physical emeralds (skipped if they can't afford it). The\nemeralds earned go to the SELLER faction's capital merchant (queued if it's offline).\nThe feature is opt-in: a faction-wide master toggle plus each resource's own toggle\nboth start OFF. Set false to hide the Auto-Sell tab and disable all auto-selling.\nDefault: true\n")
                    .define("merchantAutoSellEnabled", true);
            // The limit applies per resource per pass. A surplus of 2000 units therefore needs at
            // least four passes at 512, and at the default interval those passes are 60 seconds
            // apart.
            MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS = b.comment("Auto-sell: the maximum units of one resource a faction sells in a single evaluation\npass, so a huge surplus is offloaded gradually instead of dumped at once. Default: 512\n")
                    .defineInRange("merchantAutoSellMaxUnitsPerPass", 512, 1, 1000000);
            // The range is 100 to 72000 ticks. The interval applies to every player faction at
            // once, not per faction.
            MERCHANT_AUTOSELL_INTERVAL_TICKS = b.comment("Auto-sell: how often (ticks) surplus auto-selling is evaluated for every player\nfaction. Cheap (no-op when nothing is configured or over threshold). Default: 1200 (60 s)\n")
                    .defineInRange("merchantAutoSellIntervalTicks", 1200, 100, 72000);

            // This is the fall-through for leftovers after local buyers are served. It is distinct
            // from autoSellWorldPriceScale, which covers selling with no buyer faction at all.
            MERCHANT_GLOBAL_TRADE_ENABLED = b.comment("GLOBAL TRADE: when the neighbourhood cannot absorb a resource, offer it to the whole\nworld with NO distance limit. It is a FALL-THROUGH evaluated per resource: anything a\nnearby faction already buys stays local trade, only the leftovers travel. Without this,\nan isolated village with a huge surplus and no faction inside attackRadius sells\nnothing, ever. Default: true\n")
                    .define("merchantGlobalTradeEnabled", true);
            // The range is 20 ticks (1 second) to 720000 ticks (10 hours at 20 ticks per second),
            // default 5 minutes.
            MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS = b.comment("GLOBAL TRADE: minimum ticks between two global sales by the SAME faction. This is the\nonly cost of trading at distance (there is no price penalty), so it is what keeps\nnearby partners worth having and makes a large surplus drain steadily instead of\nvanishing in one pass. The cooldown starts only when a global sale actually completed,\nso a fruitless attempt does not delay the next one. Default: 6000 (5 min)\n")
                    .defineInRange("merchantGlobalTradeCooldownTicks", 6000, 20, 720000);

            // With the default tax of half the patrol base, a member hiring a patrolling shieldman
            // (base 10) pays 10 + 5 = 15, while the leader pays 5.
            RECRUIT_BUY_TAX_ENABLED = b.comment("PLAYER factions only: when a faction member buys one of the village's own\nrecruits — either by hiring a PATROLLING recruit (base-mod cost: recruit 4,\nbowman 6, crossbowman 8, shieldman 10, horseman 20, nomad 19) or by buying a\nfresh troop from the leader — the faction LEADER gets a discount (half price on\npatrolling recruits, full price from the leader) while any other MEMBER pays a\nper-type TAX on top. The tax emeralds go into the inventory of the merchant of\nthe faction village nearest to the buyer (held pending until one spawns). The\nleader sets the tax per recruit type (faction-wide) in the merchant's Recruit Tax\ntab; the default tax is half the patrol base price. AI-faction hiring is never\naffected. Set false to disable the discount/tax entirely. Default: true\n")
                    .define("recruitBuyTaxEnabled", true);
            // The range is 0 to 4096. This only bounds what the leader may enter; the default
            // per-type tax, half the patrol base, stays well under the default maximum of 128.
            RECRUIT_TAX_MAX = b.comment("PLAYER factions: the maximum per-type recruit tax the leader can set in the\nmerchant Recruit Tax tab. The minimum is always 0 (a member then pays the same\nbase as the leader on patrol / full base from the leader). Default: 128\n")
                    .defineInRange("recruitTaxMax", 128, 0, 4096);
            // A fraction from 0.0 to 1.0. At 0 the no-buyer fallback is off, and at 1.0 it pays as
            // much as the leader's own price, leaving real neighbours no better deal.
            AUTO_SELL_WORLD_PRICE_SCALE = b.comment("What the merchant gets when auto-selling surplus with NO buyer faction,\nas a fraction of the leader's own price. 0.6 = 60% of what a real\nvillage would have paid.\n\nAuto-sell used to need a nearby faction that WANTED the resource, and\n\"if nobody buys, nothing sells\" - so a village with no interested\nneighbours sat on its surplus forever with the Auto-Sell tab appearing\nto do nothing. It now always converts, but at a worse rate, which is\nwhat keeps trading with real neighbours the better deal instead of\nmaking them ornamental next to a stall that pays full price for\nanything. Set to 0 to disable the fallback and restore the old\n\"a buyer or nothing\" rule. Default: 0.6\n")
                    .defineInRange("autoSellWorldPriceScale", 0.6d, 0.0d, 1.0d);
            // An integer from 0 to 1000000. Zero is the special value meaning no ceiling, so any
            // positive value turns the cap on.
            AUTO_SELL_EMERALD_CAP = b.comment("How many emeralds a merchant may hold before AUTO-SELL stops topping it\nup. 0 (default) = no ceiling.\n\nThis used to be read off the merchant's TRADE RESERVE, and that was a\nbug: the reserve is a floor on SPENDING - emeralds the merchant will not\ntouch when buying from players - and using the same number as a ceiling\non SELLING gave one figure two opposite jobs. A leader who banked 256\nemeralds to trade with then had a merchant sitting at exactly 256, which\nread as \"no room\", so auto-sell stopped for EVERY resource of that\nfaction, permanently: stockpile at the cap, production running into a\nwall, the Auto-Sell tab doing nothing - the very symptom auto-sell had\nbeen rewritten to fix.\n\nSo the ceiling is its own number now, and it is off by default. The\nleader already bounds what gets sold with the per-resource RESERVE (how\nmuch material to keep) and the SELL THRESHOLD (above which to sell), so\nthis is only for someone who specifically does not want a village\nconverting its warehouse into a pile of emeralds.\n")
                    .defineInRange("autoSellEmeraldCap", 0, 0, 1000000);
            // Closes the merchant section opened at the start of this method. This pop must match
            // that push so later definitions on the builder return to the enclosing level.
            b.pop();
        }
    }
}
