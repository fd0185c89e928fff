/*
 * Holds one parsed pattern token: a literal name, or a placeholder with an optional name, a kind
 * and allowed values.
 */
package net.ixrelin.command.dynamic;

import java.util.List;

public record Token(String tokenName, boolean isPlaceholder, String name, String tokenPath, Placeholder placeholder,
    List<String> enumValues) {
  public boolean isNamedPlaceholder() {
    return isPlaceholder && name != null;
  }
}
