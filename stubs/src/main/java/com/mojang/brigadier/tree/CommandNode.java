// Stand-in for Brigadier's CommandNode; like the real one, it keeps its children in private maps.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
  private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
  private final Map<String, CommandNode<S>> literals = new LinkedHashMap<>();
  private final Map<String, CommandNode<S>> arguments = new LinkedHashMap<>();
  private final String name;
  /** Null for a literal. */
  private final ArgumentType<?> type;
  private final SuggestionProvider<S> suggestions;
  private final Predicate<S> requirement;
  private Command<S> command;

  public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions,
                     Predicate<S> requirement, Command<S> command) {
    this.name = name;
    this.type = type;
    this.suggestions = suggestions;
    this.requirement = requirement;
    this.command = command;
  }

  public String getName() {
    return name;
  }

  public Command<S> getCommand() {
    return command;
  }

  public CommandNode<S> getChild(String name) {
    return children.get(name);
  }

  public Collection<CommandNode<S>> getChildren() {
    return children.values();
  }

  public boolean canUse(S source) {
    return requirement.test(source);
  }

  /**
   * Adds the node, or merges it into the child of the same name: that child keeps its requirement
   * and gains the node's command and children.
   */
  public void addChild(CommandNode<S> node) {
    CommandNode<S> child = children.get(node.name);
    if (child == null) {
      children.put(node.name, node);
      (node.type == null ? literals : arguments).put(node.name, node);
      return;
    }
    if (node.command != null) {
      child.command = node.command;
    }
    for (CommandNode<S> grandchild : node.getChildren()) {
      child.addChild(grandchild);
    }
  }

  /** The literal child named by the next word if there is one, else the argument children. */
  public Collection<CommandNode<S>> getRelevantNodes(StringReader reader) {
    int start = reader.getCursor();
    CommandNode<S> literal = literals.get(reader.readUnquotedString());
    reader.setCursor(start);
    return literal != null ? List.of(literal) : arguments.values();
  }

  /** Reads this node's word and returns its argument value, or null for a literal. */
  public Object parse(StringReader reader) throws CommandSyntaxException {
    if (type != null) {
      return type.parse(reader);
    }
    if (!reader.readUnquotedString().equals(name)) {
      throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
    }
    return null;
  }

  /** Completions for the partly typed word, whatever its case. */
  public List<String> listSuggestions(CommandContext<S> context, String partial)
      throws CommandSyntaxException {
    List<String> offered = type == null ? List.of(name)
        : suggestions == null ? List.of()
        : suggestions.getSuggestions(context, new SuggestionsBuilder()).join().getList();
    return offered.stream()
        .filter(text -> text.toLowerCase().startsWith(partial.toLowerCase()))
        .toList();
  }
}
