package net.ixrelin.command.dynamic;

import com.mojang.brigadier.tree.CommandNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Removes a node from the command tree. Brigadier has no removal, so this reaches the private maps
 * in which a node keeps its children.
 */
public class CommandNodeRemover {
  private final List<Field> childMaps = new ArrayList<>();

  public CommandNodeRemover() throws ReflectiveOperationException {
    for (String name : List.of("children", "literals", "arguments")) {
      Field field = CommandNode.class.getDeclaredField(name);
      field.setAccessible(true);
      childMaps.add(field);
    }
  }

  public <S> void removeChildFrom(CommandNode<S> parent, CommandNode<S> child) {
    try {
      for (Field field : childMaps) {
        ((Map<?, ?>) field.get(parent)).remove(child.getName());
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
