/*
 * Immutable result holding one chat Component, which may be null.
 */
package net.ixrelin.spell;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public record ExecutionResult(@Nullable Component text) {
}
