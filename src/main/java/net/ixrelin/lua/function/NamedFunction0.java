package net.ixrelin.lua.function;

import net.sandius.rembulan.impl.NonsuspendableFunctionException;
import net.sandius.rembulan.runtime.AbstractFunction0;
import net.sandius.rembulan.runtime.ExecutionContext;

/**
 * A Lua function of no arguments with the name it is known by in Lua. It never suspends.
 */
public abstract class NamedFunction0 extends AbstractFunction0 {
  public abstract String getName();

  @Override
  public void resume(ExecutionContext context, Object suspendedState) {
    throw new NonsuspendableFunctionException(getClass());
  }
}
