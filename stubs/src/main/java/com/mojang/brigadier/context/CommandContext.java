// Stand-in for Brigadier's CommandContext.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandContext<S> {
  private final S source;
  private final Map<String, Object> arguments;
  private final CommandNode<S> node;

  public CommandContext(S source, Map<String, Object> arguments, CommandNode<S> node) {
    this.source = source;
    this.arguments = arguments;
    this.node = node;
  }

  /** This context one node further on, with that node's argument value if it has one. */
  public CommandContext<S> withNode(CommandNode<S> next, Object value) {
    Map<String, Object> nextArguments = new HashMap<>(arguments);
    if (value != null) {
      nextArguments.put(next.getName(), value);
    }
    return new CommandContext<>(source, nextArguments, next);
  }

  public S getSource() {
    return source;
  }

  public CommandNode<S> getNode() {
    return node;
  }

  public <V> V getArgument(String name, Class<V> type) {
    Object value = arguments.get(name);
    if (value == null) {
      throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
    }
    // A value of another type throws ClassCastException here; Brigadier throws
    // IllegalArgumentException.
    return type.cast(value);
  }
}
