/*
 * Maps each placeholder type to a Brigadier argument: createBuilder adds it to the command tree
 * and extract reads the parsed value back, both keyed by the same argument name.
 */
package net.ixrelin.command.dynamic;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * The types a placeholder may name: STRING is a quotable word, or the rest of the line when greedy.
 */
public enum Placeholder {
  STRING("string"), INT("int");

  private final String name;

  Placeholder(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public RequiredArgumentBuilder<CommandSourceStack, ?> createBuilder(String name, boolean greedy,
      CommandBuildContext registryAccess) {
    // INT ignores greedy; a greedy STRING takes the rest of the input, a plain one a single word
    // or a quoted string.
    ArgumentType<?> type = this == INT ? IntegerArgumentType.integer()
        : greedy ? StringArgumentType.greedyString() : StringArgumentType.string();
    return Commands.argument(name, type);
  }

  public Object extract(CommandContext<CommandSourceStack> context, String name, CommandBuildContext registryAccess) {
    // The name must be the one passed to createBuilder; INT yields an Integer, STRING a String.
    return this == INT ? IntegerArgumentType.getInteger(context, name) : StringArgumentType.getString(context, name);
  }
}
