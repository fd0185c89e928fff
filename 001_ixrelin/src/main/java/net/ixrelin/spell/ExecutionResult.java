package net.ixrelin.spell;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The text may be null, so callers must check it before use.
 */
public record ExecutionResult(@Nullable class_2561 text) {

  public @Nullable class_2561 text() {
    return text;
  }
}
