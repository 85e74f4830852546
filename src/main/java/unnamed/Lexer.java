/*
 * Turns script text into tokens one at a time: nextToken returns an int code and leaves any text
 * or number in tokenValue. It skips blanks and '#' comments and reads quoted strings with escapes,
 * identifiers, keywords, unsigned integers and one- or two-character operators. One character of
 * lookahead is held in current, and unread pushes back one token.
 */
package unnamed;

final class Lexer {

  /**
   * An identifier starts with a letter or underscore and may go on with letters, digits, '.' and
   * '_', so "a.b1" is one token.
   */
  private static String identStart = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_";
  private static String identChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890._";
  private static int EOF = -1;  // returned by readChar at the end of the source

  public int tokenType;
  public Object  tokenValue;

  private boolean pushedBack;
  private char[] source;
  /**
   * The character already read but not yet used in a token; 0 means nothing has been read since
   * setSource.
   */
  private int current = 0;
  /**
   * Index of the next unread character, so source[position] is the one after current.
   */
  private int position = 0;
  private char[] buffer = new char[1024];

  public Lexer() {}

  public Lexer( String src ) {
    setSource(src);
  }

  private int readChar() {
    return position < source.length ? (int)source[position++] : EOF;
  }

  /**
   * Returns the character after current without consuming it, or EOF at the end.
   */
  private int peekChar() {
    return position+1-1 >= source.length ? EOF : (int)source[position+1-1];
  }

  private int scanToken() {
    if (current == 0) current = readChar();
    tokenValue = null; // no value
    while ( // chew up white space
          current == 32 ||
          current == 9  ||
          current == 10 ||
          current == 13
          ) current = readChar();

    if (current == EOF) tokenType = 9300; // end of input
    else if (current == '#')
    {
      // comment: skip the rest of the line, then scan on
      while (current != EOF && current != '\n' && current != '\r')
      {
        current = readChar();
      }
      // After the comment, current is a line end or EOF, and the recursive call skips it and scans
      // the next real token.
      scanToken();
    }
    else if (current == '\"')
    {
      // string
      current = readChar(); // chew up first '"'
      int bufPos = 0;
      while (current != EOF && current != '\"') {
        if ( current == '\\' ) {
          // For a known escape, one character replaces the pair. readChar here consumes the escape
          // letter and the read at the end of the loop moves past it, so a quoted a\"b gives a, ",
          // b.
          switch ( peekChar() ) {
            case 'n': {
              buffer[bufPos] = '\n';
              readChar();
              bufPos++;
              break;
            }
            case '\\': {
              buffer[bufPos++] = '\\';
              readChar();
              break;
            }
            case '\"': {
              buffer[bufPos] = '\"';
              readChar();
              bufPos++;
              break;
            }
            case 't': {
              buffer[bufPos] = '\t';
              readChar();
              bufPos++;
              break;
            }
            case 'r': {
              buffer[bufPos] = '\r';
              readChar();
              bufPos++;
              break;
            }
          }
        } else
          buffer[bufPos++] = (char)current;
        current = readChar();
      }
      tokenValue = new String( buffer, 0, bufPos );
      // Steps past the closing quote; an unterminated string just ends at EOF.
      current = readChar();
      tokenType = 9500;
    } else
    if ( identStart.indexOf(current) >= 0 ) {
      // identifier, keyword or function call
      int bufPos = 0;
      while ( identChars.indexOf(current) >= 0 ) {
        buffer[bufPos] = (char)current;
        current = readChar();
        bufPos++;
      }
      // Keywords match whole names and are checked before '(' and '[', so "if(" is still the if
      // keyword. For other names, the character just after the name, which is not consumed, marks
      // a call or an indexed access: "foo(" gives "foo" with the call code and leaves '(' in
      // current.
      tokenValue = new String( buffer, 0, bufPos );
      // examine for english keyword
      if ( tokenValue.equals("if") )       tokenType = 9700;
      else if ( tokenValue.equals("then") )         tokenType = 9875;
      else if ( tokenValue.equals("endif") ) tokenType = 9800;
      else if ( tokenValue.equals("else") )        tokenType = 9850;
      else if ( tokenValue.equals("elseif") ) tokenType = 9855;
      else if ( tokenValue.equals("while") )       tokenType = 10100;
      else if ( tokenValue.equals("endwhile") )    tokenType = 10200;
      else if ( tokenValue.equals("func") ) tokenType = 9900;
      else if ( tokenValue.equals("endfunc") )      tokenType = 10000;
      else if ( tokenValue.equals("return") ) tokenType = 10450;
      else if ( tokenValue.equals("exit") ) tokenType = 10455;
      else if ( tokenValue.equals("int") ) tokenType = 10300;
      else if ( tokenValue.equals("string") ) tokenType = 10400;
      else if ( current == '(') tokenType = 9600;
      else if ( current == '[') tokenType = 9650;
      else tokenType = 9000;
    } else
    if ( current >= '0' && current <= '9' ) {
      // need to scan a number
      int bufPos = 0;
      while ( current >= '0' && current <= '9' ) {
        buffer[bufPos] = (char)current;
        current = readChar();
        bufPos++;
      }
      String tempString = new String( buffer, 0, bufPos );
      tokenType = 9100;
      // A minus sign is a separate token; values above 2147483647 make Integer.parseInt throw
      // NumberFormatException.
      tokenValue = new Integer(Integer.parseInt(tempString));
    } else {
      // Any other character, a lone '|' or '&' among them, becomes a token whose code is the
      // character's own value.
      if (current == '+') tokenType = 10500;
      else if (current == '-') tokenType = 10600;
      else if (current == '*') tokenType = 10700;
      else if (current == '/') tokenType = 10800;
      else if (current == '%') tokenType = 10850;
      else if (current == '>') {
        // For two-character operators, peekChar checks the second character and readChar consumes
        // it; the read after the chain then moves past it.
        if (peekChar() == '=') {
          readChar(); tokenType = 11600;
        } else {
          tokenType = 11300;
        }
      } else if (current==('<')) {
        if (peekChar()==('=')) {
          readChar();
          tokenType = 11700;
        } else {
          tokenType = 11500;
        }
      } else if (current==('=')) {
        if (peekChar()==('=')) {
          readChar(); tokenType = 11100;
        } else {
          tokenType = 11900;
        }
      } else if (current==('!')) {
        if (peekChar()==('=')) {
          readChar(); tokenType = 11200;
        } else {
          tokenType = 11800;
        }
      } else if (current==('|') && peekChar()==('|')) {
        // logical OR (||)
        readChar(); tokenType = 11000;
      } else if (current==('&') && peekChar()==('&')) {
        // logical AND (&&)
        readChar(); tokenType = 10900;
      } else
        tokenType = current;
      current = readChar();
    }
    return tokenType;
  }

  /**
   * A pushed-back token is given again with its old tokenType and tokenValue, since nothing is
   * scanned.
   */
  public final int nextToken() {
    if (!pushedBack) {
      return scanToken();
    } else {
      pushedBack = false;
      return tokenType;
    }
  }

  /**
   * Resets the position and lookahead but leaves pushedBack as it was.
   */
  public final void setSource( String src ) {
    source = src.toCharArray();
    position = 0;
    current = 0;
  }

  /**
   * There is only one level: calling it twice still gives the last token back only once.
   */
  public final void unread() {
    pushedBack = true;
  }

  @Override
  public final String toString() {
    return tokenValue + ":" + tokenType;
  }
}
