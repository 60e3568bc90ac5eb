/*
 * Picks how recruit entities are drawn on the client. At renderer registration, a config flag
 * chooses a villager-style or a human-style base renderer, and each registered dispatcher tests
 * every recruit against three companion checks. Recruits that pass any check are drawn by a
 * player-model renderer whose texture comes from a fixed lookup order: Herobrine, then summon,
 * then Reve. All other recruits fall through to the base renderer. Before each companion draw, arm
 * poses are rebuilt from the items in each hand and the recruit's current item use, then mapped
 * onto the left or right arm.
 */
package com.example.villagerecruits.client.render;

import com.example.villagerecruits.reve.ReveManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.talhanation.recruits.client.render.RecruitHumanRenderer;
import com.talhanation.recruits.client.render.RecruitVillagerRenderer;
import com.talhanation.recruits.config.RecruitsClientConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens on the mod event bus, and only in the client distribution, where renderer registration
 * events fire.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CompanionSkinRenderers {

    /**
     * Companion skins in the village_recruits namespace; each path must match a texture file in
     * the mod's assets.
     */
    private static final ResourceLocation HEROBRINE = ResourceLocation.fromNamespaceAndPath("village_recruits", "textures/entity/herobrine.png");
    private static final ResourceLocation REVE = ResourceLocation.fromNamespaceAndPath("village_recruits", "textures/entity/reve.png");
    private static final ResourceLocation ZOMBIE = ResourceLocation.fromNamespaceAndPath("village_recruits", "textures/entity/herobrine_zombie.png");

    private CompanionSkinRenderers() {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The flag is read when the registration event fires, so all six recruit types get the
        // same base look. Both branches wrap that base in a dispatcher that still diverts
        // companions.
        if (RecruitsClientConfig.RecruitsLookLikeVillagers.get()) {
            event.registerEntityRenderer(ModEntityTypes.RECRUIT.get(), VillagerDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.RECRUIT_SHIELDMAN.get(), VillagerDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.BOWMAN.get(), VillagerDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.CROSSBOWMAN.get(), VillagerDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.NOMAD.get(), VillagerDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.HORSEMAN.get(), VillagerDispatcher::new);
        } else {
            event.registerEntityRenderer(ModEntityTypes.RECRUIT.get(), HumanDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.RECRUIT_SHIELDMAN.get(), HumanDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.BOWMAN.get(), HumanDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.CROSSBOWMAN.get(), HumanDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.NOMAD.get(), HumanDispatcher::new);
            event.registerEntityRenderer(ModEntityTypes.HORSEMAN.get(), HumanDispatcher::new);
        }
    }

    private static boolean clientHerobrine(AbstractRecruitEntity recruit) {
        // True when the manager flags this recruit, or when the m_7755_ string equals HEROBRINE
        // ignoring case, e.g. "herobrine". The test is a whole-string match, so "Herobrine Zombie"
        // fails here.
        return ReveManager.isHerobrine(recruit) || "HEROBRINE".equalsIgnoreCase(recruit.m_7755_().getString());
    }

    private static boolean clientReve(AbstractRecruitEntity recruit) {
        // Same two-way test as the Herobrine check, matched against "Reve" ignoring case.
        return ReveManager.isReve(recruit) || "Reve".equalsIgnoreCase(recruit.m_7755_().getString());
    }

    private static boolean clientSummon(AbstractRecruitEntity recruit) {
        // The name test needs the full two-word string, e.g. "herobrine zombie"; "Zombie" alone
        // does not match.
        return ReveManager.isSummon(recruit) || "HEROBRINE ZOMBIE".equalsIgnoreCase(recruit.m_7755_().getString());
    }

    // Companions are recognised either by the manager or, on the client, by their display name.
    private static boolean custom(AbstractRecruitEntity recruit) {
        // A true result sends the whole draw to FixedPlayerRenderer in both dispatchers.
        return clientHerobrine(recruit) || clientReve(recruit) || clientSummon(recruit);
    }

    /**
     * Checks run in a fixed order, and REVE is the fallback for anything that passes neither
     * earlier check, including plain recruits. Callers therefore gate on custom first. Example:
     * the name "Herobrine Zombie" fails the Herobrine test, passes the summon test, and gets
     * ZOMBIE.
     */
    private static ResourceLocation skin(AbstractRecruitEntity recruit) {
        if (clientHerobrine(recruit)) {
            return HEROBRINE;
        }
        if (clientSummon(recruit)) {
            return ZOMBIE;
        }
        return REVE;
    }

    private static final class VillagerDispatcher extends RecruitVillagerRenderer {
        /**
         * Each dispatcher owns its own companion renderer, built from the same context as the base
         * renderer.
         */
        private final FixedPlayerRenderer companion;

        private VillagerDispatcher(EntityRendererProvider.Context context) {
            super(context);
            this.companion = new FixedPlayerRenderer(context);
        }

        @Override
        public void render(AbstractRecruitEntity recruit, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            // Companions skip the base renderer entirely, so none of its layers or model apply to
            // them.
            if (custom(recruit)) {
                this.companion.render(recruit, yaw, partialTick, pose, buffers, light);
            } else {
                super.render(recruit, yaw, partialTick, pose, buffers, light);
            }
        }

        @Override
        public ResourceLocation getTextureLocation(AbstractRecruitEntity recruit) {
            // Keeps texture queries consistent with render, so a companion reports its skin here
            // too.
            return custom(recruit) ? skin(recruit) : super.getTextureLocation(recruit);
        }
    }

    /**
     * Mirrors VillagerDispatcher, but falls back to the human-style base renderer.
     */
    private static final class HumanDispatcher extends RecruitHumanRenderer {
        private final FixedPlayerRenderer companion;

        private HumanDispatcher(EntityRendererProvider.Context context) {
            super(context);
            this.companion = new FixedPlayerRenderer(context);
        }

        @Override
        public void render(AbstractRecruitEntity recruit, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            if (custom(recruit)) {
                this.companion.render(recruit, yaw, partialTick, pose, buffers, light);
            } else {
                super.render(recruit, yaw, partialTick, pose, buffers, light);
            }
        }

        @Override
        public ResourceLocation getTextureLocation(AbstractRecruitEntity recruit) {
            return custom(recruit) ? skin(recruit) : super.getTextureLocation(recruit);
        }
    }

    /**
     * Draws companions with a player model plus armor, held-item and head-item layers, setting arm
     * poses itself before each draw.
     */
    private static final class FixedPlayerRenderer extends MobRenderer {
        private FixedPlayerRenderer(EntityRendererProvider.Context context) {
            // Second PlayerModel argument false, and 0.5F passed as the MobRenderer shadow size.
            super(
                    context,
                    new PlayerModel(
                            context.m_174023_(ModelLayers.f_171162_),
                            false
                    ),
                    0.5F
            );

            // The armor layer gets two HumanoidModels baked from two separate model layers.
            this.m_115326_(new HumanoidArmorLayer(
                    this,
                    new HumanoidModel(
                            context.m_174023_(ModelLayers.f_171164_)
                    ),
                    new HumanoidModel(
                            context.m_174023_(ModelLayers.f_171165_)
                    ),
                    context.m_266367_()
            ));

            // The held-item and head layers share the same context object from m_234598_.
            this.m_115326_(new ItemInHandLayer(
                    this,
                    context.m_234598_()
            ));

            this.m_115326_(new CustomHeadLayer(
                    this,
                    context.m_174027_(),
                    context.m_234598_()
            ));
        }

        /**
         * Not an override; m_5478_ forwards here, so the skin choice stays in one place.
         */
        public ResourceLocation getTextureLocation(AbstractRecruitEntity recruit) {
            return CompanionSkinRenderers.skin(recruit);
        }

        public void render(
                AbstractRecruitEntity recruit,
                float yaw,
                float partialTick,
                PoseStack pose,
                MultiBufferSource buffers,
                int light
        ) {
            // The model's pose fields are assigned, not cleared, so they are rebuilt for every
            // recruit before super.m_7392_ draws. Otherwise a pose from the last entity drawn
            // would carry over.
            this.setModelProperties(recruit);
            super.m_7392_(recruit, yaw, partialTick, pose, buffers, light);
        }

        private void setModelProperties(AbstractRecruitEntity recruit) {
            PlayerModel<AbstractRecruitEntity> model = (PlayerModel<AbstractRecruitEntity>) this.m_7200_();

            model.m_8009_(true);
            model.f_102817_ = recruit.m_6047_();

            HumanoidModel.ArmPose mainHand = armPose(recruit, InteractionHand.MAIN_HAND);
            HumanoidModel.ArmPose offHand = armPose(recruit, InteractionHand.OFF_HAND);

            // A two-handed main hand pose forces the off hand into a plain pose.
            if (mainHand.m_102897_()) {
                offHand = recruit.m_21206_().m_41619_()
                        ? HumanoidModel.ArmPose.EMPTY
                        : HumanoidModel.ArmPose.ITEM;
            }

            // When m_5737_ reports RIGHT, the main-hand pose goes to f_102816_ and the off-hand
            // pose to f_102815_; otherwise the two swap, so each pose stays with the arm holding
            // that item.
            if (recruit.m_5737_() == HumanoidArm.RIGHT) {
                model.f_102816_ = mainHand;
                model.f_102815_ = offHand;
            } else {
                model.f_102816_ = offHand;
                model.f_102815_ = mainHand;
            }
        }

        /**
         * Resolves one hand's pose in order: the EMPTY pose for a stack where m_41619_ holds, then
         * a use animation or crossbow hold, then the item's Forge pose, and finally ITEM.
         */
        private static HumanoidModel.ArmPose armPose(
                AbstractRecruitEntity recruit,
                InteractionHand hand
        ) {
            ItemStack itemStack = recruit.m_21120_(hand);

            if (itemStack.m_41619_()) {
                return HumanoidModel.ArmPose.EMPTY;
            }

            // Use animations count only for the hand named by m_7655_ while m_21212_ is above
            // zero. An animation outside these five, or a mismatch, drops through to the Forge
            // lookup.
            if (recruit.m_7655_() == hand && recruit.m_21212_() > 0) {
                UseAnim animation = itemStack.m_41780_();

                if (animation == UseAnim.BLOCK) {
                    return HumanoidModel.ArmPose.BLOCK;
                }

                if (animation == UseAnim.BOW) {
                    return HumanoidModel.ArmPose.BOW_AND_ARROW;
                }

                if (animation == UseAnim.SPEAR) {
                    return HumanoidModel.ArmPose.THROW_SPEAR;
                }

                if (animation == UseAnim.CROSSBOW) {
                    return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                }

                if (animation == UseAnim.SPYGLASS) {
                    return HumanoidModel.ArmPose.SPYGLASS;
                }
            } else if (!recruit.f_20911_ && itemStack.m_150930_(Items.f_42717_) && CrossbowItem.m_40932_(itemStack)) {
                // Reached only when the hand is not in use: f_20911_ must be false, the stack must
                // match Items.f_42717_, and CrossbowItem.m_40932_ must hold for it.
                return HumanoidModel.ArmPose.CROSSBOW_HOLD;
            }

            // Items may supply their own pose through Forge's client extensions.
            HumanoidModel.ArmPose forgePose = IClientItemExtensions.of(itemStack)
                    .getArmPose(recruit, hand, itemStack);

            // A null result means the item gives no pose of its own.
            if (forgePose != null) {
                return forgePose;
            }

            // Default for any non-empty stack not matched above.
            return HumanoidModel.ArmPose.ITEM;
        }

        @Override
        public void m_7392_(Mob mob, float f, float f1, PoseStack stack, MultiBufferSource source, int i) {
            // The cast fails with ClassCastException for any mob that is not an
            // AbstractRecruitEntity; the dispatchers pass only recruits.
            render((AbstractRecruitEntity) mob, f, f1, stack, source, i);
        }

        /**
         * Same cast rule as m_7392_; it routes texture queries to the skin lookup.
         */
        public ResourceLocation m_5478_(Entity entity) {
            return getTextureLocation((AbstractRecruitEntity) entity);
        }
    }
}
