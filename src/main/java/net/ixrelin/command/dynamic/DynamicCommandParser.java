package net.ixrelin.command.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a pattern: words separated by single spaces, each a literal or a placeholder {TYPE} or
 * {NAME:TYPE}, TYPE being a Placeholder name or allowed words separated by '|'. The first word
 * must be a literal.
 */
public final class DynamicCommandParser {
  private DynamicCommandParser() {
  }

  /** @throws IllegalArgumentException for an empty or malformed pattern */
  public static ParseResult parse(String pattern) {
    List<Token> tokens = new ArrayList<>();
    String path = null;
    for (String word : pattern.split(" ", -1)) {
      Token token;
      if (word.isEmpty()) {
        throw new IllegalArgumentException("Empty word in pattern \"" + pattern + "\"");
      } else if (word.startsWith("{") && word.endsWith("}")) {
        if (path == null) {
          throw new IllegalArgumentException("The first word must be a literal: \"" + pattern + "\"");
        }
        int position = (int) tokens.stream().filter(Token::isPlaceholder).count() + 1;
        token = parsePlaceholder(word, position, path);
      } else if (word.contains("{") || word.contains("}")) {
        throw new IllegalArgumentException("Malformed word " + word);
      } else {
        token = new Token(word, false, null, path == null ? word : path + " " + word, null, null);
      }
      tokens.add(token);
      path = token.tokenPath();
    }
    return new ParseResult(List.copyOf(tokens));
  }

  private static Token parsePlaceholder(String word, int position, String path) {
    String body = word.substring(1, word.length() - 1);
    int colon = body.indexOf(':');
    String name = colon < 0 ? null : body.substring(0, colon);
    String type = body.substring(colon + 1);
    Placeholder placeholder = Arrays.stream(Placeholder.values())
        .filter(candidate -> candidate.getName().equals(type)).findFirst().orElse(null);
    List<String> words = type.contains("|") ? List.of(type.split("\\|", -1)) : null;
    if ((placeholder == null) == (words == null) || "".equals(name) || body.matches(".*[{}].*")
        || (words != null && words.contains(""))) {
      throw new IllegalArgumentException("Malformed placeholder " + word
          + ": expected {TYPE} or {NAME:TYPE}, TYPE being string, int or words separated by '|'");
    }
    // An unnamed placeholder is known by its position among the placeholders and its type.
    String tokenName = name != null ? name : position + ":" + (words == null ? type : "string");
    return new Token(tokenName, true, name, path + " " + tokenName, words == null ? placeholder : Placeholder.STRING, words);
  }
}
