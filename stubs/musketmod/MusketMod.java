// Stand-in for Musket Mod (mod id musketmod), loaded only when -Dstandin.mods names it: registers what this mod's
// musket code looks up by registry id: the guns musketmod:musket, musket_with_bayonet, musket_with_scope, blunderbuss
// and pistol, the cartridge a recruit loads them with, and the entity musketmod:bullet. Firing is the Recruits
// compat's part (com.talhanation.recruits.compat.musketmod).
package musketmod;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("musketmod")
public class MusketMod {
    public static final String MOD_ID = "musketmod";

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

    static {
        for (String gun : new String[]{"musket", "musket_with_bayonet", "musket_with_scope", "blunderbuss", "pistol"}) {
            ITEMS.register(gun, () -> new GunItem(new Item.Properties().durability(250)));
        }
        ITEMS.register("cartridge", () -> new Item(new Item.Properties()));
        ENTITY_TYPES.register("bullet", () -> EntityType.Builder.m_20704_(BulletEntity::new, MobCategory.MISC).m_20712_("bullet"));
    }

    /** A gun is loaded by holding it in use, as a crossbow is drawn. */
    static class GunItem extends Item {
        GunItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public UseAnim useAnimation(ItemStack stack) {
            return UseAnim.CROSSBOW;
        }
    }

    public MusketMod(FMLJavaModLoadingContext context) {
        ITEMS.register(context.getModEventBus());
        ENTITY_TYPES.register(context.getModEventBus());
    }
}
