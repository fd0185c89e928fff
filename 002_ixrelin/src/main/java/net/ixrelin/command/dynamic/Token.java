package net.ixrelin.command.dynamic;

import java.util.List;

public record Token(String raw, boolean isPlaceholder, String name, String node, Placeholder placeholder,
    List<String> enumValues) {
  public boolean isNamed() {
    return isPlaceholder && name != null;
  }
}
