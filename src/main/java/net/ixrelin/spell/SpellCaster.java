/*
 * Compiles and runs one spell per call: a new Lua state gets the standard library, a wol table
 * bound to the caster's source, and the caller's arguments as the chunk's single argument. Errors
 * are told to the source instead of thrown, returned values are shown according to the module's
 * print mode, and print output is routed line by line to the current log target.
 */
package net.ixrelin.spell;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ixrelin.extension.spell.api.resource.LuaConverters;
import net.ixrelin.lua.classes.WolModuleLuaTable;
import net.ixrelin.lua.module.wol.LogTarget;
import net.ixrelin.lua.module.wol.PrintMode;
import net.ixrelin.lua.module.wol.WolModule;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.sandius.rembulan.Conversions;
import net.sandius.rembulan.StateContext;
import net.sandius.rembulan.Table;
import net.sandius.rembulan.Variable;
import net.sandius.rembulan.compiler.CompilerChunkLoader;
import net.sandius.rembulan.env.RuntimeEnvironments;
import net.sandius.rembulan.exec.DirectCallExecutor;
import net.sandius.rembulan.impl.StateContexts;
import net.sandius.rembulan.lib.impl.StandardLibrary;
import net.sandius.rembulan.load.LoaderException;
import net.sandius.rembulan.runtime.LuaFunction;

/**
 * Runs Lua code as a chunk in a fresh state with the standard library and the global wol.
 */
public class SpellCaster {
  private final WolModule wolModule;
  private final LuaConverters converters = new LuaConverters();

  public SpellCaster(WolModule wolModule) {
    this.wolModule = Objects.requireNonNull(wolModule, "wolModule");
  }

  /** Returns 1, or 0 after telling the source of a compile or runtime error. */
  public int castNewSpell(CommandSourceStack source, String code, Map<Object, Object> args) {
    // A new state per spell means globals never carry over between spells; only the shared
    // WolModule does.
    StateContext state = StateContexts.newDefaultInstance();
    CompilerChunkLoader loader = CompilerChunkLoader.of("ixrelin_spell");
    Table env = StandardLibrary.in(RuntimeEnvironments.system(System.in, logOutput(source), System.err))
        .withLoader(loader)
        .installInto(state);
    // The wol table is rebuilt for each spell, but the state it exposes lives in the shared
    // module.
    env.rawset("wol", new WolModuleLuaTable(wolModule, converters, new SpellScope(source)));
    Table luaArgs = state.newTable();
    // Keys convert too, so an Integer key 1 becomes Lua integer 1 and is reachable as args[1].
    args.forEach((key, value) -> luaArgs.rawset(converters.toLua(key), converters.toLua(value)));
    Object[] returned;
    try {
      // The chunk name "spell" prefixes compile errors, e.g. "spell:1: ...".
      LuaFunction chunk = loader.loadTextChunk(new Variable(env), "spell", code);
      // The table is the only vararg, so select('#', ...) is 1.
      returned = DirectCallExecutor.newExecutor().call(state, chunk, luaArgs);
    } catch (LoaderException e) {
      source.sendFailure(Component.literal(e.getLuaStyleErrorMessage()));
      return 0;
    } catch (Exception e) {
      // The cause's message is used when there is one; a null message shows as "null".
      Throwable error = e.getCause() != null ? e.getCause() : e;
      source.sendFailure(Component.literal(String.valueOf(error.getMessage())));
      return 0;
    }
    Component text = toResult(returned).text();
    // OFF shows nothing; sendSuccess broadcasts to operators only in ON mode, so FEEDBACK tells
    // just the source.
    if (text != null && wolModule.getPrintMode() != PrintMode.OFF) {
      source.sendSuccess(() -> text, wolModule.getPrintMode() == PrintMode.ON);
    }
    return 1;
  }

  private static ExecutionResult toResult(Object[] returned) {
    // No returned values means nothing is shown; return 1, 2.5, true becomes 1, 2.5 and true
    // joined by tabs.
    if (returned.length == 0) {
      return new ExecutionResult(null);
    }
    List<String> values = new ArrayList<>();
    for (Object value : returned) {
      values.add(Conversions.toHumanReadableString(value).decode());
    }
    return new ExecutionResult(Component.literal(String.join("\t", values)));
  }

  /** Each line of the spell's output goes where the log target says at that time. */
  private OutputStream logOutput(CommandSourceStack source) {
    return new OutputStream() {
      private final ByteArrayOutputStream line = new ByteArrayOutputStream();

      @Override
      public void write(int b) {
        // Bytes gather until a newline, so each line is decoded as UTF-8 whole and multibyte
        // characters survive arriving byte by byte; a line is sent only once its newline arrives.
        if (b != '\n') {
          line.write(b);
          return;
        }
        String text = line.toString(StandardCharsets.UTF_8);
        line.reset();
        // The target is read per line, so a spell that sets wol.log = 'CONSOLE' moves its later
        // prints at once.
        if (wolModule.getLog() == LogTarget.CONSOLE) {
          System.out.println(text);
        } else {
          source.sendSuccess(() -> Component.literal(text), false);
        }
      }
    };
  }
}
