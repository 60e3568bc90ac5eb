/*
 * Shows a live report for one battle from S2CAbstractBattleData, laid out as two columns of army
 * cards that can be scrolled. openOrUpdate either swaps new data into an open screen for the same
 * battle id or opens a new screen, so the view stays put while updates arrive. The tick handler
 * counts to 20 and then sends C2SRequestAbstractBattle for the current id. The server's reply
 * returns through openOrUpdate, which closes the refresh loop. Scroll state lives on the screen
 * and survives data swaps.
 */
package com.example.villagerecruits.client.battles;

import com.example.villagerecruits.network.C2SRequestAbstractBattle;
import com.example.villagerecruits.network.S2CAbstractBattleData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AbstractBattleScreen extends Screen {
    /**
     * Replaced wholesale by openOrUpdate; every draw reads the latest snapshot, so nothing derived
     * from it is cached between frames.
     */
    private S2CAbstractBattleData data;
    private int refreshTicks;
    /**
     * Pixel offset subtracted from each card's y, kept between 0 and the limit computed in the
     * scroll handler; it is not reset when new data arrives for the same battle.
     */
    private int scroll;

    private AbstractBattleScreen(S2CAbstractBattleData data) {
        super(Component.m_237113_(data.kind + " report"));
        this.data = data;
    }

    public static void openOrUpdate(S2CAbstractBattleData data) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only a screen showing the same battle id is updated in place; a different id, or any
        // other screen, is replaced by a fresh report with scroll 0. Resetting refreshTicks makes
        // the next request wait another 20 ticks after this reply.
        if (minecraft.f_91080_ instanceof AbstractBattleScreen screen && screen.data.id.equals(data.id)) {
            screen.data = data;
            screen.refreshTicks = 0;
        } else minecraft.m_91152_(new AbstractBattleScreen(data));
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> m_7379_())
            .m_252987_(f_96543_ / 2 - 45, f_96544_ - 26, 90, 20)
            .m_253136_());
    }

    /** Asks the server for fresh battle data once a second. */
    @Override
    public void m_86600_() {
        // The pre-increment sends the request on the 20th call, then the counter restarts at 0.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            VRNetwork.CHANNEL.sendToServer(new C2SRequestAbstractBattle(data.id));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFD36A);
        // The countdown is appended only while stagingTicks is positive; at zero or below the
        // header ends after the limit.
        String activation = data.stagingTicks > 0 ? "   combat starts in " + time(data.stagingTicks) : "";
        graphics.m_280137_(f_96547_, "at " + data.x + ", " + data.y + ", " + data.z +
            "   elapsed " + time(data.elapsedTicks) + "   limit " + time(data.remainingTicks) + activation, f_96543_ / 2, 22, 0xAAAAAA);

        // 39 and f_96544_ - 34 bound the card area; drawArmy and the scroll limit repeat these
        // same numbers, so all three must change together.
        int top = 39, bottom = f_96544_ - 34;
        graphics.m_280588_(0, top, f_96543_, bottom);
        // Card width is half of f_96543_ minus 14, kept within 150..250; with f_96543_ = 400 that
        // gives 186, contentW 380 and startX (400 - 380) / 2 = 10.
        int boxW = Math.min(250, Math.max(150, f_96543_ / 2 - 14));
        int contentW = boxW * 2 + 8;
        int startX = Math.max(7, (f_96543_ - contentW) / 2);
        for (int i = 0; i < data.armies.size(); i++) {
            // Indexes 0 and 1 share the first row, 2 and 3 the second, and each row sits 92 pixels
            // below the last.
            int column = i % 2, row = i / 2;
            int x = startX + column * (boxW + 8);
            int y = top + row * 92 - scroll;
            // Only the first two armies get their own accent; every army from the third on shares
            // the third colour.
            int accent = i == 0 ? 0xE06767 : i == 1 ? 0x67A7E0 : 0xD6B85C;
            drawArmy(graphics, data.armies.get(i), x, y, boxW, accent);
        }
        graphics.m_280618_();
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    private void drawArmy(GuiGraphics graphics, S2CAbstractBattleData.Army army, int x, int y, int boxW, int accent) {
        int height = 86;
        // skip cards entirely outside the scrolled viewport
        if (y > this.f_96544_ - 34 || y + height < 39) return;
        graphics.m_280509_(x - 4, y - 3, x + boxW, y + height - 2, 0x66000000);
        S2CAbstractBattleData.Side s = army.soldiers();
        graphics.m_280056_(f_96547_, army.faction(), x, y, accent, false);
        graphics.m_280056_(f_96547_, "Front: " + s.front() + (army.lineBroken() ? "  BROKEN" : "") + "   Ranged: " + s.ranged(), x, y + 14, army.lineBroken() ? 0xFF7777 : 0xE0E0E0, false);
        graphics.m_280056_(f_96547_, "Healing: " + s.healing() + "   Withdrawing: " + s.withdrawing(), x, y + 28, 0xDDDDDD, false);
        graphics.m_280056_(f_96547_, "Escaped: " + s.routed() + "   Dead: " + s.dead() + "   Militia: " + s.militia(), x, y + 42, 0xBBBBBB, false);
        // A non-positive maximum gives 0% instead of dividing by zero; health 30 of 40 rounds to
        // 75.
        int health = s.maxHealth() <= 0 ? 0 : Math.round(100.0F * s.health() / s.maxHealth());
        // Sums only front, ranged, healing and withdrawing; escaped, dead and militia are shown
        // but not counted as in battle.
        int soldier = s.front() + s.ranged() + s.healing() + s.withdrawing();
        graphics.m_280056_(f_96547_, "In battle: " + soldier + "   Living health: " + health + "%", x, y + 56, 0xFFFFFF, false);
        graphics.m_280056_(f_96547_, "Tanks: " + army.tanks() + "   Bombers: " + army.bombers() + "   Interceptors: " + army.interceptors(), x, y + 70, 0xC7D8E8, false);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // rows is the ceiling of armies / 2; with 5 armies and f_96544_ = 240 the content is 276
        // tall and the view 240 - 73 = 167, so scroll stops at 109.
        int rows = (data.armies.size() + 1) / 2;
        int maximum = Math.max(0, rows * 92 - Math.max(1, f_96544_ - 73));
        // Each wheel event moves a fixed 24 pixels whatever the size of delta; a positive delta
        // lowers scroll, moving back toward the first row.
        scroll = Math.max(0, Math.min(maximum, scroll - (int) Math.signum(delta) * 24));
        return true;
    }

    /** Formats a tick count as minutes:seconds. */
    private static String time(long ticks) {
        // Negative tick counts clamp to 0:00; 1250 ticks is 62 seconds, printed as 1:02.
        // Locale.ROOT keeps the zero padding independent of the user's locale.
        long seconds = Math.max(0L, ticks / 20L);
        return (seconds / 60L) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
    }

    @Override
    public boolean m_7043_() { return false; }
}
