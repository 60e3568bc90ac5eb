package com.example.villagerecruits.mixin;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Decides which optional mixins apply: integration mixins only when their mod
 * is loaded, and the async target shim only when one of the listed mods is
 * loaded and Recruits does not already carry the async method.
 */
public class VRMixinPlugin implements IMixinConfigPlugin {

    private static final String SHIM =
            "com.example.villagerecruits.mixin.WariumAsyncTargetShimMixin";
    private static final String EASY_VILLAGERS_PICKUP_MIXIN =
            "com.example.villagerecruits.mixin.EasyVillagersPickupGuardMixin";

    private static final String RECRUITS_TARGET =
            "com/talhanation/recruits/entities/AbstractRecruitEntity";
    private static final String ASYNC_METHOD = "searchForTargetsAsync";
    private static final String ASYNC_DESC = "(Lnet/minecraft/server/level/ServerLevel;)V";

    // Mods whose presence calls for the async target shim.
    private static final String[] ASYNC_OVERWRITERS = {"recruitswr", "recruitstacz"};
    private static final String ENGINE_MIXIN =
            "com.example.villagerecruits.mixin.VehicleEngineMixin";
    private static final String MUSKET_MELEE_MIXIN =
            "com.example.villagerecruits.mixin.MusketGoalMeleeYieldMixin";

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /** Whether a mod with this id is in the loading list. */
    private static boolean isLoaded(String modId) {
        try {
            return LoadingModList.get().getModFileById(modId) != null;
        } catch (Throwable t) {
            return true; // fail open
        }
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (EASY_VILLAGERS_PICKUP_MIXIN.equals(mixinClassName)) return isLoaded("easy_villagers");
        if (ENGINE_MIXIN.equals(mixinClassName)) return isLoaded("immersive_aircraft");
        if (MUSKET_MELEE_MIXIN.equals(mixinClassName)) return isLoaded("musketmod");
        if (!SHIM.equals(mixinClassName)) return true;
        if (!needsAsyncShim()) return false;
        return !recruitsHasAsync();
    }

    private boolean needsAsyncShim() {
        try {
            LoadingModList list = LoadingModList.get();
            if (list == null) return false;
            for (String id : ASYNC_OVERWRITERS) {
                if (list.getModFileById(id) != null) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Reads the unloaded Recruits entity class and looks for the async method. */
    private boolean recruitsHasAsync() {
        try {
            ClassNode cls = MixinService.getService()
                    .getBytecodeProvider().getClassNode(RECRUITS_TARGET);
            if (cls == null || cls.methods == null) return false;
            for (MethodNode m : cls.methods) {
                if (ASYNC_METHOD.equals(m.name) && ASYNC_DESC.equals(m.desc)) return true;
            }
            return false;
        } catch (Throwable t) {
            return false; // unknown: treat as missing
        }
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
                         String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {}
}
