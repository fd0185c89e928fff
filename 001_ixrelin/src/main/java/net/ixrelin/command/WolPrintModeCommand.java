package net.ixrelin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.ixrelin.lua.module.wol.PrintMode;
import net.ixrelin.lua.module.wol.WolModule;

public class WolPrintModeCommand implements CommandRegisterer {
  /**
   * Key under which the set argument is registered and later read back; both uses must match.
   */
  private static final String MODE = "mode";

  private final WolModule wolModule;

  /**
   * Only a hint list: set still accepts any word, which runSetRaw validates.
   */
  private static final SuggestionProvider<class_2168> MODE_SUGGESTER =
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
  public void register(CommandDispatcher<class_2168> dispatcher) {
    // Sources without an entity (e.g. console) or with permission level 2 may use this command
    dispatcher.register(class_2170.method_9247("wol").requires(source -> source.method_9228() == null || source.method_9259(2))
            .then(class_2170.method_9247("printMode")
                    .then(class_2170.method_9247("get").executes(this::runGet))
                    .then(class_2170.method_9247("set").then(class_2170.method_9244(MODE, StringArgumentType.word()).suggests(MODE_SUGGESTER).executes(this::runSetRaw)))
            )
    );
  }

  private int runGet(CommandContext<class_2168> ctx) {
    PrintMode mode = wolModule.getPrintMode();
    ctx.getSource().method_9226(() -> class_2561.method_43470("PrintMode is " + mode), false);
    // Returning 1 reports one successful execution to the dispatcher.
    return 1;
  }

  private int runSetRaw(CommandContext<class_2168> ctx) throws CommandSyntaxException {
    String raw = StringArgumentType.getString(ctx, MODE);
    PrintMode mode;
    try {
      // Upper-casing makes input case-insensitive, so "feedback" selects FEEDBACK.
      mode = PrintMode.valueOf(raw.toUpperCase());
    } catch (IllegalArgumentException e) {
      // An unknown name becomes a command syntax error instead of an uncaught exception, and the
      // mode stays unchanged.
      throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
    }
    wolModule.setPrintMode(mode);
    ctx.getSource().method_9226(() -> class_2561.method_43470("PrintMode set to " + mode), true);
    return 1;
  }

}
