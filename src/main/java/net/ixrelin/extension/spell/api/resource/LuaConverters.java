/*
 * Moves values across the Java and Lua boundary for the Lua-facing tables: Java strings, ints and
 * enum constants become Lua strings or integers, and Lua values come back as String, Integer or
 * enum constants. Every toJava variant funnels into convert, and every failure builds its message
 * in mismatch with the caller's context in front.
 */
package net.ixrelin.extension.spell.api.resource;

import com.google.common.primitives.Primitives;

import java.util.Optional;

import net.sandius.rembulan.ByteString;
import net.sandius.rembulan.Conversions;
import net.sandius.rembulan.LuaRuntimeException;
import net.sandius.rembulan.PlainValueTypeNamer;

import org.jetbrains.annotations.Nullable;

/**
 * Converts values between Java and Lua: strings and enums (by name) as Lua strings, Integer and Long
 * as Lua integers. A Lua value that doesn't fit the Java type raises a Lua error.
 */
public class LuaConverters {

  public Object toLua(Object value) {
    return toLuaNullable(value);
  }

  /**
   * Anything else, such as a Long, Double, Boolean, null or a Lua table, passes through unchanged.
   */
  public @Nullable Object toLuaNullable(@Nullable Object value) {
    if (value instanceof String string) {
      return ByteString.of(string);
    }
    if (value instanceof Integer integer) {
      return integer.longValue();
    }
    if (value instanceof Enum<?> constant) {
      return ByteString.of(constant.name());
    }
    return value;
  }

  public <T> T toJava(Class<T> type, @Nullable Object value, String name) {
    return convert(type, value, "bad value for '" + name + "'");
  }

  /**
   * The context names the argument, e.g. "bad argument #1 to 'setCommand' (command.id)".
   */
  public <T> T toJava(Class<T> type, @Nullable Object value, int argIndex, String argName, String functionName) {
    return convert(type, value, badArgument(argIndex, argName, functionName));
  }

  public <T> Optional<T> toJavaOptional(Class<T> type, @Nullable Object value, int argIndex, String argName,
      String functionName) {
    return value == null ? Optional.empty() : Optional.of(toJava(type, value, argIndex, argName, functionName));
  }

  /**
   * No conversion here: the value must already be an instance, so nil fails too; for Table the
   * message reads "table expected, got string 's'".
   */
  public <T> T castTo(Class<T> type, @Nullable Object value, int argIndex, String argName, String functionName) {
    if (!type.isInstance(value)) {
      throw mismatch(badArgument(argIndex, argName, functionName), type, value);
    }
    return type.cast(value);
  }

  private static String badArgument(int argIndex, String argName, String functionName) {
    return "bad argument #" + argIndex + " to '" + functionName + "' (" + argName + ")";
  }

  private static <T> T convert(Class<T> type, @Nullable Object value, String where) {
    // Wrapping lets callers ask for int.class and still get an Integer.
    Class<T> wrapped = Primitives.wrap(type);
    String string = value instanceof ByteString byteString ? byteString.decode()
        : value instanceof String plain ? plain : null;
    Object result = null;
    if (wrapped == String.class) {
      result = string;
    } else if (wrapped == Integer.class && value instanceof Number number) {
      Long integer = Conversions.integerValueOf(number);
      // Integral floats convert and the long must fit an int: 2.0 gives 2, while 1.5 (no integer
      // value) and 2^31 (too large) both fail.
      result = integer != null && integer == integer.intValue() ? integer.intValue() : null;
    } else if (wrapped.isEnum() && string != null) {
      // Names match exactly and case-sensitively, so 'CONSOLE' finds LogTarget.CONSOLE but
      // 'console' fails.
      for (T constant : wrapped.getEnumConstants()) {
        if (((Enum<?>) constant).name().equals(string)) {
          result = constant;
        }
      }
    }
    if (result == null) {
      throw mismatch(where, wrapped, value);
    }
    return wrapped.cast(result);
  }

  private static LuaRuntimeException mismatch(String where, Class<?> type, @Nullable Object value) {
    // Enums keep their class name and other types are lowercased, e.g. "LogTarget" but "integer";
    // string values are quoted after their type name, giving "got string 'LOUD'".
    String expected = type.isEnum() ? type.getSimpleName() : type.getSimpleName().toLowerCase();
    String actual = PlainValueTypeNamer.INSTANCE.typeNameOf(value).decode();
    if (value instanceof ByteString || value instanceof String) {
      actual += " '" + value + "'";
    }
    return new LuaRuntimeException(where + ": " + expected + " expected, got " + actual);
  }
}
