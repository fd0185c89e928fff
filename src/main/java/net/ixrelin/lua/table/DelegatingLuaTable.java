/*
 * Lets Lua code see a Java object as a table whose keys are backed by getters and setters that
 * subclasses register through the add methods. Reads and assignments check those maps first and
 * fall back to an ordinary table for other keys, which is also all that next and pairs walk.
 */
package net.ixrelin.lua.table;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.ixrelin.extension.spell.api.resource.LuaConverters;
import net.ixrelin.lua.function.NamedFunction0;
import net.ixrelin.lua.function.NamedFunction1;
import net.sandius.rembulan.Conversions;
import net.sandius.rembulan.LuaRuntimeException;
import net.sandius.rembulan.Table;
import net.sandius.rembulan.impl.DefaultTable;

/**
 * A Lua table in front of a Java object: reading a key calls its getter, assigning it its setter.
 * Read-only keys and functions can't be assigned; other keys only if the constructor allows them.
 */
public class DelegatingLuaTable<D> extends Table {
  private final D delegate;
  private final LuaConverters converters;
  private final boolean allowOtherKeys;
  private final Map<Object, Supplier<Object>> getters = new HashMap<>();
  private final Map<Object, Consumer<Object>> setters = new HashMap<>();
  private final Table otherKeys = new DefaultTable();

  public DelegatingLuaTable(D delegate, LuaConverters converters, boolean allowOtherKeys) {
    this.delegate = delegate;
    this.converters = converters;
    this.allowOtherKeys = allowOtherKeys;
  }

  public D getDelegate() {
    return delegate;
  }

  public LuaConverters getConverters() {
    return converters;
  }

  protected void addReadOnly(String name, Supplier<Object> getter) {
    // Keys are normalised the same way as in rawget and rawset, so the registered name and the key
    // a spell uses meet in one form; registering a name twice replaces its getter.
    getters.put(Conversions.normaliseKey(name), getter);
  }

  protected void add(String name, Supplier<Object> getter, Consumer<Object> setter) {
    addReadOnly(name, getter);
    setters.put(Conversions.normaliseKey(name), setter);
  }

  protected void addFunction(NamedFunction0 function) {
    // Reading the key yields the function object itself; with no setter, assigning to it fails.
    addReadOnly(function.getName(), () -> function);
  }

  protected void addFunction(NamedFunction1 function) {
    addReadOnly(function.getName(), () -> function);
  }

  @Override
  public Object rawget(Object key) {
    Supplier<Object> getter = getters.get(Conversions.normaliseKey(key));
    // A registered getter shadows otherKeys, so such a key is never read from there.
    return getter != null ? getter.get() : otherKeys.rawget(key);
  }

  @Override
  public void rawset(Object key, Object value) {
    Object name = Conversions.normaliseKey(key);
    // Order matters: a setter wins, then a key with only a getter is read-only even when other
    // keys are allowed, and only then may an unknown key be stored.
    if (setters.containsKey(name)) {
      setters.get(name).accept(value);
    } else if (getters.containsKey(name) || !allowOtherKeys) {
      throw new LuaRuntimeException("'" + key + "' can't be assigned");
    } else {
      otherKeys.rawset(key, value);
    }
  }

  @Override
  public Object initialKey() {
    // Iteration covers only the stored other keys, never the delegated ones.
    return otherKeys.initialKey();
  }

  @Override
  public Object successorKeyOf(Object key) {
    return otherKeys.successorKeyOf(key);
  }

  /**
   * Weak-key and weak-value modes have no effect on this table.
   */
  @Override
  protected void setMode(boolean weakKeys, boolean weakValues) {
  }
}
