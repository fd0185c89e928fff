/*
 * Keeps a registry of script-defined commands, each a parsed pattern plus code to run, and turns
 * them into Brigadier command trees. set, remove and clearAll edit the registry and only raise a
 * reload flag, which tick turns into a "/reload". register adds one tree per definition and raises
 * a sync flag, which tick turns into a command-tree resend to every online player. Running a built
 * command collects its arguments into an ordered map and passes them with the command's code to
 * the SpellCaster.
 */
package net.ixrelin.command.dynamic;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.ixrelin.command.CommandRegisterer;
import net.ixrelin.spell.SpellCaster;

public class DynamicCommandManager implements CommandRegisterer {

  private static final SimpleCommandExceptionType NO_PERMISSION = new SimpleCommandExceptionType(
      Component.literal("You do not have permission to use this command"));

  public record CommandDef(String pattern, String code, int level, ParseResult parseResult) {
  }

  private final SpellCaster spellCaster;
  /**
   * Definitions by id, in the order ids were first added; register builds trees in this order.
   */
  private final Map<String, CommandDef> dynamicCommandsDefs = new LinkedHashMap<>();
  /**
   * Maps each token path to the ids of every command whose pattern passes through it; the requires
   * predicates read it live, so edits apply without rebuilding them.
   */
  private final Multimap<String, String> reachableCommands = LinkedListMultimap.create();
  private boolean needsReload = false;
  private boolean needsSync = false;

  public DynamicCommandManager(SpellCaster spellCaster) {
    this.spellCaster = Objects.requireNonNull(spellCaster, "spellCaster");
  }

  public Map<String, CommandDef> getAll() {
    return Collections.unmodifiableMap(dynamicCommandsDefs);
  }

  public void set(String commandId, String pattern, String code, CommandSourceStack src, int level) {
    ParseResult parseResult = DynamicCommandParser.parse(pattern);
    CommandDef commandDef = new CommandDef(pattern, code, level, parseResult);

    // Replacing an id first detaches it from every path of the old pattern, so a changed pattern
    // leaves no stale reachability entries behind.
    CommandDef oldCommandDef = dynamicCommandsDefs.put(commandId, commandDef);
    if (oldCommandDef != null) {
      Map<String, Collection<String>> map = reachableCommands.asMap();
      Collection<String> nodeIds = oldCommandDef.parseResult().getTokenPaths();
      for (String nodeId : nodeIds) {
        Collection<String> col = map.get(nodeId);
        col.remove(commandId);
      }
    }
    for (String nodeId : parseResult.getTokenPaths()) {
      reachableCommands.put(nodeId, commandId);
    }

    markForReload();
  }

  public boolean remove(String commandId, CommandSourceStack src) {
    CommandDef commandDef = dynamicCommandsDefs.remove(commandId);
    if (commandDef == null) {
      return false;
    }
    for (String nodeId : commandDef.parseResult().getTokenPaths()) {
      reachableCommands.remove(nodeId, commandId);
    }
    markForReload();
    return true;
  }

  public void clearAll(CommandSourceStack src) {
    if (dynamicCommandsDefs.isEmpty()) {
      return;
    }
    dynamicCommandsDefs.clear();
    reachableCommands.clear();
    markForReload();
  }

  /**
   * The sync flag is raised only when at least one tree was added, so the next tick resends the
   * command list to players.
   */
  @Override
  public void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
      Commands.CommandSelection environment) {
    for (Map.Entry<String, CommandDef> entry : dynamicCommandsDefs.entrySet()) {
      dispatcher.register(buildLiteral(entry.getKey(), entry.getValue(), registryAccess));
      needsSync = true;
    }
  }

  /**
   * Each flag is cleared before its action runs, so any number of edits since the last tick cause
   * one action each.
   */
  public void tick(MinecraftServer server) {
    if (needsSync) {
      needsSync = false;
      sendCommandTree(server);
    }
    if (needsReload) {
      needsReload = false;
      reload(server);
    }
  }

  private void reload(MinecraftServer server) {
    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "/reload");
  }

  private void sendCommandTree(MinecraftServer server) {
    final var mgr = server.getCommands();
    for (final var player : server.getPlayerList().getPlayers()) {
      // this triggers the whole commands[] packet send for that player
      mgr.sendCommands(player);
    }
  }

  private void markForReload() {
    needsReload = true;
  }

  /**
   * Builds one node per token in order and records, for each placeholder, an extractor and the key
   * its value gets in the script. It guards every node with a reachability check and chains the
   * nodes so that only the last one executes.
   */
  private LiteralArgumentBuilder<CommandSourceStack> buildLiteral(String commandId, CommandDef def,
      CommandBuildContext registryAccess) {
    final var tokens = def.parseResult.tokens();
    final int lastPlaceholderIdx = def.parseResult.findLastPlaceholderIndex();

    final List<ArgumentBuilder<CommandSourceStack, ?>> builders = new ArrayList<>();
    final List<Function<CommandContext<CommandSourceStack>, Object>> extractors = new ArrayList<>();
    final List<Object> luaArgNames = new ArrayList<>();

    int autoCount = 0;
    for (int i = 0; i < tokens.size(); i++) {
      final var tok = tokens.get(i);

      if (!tok.isPlaceholder()) {
        // literal
        builders.add(Commands.literal(tok.tokenName()));
      } else {
        // The running 1-based counter keeps unnamed placeholders of the same kind from clashing;
        // the second unnamed one is named "2:" followed by its placeholder name.
        String argName = tok.isNamedPlaceholder() ? tok.name() : (++autoCount) + ":" + tok.placeholder().getName();
        final Placeholder ph = tok.placeholder();

        // Only a STRING at the last placeholder position is greedy and takes the rest of the
        // input, spaces included; earlier strings read one word or a quoted phrase.
        boolean greedy = ph == Placeholder.STRING && i == lastPlaceholderIdx;

        if (ph == Placeholder.STRING && tok.enumValues() != null) {
          // STRING with allowed enum values
          List<String> opts = tok.enumValues();
          RequiredArgumentBuilder<CommandSourceStack, String> argB = Commands
              .argument(argName,
                  greedy ? StringArgumentType.greedyString() : StringArgumentType.string())
              .suggests((ctx, sb) -> {
                for (String v : opts) {
                  sb.suggest(v);
                }
                return sb.buildFuture();
              });
          builders.add(argB);
          // Suggestions alone don't restrict input, so the extractor rejects any value outside the
          // allowed list when the command runs.
          extractors.add(ctx -> {
            String val = StringArgumentType.getString(ctx, argName);
            if (!opts.contains(val)) {
              throw new IllegalArgumentException("Unknown value \"" + val + "\"");
            }
            return val;
          });
        } else {
          // use the canonical placeholder builder/extractor
          builders.add(ph.createBuilder(argName, greedy, registryAccess));
          extractors.add(ctx -> ph.extract(ctx, argName, registryAccess));
        }

        // Named values reach the script under their name and unnamed ones under their integer
        // counter; an unnamed placeholder followed by one named x gives keys 1 and "x".
        luaArgNames.add(tok.isNamedPlaceholder() ? tok.name() : autoCount);
      }
    }

    int size = builders.size();
    if (size > 0) {
      for (int i = 0; i < size; i++) {
        String nodeId = def.parseResult.getTokenPath(i);
        // Same-named nodes from different commands merge in the dispatcher, so each node checks
        // every command reachable through its path. It is shown to a source without an entity,
        // such as the console, or when any of those commands passes its permission check at its
        // own level.
        builders.set(i, builders.get(i).requires(src -> {
          Collection<String> commandIds = reachableCommands.get(nodeId);
          return src.getEntity() == null ||
              commandIds.stream()
                  .map(cId -> Permissions.check(src, cId, dynamicCommandsDefs.get(cId).level()))
                  .anyMatch(b -> b);
        }));
      }
    }

    // the execution logic
    Command<CommandSourceStack> exec = ctx -> {
      CommandSourceStack src = ctx.getSource();
      LinkedHashMap<Object, Object> args = new LinkedHashMap<>();

      try {
        for (int argIndex = 0; argIndex < extractors.size(); argIndex++) {
          Object v = extractors.get(argIndex).apply(ctx);
          if (v != null) {
            args.put(luaArgNames.get(argIndex), v);
          }
        }
      } catch (IllegalArgumentException e) {
        // Rethrowing as a CommandSyntaxException makes Brigadier report the message to the sender
        // as a command error.
        Component message = Component.nullToEmpty(e.getMessage());
        throw new CommandSyntaxException(new SimpleCommandExceptionType(message), message);
      }

      return spellCaster.castNewSpell(src, def.code(), args);
    };

    // chain the builders together
    ArgumentBuilder<CommandSourceStack, ?> chain;
    if (builders.isEmpty()) {
      // command without any arguments
      LiteralArgumentBuilder<CommandSourceStack> lit = Commands.literal("");

      // requires and executes both modify lit and return it, so the second assignment keeps the
      // permission check.
      chain = lit.requires(src -> {
        return src.getEntity() == null || Permissions.check(src, commandId, def.level());
      });
      chain = lit.executes(exec);
    } else {
      // command with arguments
      int i = builders.size() - 1;
      // check permission at the last argument
      chain = builders.get(i).executes(ctx -> {
        CommandSourceStack src = ctx.getSource();
        // The command's own permission is checked here at execution, because the node predicates
        // only ask whether some command through each node is allowed; entity-less sources skip
        // this check.
        if (src.getEntity() != null && !Permissions.check(src, commandId, def.level())) {
          throw NO_PERMISSION.create();
        }
        return exec.run(ctx);
      });

      for (int j = builders.size() - 2; j >= 0; j--) {
        chain = builders.get(j).then(chain);
      }
    }

    // The cast holds only when the first token is a literal, because the root passed to
    // dispatcher.register must be a LiteralArgumentBuilder.
    return (LiteralArgumentBuilder<CommandSourceStack>) chain;
  }
}
