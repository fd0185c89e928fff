/*
 * Keeps user-defined command definitions keyed by id, turns each into a Brigadier chain that casts
 * the definition's code through SpellCaster, and rebuilds them in the live dispatcher. set, remove
 * and clearAll only change the maps and set a reload flag. tick first resends the command tree if
 * the previous rebuild flagged it, then rebuilds, so players receive a rebuild's tree on the
 * following tick call. reachableCommands maps each token path to the ids passing through it and
 * feeds the per-node permission checks. createdNodes holds the nodes that dynamic definitions
 * added, so a new definition may reuse them but not replace other commands.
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
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.ixrelin.command.CommandRegisterer;
import net.ixrelin.spell.SpellCaster;

public class DynamicCommandManager implements CommandRegisterer {

  private static final SimpleCommandExceptionType NO_PERMISSION = new SimpleCommandExceptionType(Component.literal("You do not have permission to use this command"));

  private final SpellCaster spellCaster;
  private final CommandNodeRemover commandNodeRemover;
  /**
   * Insertion order is kept, which is the order definitions are registered during a rebuild.
   */
  private final Map<String, CommandDef> dynamicCommandsDefs = new LinkedHashMap<>();
  /**
   * One token path can map to many ids; remove(key, value) drops only the single pair for one id.
   */
  private final Multimap<String, String> reachableCommands = LinkedListMultimap.create();
  /**
   * Used as a stack, pushed on register and popped on deregister, so definitions are removed in
   * reverse order of registration.
   */
  private final Deque<CommandDef> definitionOrder = new ArrayDeque<>();
  /**
   * Nodes are compared by identity rather than by Brigadier's node equality, so structurally equal
   * nodes from other commands are not mistaken for dynamic ones.
   */
  private final Set<CommandNode<CommandSourceStack>> createdNodes = Collections.newSetFromMap(new IdentityHashMap<>());
  private boolean needsReload = false;
  private boolean needsSync = false;

  public DynamicCommandManager(SpellCaster spellCaster) throws ReflectiveOperationException {
    this.spellCaster = Objects.requireNonNull(spellCaster, "spellCaster");
    commandNodeRemover = new CommandNodeRemover();
  }

  public Map<String, CommandDef> getAll() {
    return Collections.unmodifiableMap(dynamicCommandsDefs);
  }

  public CommandDef get(String id) {
    return dynamicCommandsDefs.get(id);
  }

  public boolean contains(String id) {
    return dynamicCommandsDefs.containsKey(id);
  }

  public void set(String commandId, String pattern, String code, CommandSourceStack src, int level) {
    ParseResult parseResult = DynamicCommandParser.parse(pattern);
    CommandDef commandDef = new CommandDef(pattern, code, level, parseResult);
    // Validation runs before any state changes, so a rejected pattern leaves the maps untouched.
    // It checks against the nodes created by the last rebuild.
    commandDef.check(src.dispatcher(), createdNodes);

    // When an id is replaced, its old paths are dropped before the new ones are added, so paths
    // shared by the old and new patterns end up mapped once.
    CommandDef oldCommandDef = dynamicCommandsDefs.put(commandId, commandDef);
    if (oldCommandDef != null) {
      for (String tokenPath : oldCommandDef.getTokenPaths()) {
        reachableCommands.remove(tokenPath, commandId);
      }
    }

    for (String tokenPath : parseResult.getTokenPaths()) {
      reachableCommands.put(tokenPath, commandId);
    }
    markForReload();
  }

  public boolean remove(String commandId, CommandSourceStack src) {
    // The dispatcher nodes stay until the next rebuild; until then the requires checks hide them
    // because the id is gone.
    CommandDef commandDef = dynamicCommandsDefs.remove(commandId);
    if (commandDef == null) {
      return false;
    }

    for (String tokenPath : commandDef.getTokenPaths()) {
      reachableCommands.remove(tokenPath, commandId);
    }
    markForReload();
    return true;
  }

  public void clearAll() {
    // Returning early avoids scheduling a rebuild when nothing would change.
    if (dynamicCommandsDefs.isEmpty()) {
      return;
    }
    dynamicCommandsDefs.clear();
    reachableCommands.clear();
    markForReload();
  }

  public void markForReload() {
    needsReload = true;
  }

  public void tick(MinecraftServer server) {
    // The sync runs before the reload, so a tree sent on this call reflects the previous rebuild,
    // and this rebuild's tree goes out on the next call.
    if (needsSync) {
      needsSync = false;
      sendCommandTree(server);
    }
    if (needsReload) {
      needsReload = false;
      reload(server);
    }
  }

  private void sendCommandTree(MinecraftServer server) {
    Commands mgr = server.getCommands();
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      mgr.sendCommands(player);
    }
  }

  private void reload(MinecraftServer server) {
    CommandDispatcher<CommandSourceStack> disp = server.getCommands().getDispatcher();
    // Built from the server's registries and enabled features, for argument types that need
    // registry access.
    CommandBuildContext regAccess = CommandBuildContext.simple(server.registryAccess(),
        server.getWorldData().enabledFeatures());
    reload(disp, regAccess);
  }

  /** Puts every definition into a newly built dispatcher (server start, /reload). */
  @Override
  public void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
                       Commands.CommandSelection environment) {
    reload(dispatcher, registryAccess);
  }

  public void reload(CommandDispatcher<CommandSourceStack> disp, CommandBuildContext regAccess) {
    // Stale nodes from the previous rebuild are removed before the current definitions are
    // re-added, which is how removed ids leave the dispatcher.
    deregister(disp, regAccess);
    register(disp, regAccess);
  }

  private void deregister(CommandDispatcher<CommandSourceStack> dispatcher,
                          CommandBuildContext registryAccess) {

    if (definitionOrder.isEmpty()) {
      return;
    }
    while (!definitionOrder.isEmpty()) {
      CommandDef def = definitionOrder.pop();
      def.deregister(dispatcher, commandNodeRemover);
      // Sets the flag so that tick resends the tree to all online players.
      needsSync = true;
    }
    // Cleared here and refilled by register, so it only holds nodes from the current rebuild.
    createdNodes.clear();
  }

  private void register(CommandDispatcher<CommandSourceStack> dispatcher,
                        CommandBuildContext registryAccess) {
    for (Map.Entry<String, CommandDef> entry : dynamicCommandsDefs.entrySet()) {
      String commandId = entry.getKey();
      CommandDef commandDef = entry.getValue();
      commandDef.register(dispatcher, buildLiteral(commandId, commandDef, registryAccess));
      definitionOrder.push(commandDef);
      createdNodes.addAll(commandDef.getCreatedNodes());
      needsSync = true;
    }
  }

  private LiteralArgumentBuilder<CommandSourceStack> buildLiteral(String commandId,
                                                                  CommandDef def,
                                                                  CommandBuildContext registryAccess) {

    List<Token> tokens = def.getTokens();
    int lastPlaceholderIdx = def.findLastPlaceholderIndex();

    List<ArgumentBuilder<CommandSourceStack, ?>> builders =
        new ArrayList<>();
    List<Function<CommandContext<CommandSourceStack>, Object>> extractors = new ArrayList<>();
    List<Object> luaArgNames = new ArrayList<>();

    int argCount = 0;

    for (int i = 0; i < tokens.size(); i++) {
      Token tok = tokens.get(i);
      if (!tok.isPlaceholder()) {
        builders.add(Commands.literal(tok.tokenName()));
      } else {
        // Counts placeholders from 1; an unnamed placeholder uses this count as its key in args.
        // For placeholders that are unnamed, named "target", and unnamed, the keys are 1, "target"
        // and 3.
        argCount++;
        final String nodeName = tok.tokenName();
        final Placeholder ph = tok.placeholder();
        // Only a STRING placeholder that is also the last placeholder takes the rest of the input.
        final boolean greedy = ph == Placeholder.STRING && i == lastPlaceholderIdx;

        // Suggestions only offer the listed values, and Brigadier still parses any string. The
        // extractor enforces membership at run time by throwing IllegalArgumentException, which
        // exec turns into a syntax error.
        if (ph == Placeholder.STRING && tok.enumValues() != null) {
          List<String> opts = tok.enumValues();

          RequiredArgumentBuilder<CommandSourceStack, String> argB =
              Commands.argument(nodeName,
                      greedy
                          ? StringArgumentType.greedyString()
                          : StringArgumentType.string())
                  .suggests((ctx, sb) -> {
                    for (String v : opts) {
                      sb.suggest(v);
                    }
                    return sb.buildFuture();
                  });
          builders.add(argB);
          extractors.add(ctx -> {
            String val = StringArgumentType.getString(ctx, nodeName);
            if (!opts.contains(val)) {
              throw new IllegalArgumentException("Unknown value \"" + val + "\"");
            }
            return val;
          });
        } else {
          builders.add(ph.createBuilder(nodeName, greedy, registryAccess));
          extractors.add(ctx -> ph.extract(ctx, nodeName, registryAccess));
        }
        luaArgNames.add(tok.isNamedPlaceholder() ? tok.tokenName() : argCount);
      }
    }

    // Add permission checks to each step of the command path
    for (int i = 0; i < builders.size(); i++) {
      // There is one builder per token, so builder index i lines up with token index i and its
      // path.
      String tokenPath = def.getTokenPath(i);
      // Nodes stay hidden from when their command id is removed until the next rebuild.
      // Entity-less sources always pass. Otherwise the node opens if the source has permission
      // for any command through this path, each checked at its own level.
      builders.set(i, builders.get(i).requires(src -> {
        if(!contains(commandId)){
          return false;
        }
        Collection<String> commandIds = reachableCommands.get(tokenPath);
        return src.getEntity() == null
            || commandIds.stream().map(cId -> Permissions.check(src, cId, dynamicCommandsDefs.get(cId).getLevel())).anyMatch(b-> b);
      }));
    }

    Command<CommandSourceStack> exec = ctx -> {
      CommandSourceStack src = ctx.getSource();
      // Insertion order follows the placeholder order. Null extractor results are skipped, so they
      // produce no key.
      LinkedHashMap<Object, Object> args = new LinkedHashMap<>();
      try {
        for (int extractorIndex = 0; extractorIndex < extractors.size(); extractorIndex++) {
          Object v = extractors.get(extractorIndex).apply(ctx);
          if (v != null) {
            args.put(luaArgNames.get(extractorIndex), v);
          }
        }
      } catch (IllegalArgumentException e) {
        Component message = Component.nullToEmpty(e.getMessage());
        throw new CommandSyntaxException(new SimpleCommandExceptionType(message), message);
      }
      return spellCaster.castNewSpell(src, def.getCode(), args);
    };

    // This can only happen when the pattern produced no tokens.
    if (builders.isEmpty()) {
      throw new IllegalStateException("Unexpected state. Builders are empty.");
    }
    int i = builders.size() - 1;
    // Only the final node executes. It checks this id's own permission, because the requires gates
    // open a node for any command sharing its path.
    ArgumentBuilder<CommandSourceStack, ?> chain = builders.get(i)
        .executes(ctx -> {
          CommandSourceStack src = ctx.getSource();
          if (src.getEntity() != null && !Permissions.check(src, commandId, def.getLevel())) {
            throw NO_PERMISSION.create();
          }
          return exec.run(ctx);
        });

    // The chain is built from the end inward, so each node is complete before it is attached to
    // its parent, and builders.get(0) ends up outermost.
    for (int j = builders.size() - 2; j >= 0; j--) {
      chain = builders.get(j).then(chain);
    }

    // The cast holds only when the pattern's first token is a literal.
    return (LiteralArgumentBuilder<CommandSourceStack>) chain;
  }
}
