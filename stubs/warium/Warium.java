// Stand-in for Warium (mod id warium, its items under the crusty_chunks namespace), loaded only when
// -Dstandin.mods names it: registers the guns this mod's arsenal issues (FirearmArsenal.WARIUM_GUNS) and three
// cartridges, which the arsenal finds by "cartridge" in their ids. Its Recruits bridge (recruitswr) has no classes
// here: the arsenal only asks whether it is loaded.
package warium;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("warium")
public class Warium {
    public static final String NAMESPACE = "crusty_chunks";

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, NAMESPACE);

    static {
        for (String gun : new String[]{"auto_pistol", "semi_automatic_pistol_animated", "stealth_pistol",
                "revolver_animated", "flare_pistol", "lever_rifle", "breech_rifle", "single_shot_rifle",
                "bolt_action_rifle_animated", "machine_carbine", "smg_animated", "burst_rifle",
                "semi_automatic_rifle_animated", "break_action_shotgun_animated", "pump_action_shotgun_animated",
                "automatic_rifle", "battle_rifle", "grenade_launcher", "smoke_launcher"}) {
            ITEMS.register(gun, () -> new Item(new Item.Properties().durability(500)));
        }
        for (String ammo : new String[]{"light_cartridge", "medium_cartridge", "heavy_cartridge"}) {
            ITEMS.register(ammo, () -> new Item(new Item.Properties()));
        }
    }

    public Warium(FMLJavaModLoadingContext context) {
        ITEMS.register(context.getModEventBus());
    }
}
