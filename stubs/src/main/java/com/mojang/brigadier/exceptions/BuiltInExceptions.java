// Stand-in for Brigadier's built-in command errors.
package com.mojang.brigadier.exceptions;

public class BuiltInExceptions {
  private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
      new SimpleCommandExceptionType(() -> "Unknown or incomplete command");
  private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
      new SimpleCommandExceptionType(() -> "Incorrect argument for command");

  public SimpleCommandExceptionType dispatcherUnknownCommand() {
    return UNKNOWN_COMMAND;
  }

  public SimpleCommandExceptionType dispatcherUnknownArgument() {
    return UNKNOWN_ARGUMENT;
  }
}
