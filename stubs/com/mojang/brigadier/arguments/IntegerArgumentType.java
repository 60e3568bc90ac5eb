// Stand-in for Brigadier's com.mojang.brigadier.arguments.IntegerArgumentType: an int argument
// within [minimum, maximum].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Examples here are the interface default, an empty list, unlike Brigadier, which gives 0, 123 and
 * -123.
 */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage(
                    "Integer must not be less than " + minimum + ", found " + result), reader.getString(), start);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage(
                    "Integer must not be more than " + maximum + ", found " + result), reader.getString(), start);
        }
        return result;
    }

    @Override
    public String toString() {
        // Shows both bounds even at the int extremes, unlike Brigadier, which prints integer() or
        // integer(5) in those cases.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
