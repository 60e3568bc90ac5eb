// Stand-in for Curios (mod id curios), loaded only when -Dstandin.mods names it: at common setup it reads its slot
// types (necklace, back, belt, ring, each with its icon) and the item tags that say what fits each slot, the way a
// pack's curios data would give them: a ring takes an emerald or a diamond, a necklace an emerald, back and belt
// leather. Its API is CuriosApi.
package curios;

import net.minecraft.world.item.Items;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("curios")
public class CuriosMod {
    public static final String MOD_ID = "curios";

    public CuriosMod(FMLJavaModLoadingContext context) {
        context.getModEventBus().register(this);
    }

    @SubscribeEvent
    public void onSetup(FMLCommonSetupEvent event) {
        CuriosApi.registerSlot("necklace", Items.f_42616_);
        CuriosApi.registerSlot("back", Items.f_42454_);
        CuriosApi.registerSlot("belt", Items.f_42454_);
        CuriosApi.registerSlot("ring", Items.f_42616_, Items.f_42415_);
    }
}
