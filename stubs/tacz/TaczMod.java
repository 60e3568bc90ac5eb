// Stand-in for TACZ (mod id tacz), loaded only when -Dstandin.mods names it: registers its three items (the gun
// tacz:modern_kinetic_gun, whose GunId tag names the gun; tacz:ammo, whose AmmoId tag names the round;
// tacz:attachment) and reads its gun index (GunIndex) at common setup. Its Recruits bridge (recruitstacz) has no
// classes here: the arsenal only asks whether it is loaded.
package tacz;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("tacz")
public class TaczMod {
    public static final String MOD_ID = "tacz";

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    static {
        ITEMS.register("modern_kinetic_gun", () -> new Item(new Item.Properties().m_41487_(1)));
        ITEMS.register("ammo", () -> new Item(new Item.Properties()));
        ITEMS.register("attachment", () -> new Item(new Item.Properties().m_41487_(1)));
    }

    public TaczMod(FMLJavaModLoadingContext context) {
        ITEMS.register(context.getModEventBus());
        context.getModEventBus().register(this);
    }

    @SubscribeEvent
    public void onSetup(FMLCommonSetupEvent event) {
        GunIndex.load();
    }
}
