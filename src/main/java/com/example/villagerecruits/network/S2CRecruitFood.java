/*
 * Writes a tag byte, the entity id, the saturation float and two retreat flags in that order, and
 * decode reads them back in the same order. Messages built with the public constructor are always
 * valid. The private constructor lets decode also produce an all-zero invalid copy. On the client,
 * the handler passes each message to ClientRecruitFood.accept and then calls
 * RecruitFoodScreenInjector.relabel.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.food.ClientRecruitFood;
import com.example.villagerecruits.client.food.RecruitFoodScreenInjector;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 同行リクルートの満腹度と退却状態を、サーバからプレイヤーへ送る。
 *
 * <p>デコードに失敗した、または形式が違うパケットは {@link #valid} が false になる。
 */
public class S2CRecruitFood {

    private static final byte FORMAT = 1;

    public final int entityId;
    public final float saturation;
    public final boolean noRetreat;
    public final boolean retreating;
    /** これが有効なペイロードか (デコード失敗・形式違いなら false)。 */
    public final boolean valid;

    public S2CRecruitFood(int entityId, float saturation, boolean noRetreat, boolean retreating) {
        this(entityId, saturation, noRetreat, retreating, true);
    }

    private S2CRecruitFood(int entityId, float saturation, boolean noRetreat, boolean retreating, boolean valid) {
        this.entityId = entityId;
        this.saturation = saturation;
        this.noRetreat = noRetreat;
        this.retreating = retreating;
        this.valid = valid;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(FORMAT);
        buf.m_130130_(entityId);
        buf.writeFloat(saturation);
        buf.writeBoolean(noRetreat);
        buf.writeBoolean(retreating);
    }

    public static S2CRecruitFood decode(FriendlyByteBuf buf) {
        try {
            byte format = buf.readByte();
            // A foreign tag returns before any further read, with id 0, saturation 0 and both
            // flags false. The same placeholder is used when a read throws.
            if (format != FORMAT) return new S2CRecruitFood(0, 0f, false, false, false);
            int id = buf.m_130242_();
            float sat = buf.readFloat();
            boolean noRetreat = buf.readBoolean();
            boolean retreating = buf.readBoolean();
            return new S2CRecruitFood(id, sat, noRetreat, retreating, true);
        } catch (RuntimeException ignored) {
            return new S2CRecruitFood(0, 0f, false, false, false);
        }
    }

    /**
     * Invalid placeholders are forwarded too; ClientRecruitFood.accept receives them and can check
     * valid.
     */
    public static void handle(S2CRecruitFood msg, Supplier<NetworkEvent.Context> ctx) {
        // クライアント専用クラスはクライアント側でのみ呼び出す。
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> { ClientRecruitFood.accept(msg); RecruitFoodScreenInjector.relabel(); }));
        ctx.get().setPacketHandled(true);
    }
}
