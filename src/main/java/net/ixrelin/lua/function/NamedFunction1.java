package net.ixrelin.lua.function;

import net.sandius.rembulan.impl.NonsuspendableFunctionException;
import net.sandius.rembulan.runtime.AbstractFunction1;
import net.sandius.rembulan.runtime.ExecutionContext;

/**
 * A Lua function of one argument with the name it is known by in Lua. It never suspends.
 */
public abstract class NamedFunction1 extends AbstractFunction1 {
  public abstract String getName();

  @Override
  public void resume(ExecutionContext context, Object suspendedState) {
    throw new NonsuspendableFunctionException(getClass());
  }
}
