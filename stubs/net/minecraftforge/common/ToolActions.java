// Stand-in for Forge's net.minecraftforge.common.ToolActions: the tool actions the code asks about.
package net.minecraftforge.common;

public class ToolActions {
    /** Blocking with a shield. */
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");
}
