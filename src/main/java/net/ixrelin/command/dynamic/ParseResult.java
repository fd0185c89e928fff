package net.ixrelin.command.dynamic;

import java.util.List;

/**
 * The tokens of one dynamic command pattern, in order.
 */
public record ParseResult(List<Token> tokens) {

  public String getTokenPath(int index) {
    return tokens.get(index).tokenPath();
  }

  public List<String> getTokenPaths() {
    return tokens.stream().map(Token::tokenPath).toList();
  }
}
