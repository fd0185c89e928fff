// Stand-in for Brigadier's CommandSyntaxException.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
  public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

  public CommandSyntaxException(SimpleCommandExceptionType type, Message message) {
    // Ignores the type; Brigadier stores it.
    super(message.getString(), null, false, false);
  }
}
