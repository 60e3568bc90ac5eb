// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.HumanoidModel: a humanoid model with its parts'
// visibility, crouching and the pose of each arm.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
    protected final ModelPart root;
    /** leftArmPose. */
    public ArmPose f_102815_ = ArmPose.EMPTY;
    /** rightArmPose. */
    public ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching. */
    public boolean f_102817_;

    public HumanoidModel(ModelPart root) {
        this.root = root;
    }

    /** setAllVisible. */
    public void m_8009_(boolean visible) {
        this.root.f_104207_ = visible;
    }

    /** How an arm is held. */
    public enum ArmPose {
        EMPTY(false),
        ITEM(false),
        BLOCK(false),
        BOW_AND_ARROW(true),
        THROW_SPEAR(false),
        CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true),
        SPYGLASS(false),
        TOOT_HORN(false),
        BRUSH(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }

        /** isTwoHanded. */
        public boolean m_102897_() {
            return twoHanded;
        }
    }
}
