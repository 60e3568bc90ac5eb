// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence: a sequence of styled characters.
package net.minecraft.util;

public interface FormattedCharSequence {
}
