/*
 * Registers a "/wol printMode" command tree that reads or changes the print mode held by the
 * WolModule passed to the constructor. The "get" branch reports the current mode to the caller.
 * The "set" branch takes one word, matches it case-insensitively against the PrintMode constants,
 * stores the result on the module and announces the change. Tab completion offers the constant
 * names.
 */
package net.ixrelin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.ixrelin.lua.module.wol.PrintMode;
import net.ixrelin.lua.module.wol.WolModule;

public class WolPrintModeCommand implements CommandRegisterer {
  private static final String MODE = "mode";

  private final WolModule wolModule;

  /**
   * Suggests each PrintMode constant name as a completion, but typed input in any case is still
   * accepted because runSetRaw upper-cases it.
   */
  private static final SuggestionProvider<CommandSourceStack> MODE_SUGGESTER =
      (ctx, builder) -> {
        for (PrintMode m : PrintMode.values()) {
          builder.suggest(m.name());
        }
        return builder.buildFuture();
      };

  public WolPrintModeCommand(WolModule wolModule) {
    this.wolModule = wolModule;
  }

  @Override
  public void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
      Commands.CommandSelection environment) {
    // Sources without an entity (e.g. console) or with permission level 2 may use this command
    dispatcher.register(Commands.literal("wol").requires(source -> source.getEntity() == null || source.hasPermission(2))
            .then(Commands.literal("printMode")
                    .then(Commands.literal("get").executes(this::runGet))
                    .then(Commands.literal("set").then(Commands.argument(MODE, StringArgumentType.word()).suggests(MODE_SUGGESTER).executes(this::runSetRaw)))
            )
    );
  }

  /**
   * Returns 1 as the command's success count; passing false keeps this read-only query from being
   * broadcast to other operators.
   */
  private int runGet(CommandContext<CommandSourceStack> ctx) {
    PrintMode mode = wolModule.getPrintMode();
    ctx.getSource().sendSuccess(() -> Component.literal("PrintMode is " + mode), false);
    return 1;
  }

  private int runSetRaw(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    String raw = StringArgumentType.getString(ctx, MODE);
    PrintMode mode;
    try {
      // For example "feedback" becomes FEEDBACK, while "loud" matches no constant and lands in the
      // catch.
      mode = PrintMode.valueOf(raw.toUpperCase());
    } catch (IllegalArgumentException e) {
      // A name that matches no constant fails as the dispatcher's standard unknown-argument error,
      // and the module is left unchanged.
      throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
    }
    wolModule.setPrintMode(mode);
    // Passing true broadcasts the change to other operators as well as the caller.
    ctx.getSource().sendSuccess(() -> Component.literal("PrintMode set to " + mode), true);
    return 1;
  }

}
