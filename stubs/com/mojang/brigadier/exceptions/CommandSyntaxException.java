// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a typed command
// line that does not parse (or an argument that cannot be resolved), with where it failed.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    /**
     * Stack traces are always off here and no exception type is kept, unlike Brigadier, whose flag
     * for traces is on by default.
     */
    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        if (input != null && cursor >= 0) {
            int at = Math.min(input.length(), cursor);
            text += " at position " + cursor + ": " + (at > 10 ? "..." : "")
                    + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
        }
        return text;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
