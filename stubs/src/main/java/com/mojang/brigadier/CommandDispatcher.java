// Stand-in for Brigadier's CommandDispatcher: a small working dispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
  private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

  /** Merges the command's branch into the nodes already there under the same names. */
  public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
    CommandNode<S> node = command.build();
    root.addChild(node);
    return node;
  }

  public CommandNode<S> getRoot() {
    return root;
  }

  public int execute(String input, S source) throws CommandSyntaxException {
    CommandContext<S> context = parse(new StringReader(input), new CommandContext<>(source, Map.of(), root));
    Command<S> command = context.getNode().getCommand();
    if (command == null) {
      throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
    }
    return command.run(context);
  }

  /** The completions of the last, partly typed word of the input. */
  public List<String> getCompletions(String input, S source) throws CommandSyntaxException {
    int lastSpace = input.lastIndexOf(' ');
    CommandContext<S> context = new CommandContext<>(source, Map.of(), root);
    if (lastSpace >= 0) {
      context = parse(new StringReader(input.substring(0, lastSpace)), context);
    }
    List<String> completions = new ArrayList<>();
    for (CommandNode<S> child : context.getNode().getChildren()) {
      if (child.canUse(source)) {
        completions.addAll(child.listSuggestions(context, input.substring(lastSpace + 1)));
      }
    }
    return completions;
  }

  /** Walks the rest of the input from the context's node, trying each usable child in turn. */
  private CommandContext<S> parse(StringReader reader, CommandContext<S> context)
      throws CommandSyntaxException {
    CommandSyntaxException error = CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
    int start = reader.getCursor();
    // Brigadier parses every candidate and keeps the best; this returns the first branch that
    // reads all the input.
    for (CommandNode<S> child : context.getNode().getRelevantNodes(reader)) {
      if (!child.canUse(context.getSource())) {
        continue;
      }
      try {
        CommandContext<S> next = context.withNode(child, child.parse(reader));
        if (!reader.canRead()) {
          return next;
        }
        if (reader.peek() != ' ') {
          throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
        }
        reader.setCursor(reader.getCursor() + 1);
        return parse(reader, next);
      } catch (CommandSyntaxException e) {
        error = e;
        reader.setCursor(start);
      }
    }
    throw error;
  }
}
