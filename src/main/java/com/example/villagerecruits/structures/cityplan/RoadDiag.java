package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.TowerFootprint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Road-geometry snapshot of a founding centre as chat lines: the footprint
 * measurement, the resolved centre road Y, and per cross arm its recorded reach,
 * the first column outside the centre structure, the ground there, the laid road
 * found near it and the step from the centre road.
 *
 * <p>Pure reads, no state of its own.
 */
public final class RoadDiag {

    private RoadDiag() {}

    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final String[] NAMES = {"+X", "-X", "+Z", "-Z"};
    /** How far along each axis to look for the first column outside the centre structure. */
    private static final int MAX_SCAN = 40;
    /** Blocks probed up/down from the expected road Y when hunting a laid road. */
    private static final int ROAD_WINDOW = 12;

    public static List<String> diagnose(ServerLevel level, BlockPos center) {
        List<String> out = new ArrayList<>();
        if (level == null || center == null) return out;

        TowerFootprint.Print print = TowerFootprint.of(center);
        int floor = TowerFootprint.groundY(center);
        int road = CityRoadPlanner.centerRoadY(center);
        out.add("§7-- roads --");
        if (print == null) {
            out.add("§7footprint: §cNOT MEASURED§7 - falling back to center.getY()-1 = §f"
                    + floor + "§7 (a centre block above layer 1 makes this WRONG)");
        } else {
            out.add("§7footprint: §a" + print.sizeX() + "x" + print.sizeY() + "x" + print.sizeZ()
                    + "§7 at §f" + print.minX() + "," + print.baseY() + "," + print.minZ()
                    + "§7  floor=§f" + floor);
        }
        out.add("§7centre=§f" + center.m_123341_() + "," + center.m_123342_() + "," + center.m_123343_()
                + "§7  centerRoadY=§f" + road + "§7  (centerRoadAtTowerFloor="
                + VRConfig.COMMON.CENTER_ROAD_AT_TOWER_FLOOR.get()
                + ", cut=" + VRConfig.COMMON.ROAD_MAX_CUT_DEPTH.get()
                + ", fill=" + VRConfig.COMMON.ROAD_MAX_FILL_HEIGHT.get() + ")");

        int[] arms = FoundingCross.armsOf(center);
        for (int d = 0; d < DIRS.length; d++) {
            int sx = DIRS[d][0], sz = DIRS[d][1];
            int reach = arms == null ? -1 : arms[d];
            // The exit: first column along the axis that is not part of the centre structure.
            int exit = -1;
            for (int i = 1; i <= MAX_SCAN; i++) {
                if (!TowerFootprint.isTowerColumnAt(center.m_123341_() + sx * i, center.m_123343_() + sz * i)) {
                    exit = i;
                    break;
                }
            }
            String arm = "§7" + NAMES[d] + " arm: reach=§f" + (reach < 0 ? "never measured" : String.valueOf(reach));
            if (exit < 0) {
                out.add(arm + "§7  (still inside the centre structure at " + MAX_SCAN + ")");
                continue;
            }
            int ax = center.m_123341_() + sx * exit;
            int az = center.m_123343_() + sz * exit;
            if (!level.m_7232_(ax >> 4, az >> 4)) {
                out.add(arm + "§7  exit=§f" + exit + "§7 (chunk not loaded)");
                continue;
            }
            int ground = RoadGround.surfaceYNoTrees(level, ax, az);
            int laid = laidRoadY(level, ax, az, road);
            int step = ground - road;
            String note = Math.abs(step) > 1 ? "§e" : "§a";
            String laidStr = laid == Integer.MIN_VALUE ? "none found" : String.valueOf(laid);
            out.add(arm + "§7  exit=§f+" + exit + "§7  ground=§f" + ground
                    + "§7  laid=§f" + laidStr + "§7  step from centre=" + note + step);
        }
        return out;
    }

    /**
     * The Y of an actually placed road block near {@code expected}, or
     * {@code Integer.MIN_VALUE} when nothing road-like sits within {@link #ROAD_WINDOW}.
     */
    private static int laidRoadY(ServerLevel level, int x, int z, int expected) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int off = 0; off <= ROAD_WINDOW; off++) {
            for (int sign = 0; sign < (off == 0 ? 1 : 2); sign++) {
                int y = expected + (sign == 0 ? off : -off);
                p.m_122178_(x, y, z);
                BlockState s = level.m_8055_(p);
                if (s.m_60713_(Blocks.f_152481_) || s.m_60713_(Blocks.f_49994_)
                        || s.m_60713_(Blocks.f_50652_) || s.m_60713_(Blocks.f_50222_)) {
                    return y;
                }
            }
        }
        return Integer.MIN_VALUE;
    }
}
