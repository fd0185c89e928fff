/*
 * Holds one parsed dynamic command pattern with its code and permission level, and tracks which
 * dispatcher nodes its registration added. check walks the pattern's tokens through an existing
 * dispatcher and rejects a pattern that fully matches a node outside the allowed set. register
 * records which token paths already existed, registers the builder, then collects the nodes that
 * registration added. deregister relies on the path set recorded by the latest register to decide
 * where removal starts.
 */
package net.ixrelin.command.dynamic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;

public class CommandDef {

    private final String pattern;
    private final String code;
    private final int level;
    private final ParseResult parseResult;
    /**
     * Token paths that already existed in the dispatcher before the latest register. deregister
     * removes the first node whose path is missing from this set.
     */
    private Set<String> oldNodes = new HashSet<>();
    /**
     * Nodes found under token paths that did not exist before the latest register, i.e. the ones
     * this definition's registration added.
     */
    private Set<CommandNode<CommandSourceStack>> createdNodes = new HashSet<>();

    public CommandDef(String pattern, String code, int level, ParseResult parseResult) {
        this.pattern = pattern;
        this.code = code;
        this.level = level;
        this.parseResult = parseResult;
    }

    public int getLevel() {
        return level;
    }

    public String getCode() {
        return code;
    }

    public List<Token> getTokens() {
        return parseResult.tokens();
    }

    public String getPattern() {
        return pattern;
    }

    public String getTokenPath(int index) {
        return parseResult.getTokenPath(index);
    }

    /**
     * Returns -1 when the pattern has no placeholder.
     */
    public int findLastPlaceholderIndex() {
        int last = -1;
        for (int i = 0; i < this.getTokens().size(); i++) {
            if (this.getTokens().get(i).isPlaceholder()) {
                last = i;
            }
        }
        return last;
    }

    public Collection<String> getTokenPaths() {
        return parseResult.getTokenPaths();
    }

    public Set<CommandNode<CommandSourceStack>> getCreatedNodes() {
        return createdNodes;
    }

    public void check(CommandDispatcher<CommandSourceStack> dispatcher, Set<CommandNode<CommandSourceStack>> allowedNodes) {
        CommandNode<CommandSourceStack> root = dispatcher.getRoot();
        // This local set shadows the field and only counts how many leading tokens already exist
        // as a chain of dispatcher nodes.
        Set<Token> oldNodes = new HashSet<>();
        for (Token tok : getTokens()) {
            String nodeName = tok.tokenName();
            CommandNode<CommandSourceStack> child = root.getChild(nodeName);
            if (child == null) {
                break;
            }
            oldNodes.add(tok);
            root = child;
        }
        // Only a match of every token is rejected, and only when the final node was not created by
        // a dynamic definition. For example, with "a" present but no "a b", pattern "a b" matches
        // 1 of 2 tokens and passes. An empty token list counts as a full match ending at the root.
        if(oldNodes.size() == getTokens().size() && !allowedNodes.contains(root)){
            throw new IllegalArgumentException("It's not allowed to replace an existing command: "+ getPattern());
        }
    }

    public void register(CommandDispatcher<CommandSourceStack> dispatcher, LiteralArgumentBuilder<CommandSourceStack> command) {
        // Both sets are reset so that a re-register reflects only the dispatcher as it is now.
        oldNodes.clear();
        createdNodes.clear();
        {
            CommandNode<CommandSourceStack> root = dispatcher.getRoot();
            for (Token tok : getTokens()) {
                String nodeName = tok.tokenName();
                CommandNode<CommandSourceStack> child = root.getChild(nodeName);
                if (child == null) {
                    break;
                }
                // Keyed by token path rather than name, so the same name at different depths stays
                // distinct.
                oldNodes.add(tok.tokenPath());
                root = child;
            }
        }
        // Brigadier merges the builder into existing nodes with the same names, so pre-existing
        // nodes are reused, not duplicated.
        dispatcher.register(command);
        {
            CommandNode<CommandSourceStack> newRoot = dispatcher.getRoot();
            for (Token tok : getTokens()) {
                String nodeName = tok.tokenName();
                CommandNode<CommandSourceStack> child = newRoot.getChild(nodeName);
                // Any path that did not exist before must have a node now; otherwise registration
                // did not produce the expected tree and this throws.
                if (!oldNodes.contains(tok.tokenPath())) {
                    if (child == null) {
                        throw new IllegalStateException("child==null!");
                    }
                    createdNodes.add(child);
                }
                newRoot = child;
            }
        }
    }

    /**
     * Deregister the command from the given dispatcher.
     */
    public void deregister(CommandDispatcher<CommandSourceStack> dispatcher, CommandNodeRemover commandNodeRemover) {
        CommandNode<CommandSourceStack> root = dispatcher.getRoot();
        for (Token tok : getTokens()) {
            String nodeName = tok.tokenName();
            CommandNode<CommandSourceStack> child = root.getChild(nodeName);
            if (child == null) {
                break;
            }
            // Only the first node that was added by this registration is removed, and its whole
            // subtree goes with it; the pre-existing ancestors stay. For pattern "give x y" where
            // "give" existed, the "x" node under "give" is removed.
            if (!oldNodes.contains(tok.tokenPath())) {
                commandNodeRemover.removeChildFrom(root, child);
                break;
            } else {
                root = child;
            }
        }
        // After this, a second deregister without a new register treats the first token as newly
        // added.
        oldNodes.clear();
    }
}
