/*
 * Exposes a WolModule to Lua scripts as a table. It has a read-only version and a read-write log
 * whose Lua value is converted to and from a LogTarget. It also has setCommand, removeCommand and
 * listCommands, which act on the module's command manager using the current spell's command
 * source.
 */
package net.ixrelin.lua.classes;

import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.sandius.rembulan.Table;
import net.sandius.rembulan.impl.DefaultTable;
import net.sandius.rembulan.runtime.ExecutionContext;
import net.sandius.rembulan.runtime.ResolvedControlThrowable;
import net.ixrelin.command.dynamic.CommandDef;
import net.ixrelin.extension.spell.api.resource.LuaConverters;
import net.ixrelin.lua.function.NamedFunction0;
import net.ixrelin.lua.function.NamedFunction1;
import net.ixrelin.lua.module.wol.LogTarget;
import net.ixrelin.lua.module.wol.WolModule;
import net.ixrelin.lua.table.DelegatingLuaTable;
import net.ixrelin.spell.SpellScope;

public class WolModuleLuaTable extends DelegatingLuaTable<WolModule> {
  private final SpellScope spellScope;

  public WolModuleLuaTable(WolModule delegate, LuaConverters converters, SpellScope spellScope) {
    super(delegate, converters, true);
    this.spellScope = Objects.requireNonNull(spellScope, "spellScope");
    addReadOnly("version", this::getVersion);
    add("log", this::getLog, this::setLog);

    addFunction(new SetCommandFunction());
    addFunction(new RemoveCommandFunction());
    addFunction(new ListCommandsFunction());
  }

  private Object getVersion() {
    // toLuaNullable lets an absent version reach Lua as nil.
    return getConverters().toLuaNullable(getDelegate().getVersion());
  }

  private Object getLog() {
    return getConverters().toLua(getDelegate().getLog());
  }

  private void setLog(Object luaObject) {
    LogTarget value = getConverters().toJava(LogTarget.class, luaObject, "log");
    getDelegate().setLog(value);
  }

  private class SetCommandFunction extends NamedFunction1 {
    @Override
    public String getName() {
      return "setCommand";
    }

    @Override
    public void invoke(ExecutionContext ctx, Object tableObj) throws ResolvedControlThrowable {
      // The fields are read with rawget, so metatables on the argument table are ignored; a
      // missing level defaults to 0, while id, pattern and code must convert to strings.
      Table table = getConverters().castTo(Table.class, tableObj, 1, "command", getName());
      String id = getConverters().toJava(String.class, table.rawget("id"), 1, "command.id", getName());

      int level = getConverters().toJavaOptional(int.class, table.rawget("level"), 2, "command.level", getName())
          .orElse(0);

      String pattern = getConverters().toJava(String.class, table.rawget("pattern"), 3, "command.pattern", getName());

      String code = getConverters().toJava(String.class, table.rawget("code"), 4, "command.code", getName());

      CommandSourceStack src = spellScope.getCommandSource();
      getDelegate().getCommandManager().set(id, pattern, code, src, level);
      // Returns true to Lua once set has stored the definition.
      ctx.getReturnBuffer().setTo(true);
    }
  }

  private class RemoveCommandFunction extends NamedFunction1 {
    @Override
    public String getName() {
      return "removeCommand";
    }

    @Override
    public void invoke(ExecutionContext ctx, Object idObj) throws ResolvedControlThrowable {
      String id = getConverters().toJava(String.class, idObj, 1, "id", getName());
      CommandSourceStack src = spellScope.getCommandSource();
      boolean result = getDelegate().getCommandManager().remove(id, src);
      // Gives Lua false when no command had that id.
      ctx.getReturnBuffer().setTo(result);
    }
  }

  private class ListCommandsFunction extends NamedFunction0 {
    @Override
    public String getName() {
      return "listCommands";
    }

    @Override
    public void invoke(ExecutionContext ctx) throws ResolvedControlThrowable {
      // Builds a Lua sequence of tables with id, level, pattern and code fields, in the manager's
      // insertion order.
      Map<String, CommandDef> defs = getDelegate().getCommandManager().getAll();
      Table table = DefaultTable.factory().newTable();
      int index = 0;
      for (Map.Entry<String, CommandDef> e : defs.entrySet()) {
        Table entry = DefaultTable.factory().newTable();
        entry.rawset("id", getConverters().toLua(e.getKey()));
        entry.rawset("level", getConverters().toLua(e.getValue().getLevel()));
        entry.rawset("pattern", getConverters().toLuaNullable(e.getValue().getPattern()));
        entry.rawset("code", getConverters().toLua(e.getValue().getCode()));
        // Incrementing before rawset makes the keys start at 1, following Lua's array convention,
        // so ipairs and the length operator see every entry.
        index++;
        table.rawset(index, entry);
      }
      ctx.getReturnBuffer().setTo(table);
    }
  }
}
