// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree; execute
// parses a typed line down the tree (literals before arguments, only nodes the source may use) and
// runs the command of the node it ends on, or fails with a CommandSyntaxException.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        String line = input.getString();
        Parsed<S> parsed = parseFrom(root, new StringReader(input), source, new HashMap<>());
        if (parsed.error != null) {
            throw parsed.error;
        }
        Command<S> command = parsed.node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command"),
                    line, line.length());
        }
        return command.run(new CommandContext<>(source, line, parsed.arguments, command));
    }

    /** Outcome of walking the tree: the node reached with the arguments read, or why no node fits. */
    private static final class Parsed<S> {
        final CommandNode<S> node;
        final Map<String, Object> arguments;
        final CommandSyntaxException error;
        final int cursor;

        Parsed(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error, int cursor) {
            this.node = node;
            this.arguments = arguments;
            this.error = error;
            this.cursor = cursor;
        }
    }

    private Parsed<S> parseFrom(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        List<CommandNode<S>> candidates = new ArrayList<>();
        // A literal that matches the next word wins over the arguments, as in Brigadier.
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.matches(reader)) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof LiteralCommandNode)) {
                    candidates.add(child);
                }
            }
        }
        String line = reader.getString();
        Parsed<S> bestFailure = null;
        Parsed<S> incomplete = null;
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(arguments);
            Parsed<S> outcome;
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw new CommandSyntaxException(new LiteralMessage(
                            "Expected whitespace to end one argument, but found trailing data"), line, r.getCursor());
                }
                if (!r.canRead()) {
                    outcome = new Parsed<>(child, args, null, r.getCursor());
                } else {
                    // A separator with nothing after it is skipped and the node accepted here, so
                    // "foo " runs foo; Brigadier only steps past a separator when two characters
                    // remain, and its execute then fails on the leftover space.
                    r.skip();
                    if (!r.canRead()) {
                        outcome = new Parsed<>(child, args, null, r.getCursor());
                    } else {
                        outcome = parseFrom(child, r, source, args);
                    }
                }
            } catch (CommandSyntaxException e) {
                outcome = new Parsed<>(null, args, e, Math.max(e.getCursor(), r.getCursor()));
            }
            if (outcome.error == null) {
                if (outcome.node.getCommand() != null) {
                    return outcome;
                }
                if (incomplete == null) {
                    incomplete = outcome;
                }
            } else if (bestFailure == null || outcome.cursor > bestFailure.cursor) {
                bestFailure = outcome;
            }
        }
        if (incomplete != null) {
            return incomplete;
        }
        if (bestFailure != null) {
            return bestFailure;
        }
        String message = node == root ? "Unknown command" : "Incorrect argument for command";
        return new Parsed<>(null, arguments,
                new CommandSyntaxException(new LiteralMessage(message), line, reader.getCursor()), reader.getCursor());
    }
}
