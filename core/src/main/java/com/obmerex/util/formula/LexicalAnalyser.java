/*
 * Turns a formula string into a list of Token objects that ends with an end marker of type -1,
 * then hands the tokens out one at a time through the cursor currentPosition. It has two
 * tokenizers that share the token list and the cursor. string2TokenSequence scans by table lookup.
 * parseTheFormula gathers raw words in a char buffer, checks which symbols may follow each other,
 * and passes each word to the String overload of addToken to be classified. On success both reset
 * the cursor to 0, so nextToken and getCurrentToken then read from the first token. stringToInt,
 * stringToFloat and stringToDate convert literals for both paths, setting the token's value and
 * type or throwing SyntaxException.
 */
package com.obmerex.util.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is a analyser parse a formula string into a token sequence.
 */

public class LexicalAnalyser {

    /**
     * Holds Token objects in scan order; addToken appends to it and both tokenizers clear it
     * before scanning.
     */
    List tokenSequence = new ArrayList();
    /**
     * Order matters because string2TokenSequence takes the first entry that matches: "<=", ">="
     * and "!=" come before "<", ">" and "!", so "<=" is read as one token rather than "<" followed
     * by "=".
     */
    List symbolTable = new ArrayList();
    List keywordTable = new ArrayList();
    /**
     * symbolStrs and symbolType are parallel arrays indexed by the value isSymbol returns; "&" and
     * "|" share the types -14 and -15 with "and" and "or".
     */
    String symbolStrs[] = {"+", "-", "*", "/", "=", "(", ")", ",", "!", "<", ">", "!=", "<=", ">=", "and", "or", "&", "|"
    };
    int symbolType[] = {'+', '-', '*', '/', '=', '(', ')', ',', '!', '<', '>', -12,-10, -11, -14, -15, -14, -15};
    /**
     * Read cursor for nextToken and getCurrentToken; while scanning, addToken moves it to the list
     * size, so it is only usable after the final reset to 0.
     */
    int currentPosition = 0;
    /**
     * Scan index of parseTheFormula; the other methods' error messages also subtract the token
     * length from it to report a column.
     */
    int curIdx = 0;
    /**
     * Set only by parseTheFormula and used only to build error messages.
     */
    String formulaStr = null;


    public
    LexicalAnalyser() {
        symbolTable.add(new Symbol("+", '+'));
        symbolTable.add(new Symbol("-", '-'));
        symbolTable.add(new Symbol("*", '*'));
        symbolTable.add(new Symbol("/", '/'));
        symbolTable.add(new Symbol("<=", -10));
        symbolTable.add(new Symbol(">=", -11));
        symbolTable.add(new Symbol("!=", -12));
        symbolTable.add(new Symbol("!", '!'));
        symbolTable.add(new Symbol("=", '='));
        symbolTable.add(new Symbol("<", '<'));
        symbolTable.add(new Symbol(">", '>'));
        symbolTable.add(new Symbol("(", '('));
        symbolTable.add(new Symbol(")", ')'));
        symbolTable.add(new Symbol(",", ','));
        keywordTable.add(new Symbol("and", -14));
        keywordTable.add(new Symbol("or", -15));
    }

    void clearAllTokens() {
        tokenSequence.clear();
    }

    int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Returns the token under the cursor without advancing; out of range it returns a new type -19
     * token that is not added to the list.
     */
    Token getCurrentToken() {
        if ((currentPosition <= (tokenSequence.size() - 1)) && (currentPosition >= 0))
            return (Token) tokenSequence.get(currentPosition);
        else {
            Token nl = new Token();
            nl.setType(-19);
            return nl;
        }

    }

    /**
     * True only if every character in [begin, begin+length) is a letter or digit and at least one
     * character follows that range, so a match that reaches the end of the string always gives
     * false.
     */
    boolean isAllLetterOrDigit(String s, int begin, int length) {
        if ((begin + length) >= s.length())
            return false;
        for (int i = begin; i < (begin + length); i++) {
            if (!Character.isLetter(s.charAt(i)) && !Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;

    }

    /**
     * Also true when the first token is the end marker, which is what a formula of only whitespace
     * produces.
     */
    public boolean isSequenceEmpty() {
        if (tokenSequence.isEmpty())
            return true;
        if (((Token) tokenSequence.get(0)).getType() == -1)
            return true;
        else
            return false;

    }

    /**
     * Same bounds check as getCurrentToken, but the post-increment consumes the token; past the
     * end it keeps returning a fresh -19 token and the cursor stays put.
     */
    public Token nextToken() {

        Token nil = new Token();
        nil.setType(-19);
        if ((currentPosition <= (tokenSequence.size() - 1)) && (currentPosition >= 0))
            return (Token) tokenSequence.get(currentPosition++);
        else
            return nil;
    }


    /**
     * Skips leading '0' and '.' characters and is true if any other character remains: "0.00"
     * gives false, "0.05" gives true.
     */
    public boolean notZeroReal(String sReal) {
        int i = 0;
        for (i = 0; i < sReal.length(); i++) {
            if (sReal.charAt(i) == '0' || sReal.charAt(i) == '.')
                continue;
            else
                break;
        }
        if (i != sReal.length())
            return true;
        else
            return false;
    }

    void resetPosition() {
        currentPosition = 0;
    }

    /**
     * No range check is done here; getCurrentToken and nextToken handle an out-of-range cursor by
     * returning a -19 token.
     */
    void setCurrentPosition(int pos) {
        currentPosition = pos;
    }

    /**
     * Each pass of the for loop builds one token, starting at type -19, which means "nothing
     * matched yet". The string, number, symbol and identifier branches run in that order and each
     * fires only while the type is still -19. Every branch leaves i on the token's last character
     * so that the loop's i++ moves to the next one.
     */
    public
    void string2TokenSequence(String sequence) throws SyntaxException {
        int i = 0;
        try {
            tokenSequence.clear();
            currentPosition = 0;

            for (i = 0; i < sequence.length(); i++) {
                Token token = new Token();
                token.setType(-19);
                if (sequence.charAt(i) == ' ' || sequence.charAt(i) == '\t' || sequence.charAt(i) == '\n' || sequence.charAt(i) == '\r') {
                    continue;
                }
                // Inside quotes a backslash makes the next character literal, so 'it\'s' gives the
                // text it's.
                if (sequence.charAt(i) == '\'') {
                    //add String Token
                    i++;
                    token.setType(-5);
                    token.setTokenName("");
                    while (i < sequence.length() && sequence.charAt(i) != '\'') {
                        if (sequence.charAt(i) == '\\' && i < (sequence.length() - 1)) {
                            token.setTokenName(token.getTokenName() + sequence.charAt(i + 1));
                            i += 2;
                        }
                        else {
                            token.setTokenName(token.getTokenName() + sequence.charAt(i));
                            i++;
                        }
                    }
                    // Hitting the end without a closing quote leaves the type at -19; the
                    // identifier test then fails because i equals the length, and the error branch
                    // throws with column = length.
                    if (i == sequence.length()) {
                        token.setType(-19);

                    }
                    // A string literal that starts with $ is parsed as a date, and stringToDate
                    // throws SyntaxException if the date is invalid.
                    if (token.getType() != -19 && (token.getTokenName().length() > 0) && (token.getTokenName().charAt(0) == '$')) {
                        token.setType(-6);
                        if (!stringToDate(token))
                            token.setType(-19);

                    }

                    // i is now on the closing quote, which the loop's i++ steps past.
                    if (token.getType() != -19) {
                        addToken(token);
                    }
                }
                else {
                    // Any dot turns the token into a real (-3), so "12.5" goes to stringToFloat
                    // and "12" to stringToInt.
                    if (Character.isDigit(sequence.charAt(i)) || sequence.charAt(i) == '.') {
                        //add number token
                        token.setType(-2);
                        token.setTokenName("");
                        while (i < sequence.length() && (Character.isDigit(sequence.charAt(i)) || sequence.charAt(i) == '.')) {
                            if (sequence.charAt(i) == '.') {
                                token.setType(-3);

                            }
                            token.setTokenName(token.getTokenName() + sequence.charAt(i));
                            i++;
                        }

                        // The inner while stopped one character past the number; stepping back
                        // lets the for loop's i++ land on that character.
                        i--;

                        if (token.getType() == -2) {
                            stringToInt(token);
                        }
                        else
                        if (token.getType() == -3) {
                            stringToFloat(token);
                        }

                        addToken(token);

                    }
                    else {
                        //try to find symbol
                        if (token.getType() == -19) {
                            // Tries each symbol at position i and stops at the first match, then
                            // moves i to the symbol's last character.
                            for (int j = 0; j < symbolTable.size(); j++) {
                                int l = i + ((Symbol) symbolTable.get(j)).getString().length();
                                if (l <= sequence.length()) {
                                    String t1 = sequence.substring(i, i + ((Symbol) symbolTable.get(j)).getString().length());
                                    String t2 = ((Symbol) symbolTable.get(j)).getString();
                                    if ((t1.compareTo(t2) == 0) && !isAllLetterOrDigit(sequence, i, ((Symbol) symbolTable.get(j)).getString().length())) {
                                        token.setType(((Symbol) symbolTable.get(j)).getType());
                                        i += ((Symbol) symbolTable.get(j)).getString().length() - 1;
                                        addToken(token);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs only when no earlier branch produced a token; names may start with a
                // letter, '_' or '$'.
                if (token.getType() == -19) {
                    //add property name or function name
                    token.setTokenName("");
                    if (i < sequence.length() &&
                        (Character.isLetter(sequence.charAt(i)) || sequence.charAt(i) == '_' || sequence.charAt(i) == '$')) {
                        while (i < sequence.length() &&
                               (Character.isLetter(sequence.charAt(i)) || Character.isDigit(sequence.charAt(i)) ||
                                sequence.charAt(i) == '_' || sequence.charAt(i) == '$')) {
                            token.setType(-7);
                            token.setTokenName(token.getTokenName() + sequence.charAt(i));
                            i++;
                        }
                        // Steps back so the for loop lands on the character that ended the name. A
                        // following space is left alone because the loop's i++ skips it anyway: in
                        // "ab+c", i goes back to 'b' and then forward to '+'.
                        if (i < sequence.length() && sequence.charAt(i) != ' ') {
                            i--;
                        }
                        if (token.getType() != -19) {
                            // Names "true" and "false" become boolean tokens (-18); "and" and "or"
                            // take their keyword types from keywordTable; any other name stays a
                            // property or function name (-7).
                            if (token.getTokenName().compareTo("true") == 0) {
                                token.setType(-18);
                                token.setTokenBool(true);
                            }
                            else
                            if (token.getTokenName().compareTo("false") == 0) {
                                token.setType(-18);
                                token.setTokenBool(false);
                            }
                            else {

                                for (int j = 0; j < keywordTable.size(); j++) {
                                    String s1 = token.getTokenName();
                                    String s2 = ((Symbol) keywordTable.get(j)).getString();
                                    if (s1.compareTo(s2) == 0) {
                                        token.setType(((Symbol) keywordTable.get(j)).getType());
                                        break;
                                    }
                                }
                            }
                            addToken(token);
                        }
                    }
                    else
                    if (i < sequence.length() &&
                        sequence.charAt(i) == '@') {
                        //add tempvariable token
                        i++;
                        token.setTokenName("@");
                        if (i < sequence.length() &&
                            (Character.isLetter(sequence.charAt(i)) || sequence.charAt(i) == '_')) {
                            while (i < sequence.length() &&
                                   (Character.isLetter(sequence.charAt(i)) || Character.isDigit(sequence.charAt(i)) ||
                                    sequence.charAt(i) == '_')) {
                                token.setType(-8);
                                token.setTokenName(token.getTokenName() + sequence.charAt(i));
                                i++;
                            }
                        }
                        if (i < sequence.length() && sequence.charAt(i) != ' ') {
                            i--;
                        }
                        if (token.getType() != -19) {
                            addToken(token);
                        }
                    }
                }

                // The error token (-9) is added before the throw, so a failed scan leaves a list
                // that ends with -9 instead of the end marker.
                if (token.getType() == -19) {
                    //error
                    token.setType(-9);
                    addToken(token);
                    throw new SyntaxException("Exception in formula [" + sequence + "] at column " + i);
                }
            }
            // The end marker lets the parser detect the end of the input; the cursor is reset
            // because addToken left it at the list size.
            Token token = new Token();
            token.setType(-1);
            addToken(token);
            currentPosition = 0;

        }
        catch (SyntaxException se) {
            throw se;
        }
        catch (Exception e) {
            // Any other runtime failure during the scan is reported as a SyntaxException with the
            // index where the scan stopped.
            throw new SyntaxException("Exception in formula [" + sequence + "] at column " + i, e);
        }
    }

    /**
     * The outer loop skips space, CR and LF (a tab becomes part of a word), then either emits a
     * symbol or enters the inner loop. The inner loop collects one word in tmpBuf until whitespace
     * or a symbol ends it. recentTokenType records what came last (0 none, 1 symbol, 2 word). A
     * word directly after a word or after ')' throws, and a symbol after a symbol is checked by
     * checkSymbolTokenCompatable. For example, "$a + $b" gives name, '+', name, end marker, while
     * "$a $b" throws at the second word.
     */
    public void parseTheFormula(String src)throws Exception
    {
      clearAllTokens();
      formulaStr = src;
      curIdx = 0;
      // Holds the current word, including the quotes of a quoted literal; its fixed size of 1024
      // bounds the length of one word.
      char[] tmpBuf = new char[1024];
      int curTmpLen = 0;
      int length = src.length();
      char chr;
      int symIdx = -1;
      int recentTokenType=0;
      Token recentToken=null;

      while(curIdx < length)
      {
        chr = src.charAt(curIdx);
        while((chr == ' ' || chr == '\r' || chr == '\n') )
        {
          ++curIdx;
          if(curIdx >= length)
            break;
          chr = src.charAt(curIdx);
        }
        if(curIdx >= length)
          break;
        curTmpLen = 0;
        // isSymbol recognizes "and" and "or" only when a space follows them, so "and(" is read as
        // part of a word.
        symIdx = isSymbol(src,curIdx);
        if(symIdx >= 0)
        {
          String symb = symbolStrs[symIdx];
          Token token = new Token();
          token.setType( symbolType[symIdx]);
          token.setTokenName(symb);
          // A symbol that follows a word is never checked; only a symbol that follows another
          // symbol is.
          if(recentTokenType == 1)
              checkSymbolTokenCompatable(recentToken, token);
          recentTokenType = 1;
          recentToken = token;
          addToken(token);
          curIdx += symb.length();
          continue;
        }
        while(curIdx < length)
        {
          chr = src.charAt(curIdx);
          if( chr == ' ' || chr == '\r' || chr == '\n')
          {
            // Whitespace ends an unquoted word, which is then classified by addToken(String);
            // whitespace is kept in the buffer only after a quoted literal, and whitespace before
            // a word (empty buffer) is just skipped.
            if(curTmpLen > 0 && tmpBuf[0] != '\'')
            {
              String tokenName = new String(tmpBuf,0,curTmpLen);
              if(recentTokenType == 2)
                throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+ tokenName+"'] uncompatable symbol!");
              if(recentToken!=null && recentToken.tokenType == ')')
                throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] uncompatable symbol!");
              recentTokenType = 2;
              // The break then returns to the outer loop, where the next character is tested for a
              // symbol again.
              addToken(tokenName);
              curTmpLen = 0;
              curIdx++;
              break;
            }
            else if(curTmpLen > 0)
              tmpBuf[curTmpLen++] = chr;
            curIdx++;
            if(curIdx >= length)
              break;
            continue;
          }
          else if(chr == '\\')
          {
            if(curIdx + 1 < length)
              tmpBuf[curTmpLen++] = src.charAt(curIdx + 1);
            curIdx += 2;
          }
          else if(chr == '\''){
            tmpBuf[curTmpLen++] = src.charAt(curIdx);
            ++curIdx;
            while(curIdx < length)
            {
              char ch = src.charAt(curIdx);
              if(ch =='\'')
              {
                tmpBuf[curTmpLen++] = ch;
                ++curIdx;
                break;
              }
              else if(ch == '\\')
              {
                if(curIdx + 1 < length)
                  tmpBuf[curTmpLen++] = src.charAt(curIdx + 1);
                curIdx += 2;
              } else {
                tmpBuf[curTmpLen++] = ch;
                ++curIdx;
              }
            }
            if(curIdx >= length)
              break;
            chr = src.charAt(curIdx);
            // Skips whitespace after the closing quote so that the next symbol or the end of input
            // flushes the literal.
            while((chr == ' ' || chr == '\r' || chr == '\n') )
            {
              ++curIdx;
              if(curIdx >= length)
                break;
              chr = src.charAt(curIdx);
            }
          }
          else
          {
            if(curIdx >= length)
              break;
            symIdx = isSymbol(src,curIdx);
            // "and" and "or" count only at the start of a token or after a quoted literal. In
            // "$hand or x" the name $hand is kept whole.
            if((symIdx==14 || symIdx == 15) && curTmpLen>0 && tmpBuf[0] != '\'')
              symIdx=-1;
            if(symIdx >= 0)
            {
              // Flushes the pending word before the symbol, with the same word-after-word and
              // word-after-')' checks used for whitespace.
              if(curTmpLen > 0)
              {
                String tokenName = new String(tmpBuf,0,curTmpLen);
                if(recentTokenType == 2)
                  throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+ tokenName+"'] uncompatable symbol!");
                if(recentToken!=null &&  recentToken.tokenType == ')')
                  throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] uncompatable symbol!");
                recentTokenType = 2;
                addToken(tokenName);
                curTmpLen=0;
              }

              String symb = symbolStrs[symIdx];
              Token token = new Token();
              token.setType( symbolType[symIdx]);
              token.setTokenName(symb);
              if(recentTokenType == 1)
                checkSymbolTokenCompatable(recentToken, token);
              recentTokenType = 1;
              recentToken = token;
              addToken(token);
              curIdx += symb.length();
              // After a symbol, control goes back to the outer loop so the next token starts
              // fresh.
              break;
            }
            tmpBuf[curTmpLen++] = chr;
            ++curIdx;
            if(curIdx >= length)
              break;

          }
        }
      }
      // Flushes the last word when the input ends without whitespace or a symbol after it.
      if(curTmpLen != 0)
      {
        String tokenName = new String(tmpBuf,0,curTmpLen);
        if(recentTokenType == 2)
          throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+ tokenName+"'] uncompatable symbol!");
        if(recentToken!=null && recentToken.tokenType == ')')
          throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] uncompatable symbol!");
        recentTokenType = 2;
        addToken(tokenName);
      }
      // Appends the end marker and rewinds the cursor that addToken moved to the list size.
      Token token = new Token();
      token.setType(-1);
      addToken(token);
      currentPosition = 0;
    }
  /**
   * After '(' only '(', ')', '!' or '-' may follow. After ')' only ')', an arithmetic or
   * comparison operator, and, or, or ',' may follow. After any operator, '!' or ',' only '(' or a
   * unary '-' may follow. Any other pair throws. For example "$a+*$b" throws at '*', while "(-$x)"
   * passes.
   */
  private void checkSymbolTokenCompatable(Token recentToken, Token token) throws SyntaxException
  {
    String tokenName = token.tokenName;
    if(recentToken.tokenType == '(')
    {
      if( token.tokenType == '(' || token.tokenType == ')' || token.tokenType == '!'
            || token.tokenType == '-')
        return;
      else
        throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] uncompatable symbol!");
    }
    else if(recentToken.tokenType == ')')
    {
      if(token.tokenType == ')'
         || token.tokenType == '+' || token.tokenType == '-' || token.tokenType == '*' || token.tokenType == '/'
         || token.tokenType == -14 || token.tokenType == -15
         || token.tokenType == -12
         || token.tokenType == '=' || token.tokenType == '>' || token.tokenType == '<'
         || token.tokenType == -11 || token.tokenType == -10
         || token.tokenType == ',')
        return;
      else
        throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] uncompatable symbol!");
    }
    else if(recentToken.tokenType == '!'
        || recentToken.tokenType == -12
        || recentToken.tokenType == '='
        || recentToken.tokenType == '>'
        || recentToken.tokenType == '<'
        || recentToken.tokenType == -11
        || recentToken.tokenType == -10

        || recentToken.tokenType == '+'
        || recentToken.tokenType == '-'
        || recentToken.tokenType == '*'
        || recentToken.tokenType == '/'
        || recentToken.tokenType == -14
        || recentToken.tokenType == -15
        || recentToken.tokenType == ',')
    {
      if(token.tokenType == '(' || token.tokenType == '-' )
        return;
      else
        throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] uncompatable symbol!");
    }
    else
      throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] uncompatable symbol!");
  }


  /**
   * Moving the cursor to the list size means nextToken returns -19 until a tokenizer's final
   * reset.
   */
  void addToken(Token token) {
        tokenSequence.add(token);
        currentPosition = tokenSequence.size();
    }

  /**
   * Classifies a raw word by its first character. A quoted word becomes a string (-5), or a date
   * when its content starts with $. '@' gives a temp variable (-8) and '$' a name (-7). A word
   * with a dot must be only digits and dots and becomes a real; an all-digit word becomes an
   * integer; true and false become booleans. Any other word, for example a bare x, throws "invalid
   * token".
   */
  private void addToken(String tokenName) throws SyntaxException
  {
    Token token=null;
    char chr0;
    chr0 = tokenName.charAt(0);
    if(chr0 == '\'')
    {
      // A lone quote has length 1, so it fails here too.
      if(tokenName.length() < 2 || !tokenName.endsWith("'"))
        throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] string token should end with [']!");
      String tkStr = tokenName.substring(1,tokenName.length()-1);
      token = new Token();
      token.setType(-5);
      token.setTokenName(tkStr);
      if(tkStr.length()>0 && tkStr.charAt(0)=='$')
        stringToDate(token);
    }
    else if(chr0=='@')
    {
      token = new Token();
      token.setType(-8);
      token.setTokenName(tokenName);
    }
    else if(chr0=='$')
    {
      token = new Token();
      token.setType(-7);
      token.setTokenName(tokenName);
    }
    else if(tokenName.indexOf('.')!=-1)
    {
      // isAllNumber accepts several dots, so "1.2.3" gets through here and is then rejected in
      // stringToFloat when both Float and BigDecimal fail.
      if(!isAllNumber(tokenName))
        throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"']!");
      token = new Token();
      token.setTokenName(tokenName);
      stringToFloat(token);
    }
    else
    {
      if(isAllNumber(tokenName))
      {

        token = new Token();
        token.setTokenName(tokenName);
        stringToInt(token);
      }else if("true".equals(tokenName))
      {
          token = new Token();
          token.setTokenBool(true);
      }else if("false".equals(tokenName))
      {
          token = new Token();
          token.setTokenBool(false);
      }else
        throw new SyntaxException("Formula ["+formulaStr+"] Syntax error at column ["+(curIdx - tokenName.length())+"] token ['"+tokenName+"'] invalid token!");
    }
    if(token!=null)
      addToken(token);
  }

  /**
   * True when every character is a digit or '.', including for an empty string.
   */
  private boolean isAllNumber(String src)
  {
    for(int i=0;  i< src.length(); i++)
    {
      char chr = src.charAt(i);
      if(chr < '0' || chr > '9')
      {
        if(chr == '.')
          continue;
        return false;
      }
    }
    return true;
  }

  /**
   * Returns an index into symbolStrs and symbolType, or -1. Single characters at positions 0-7 map
   * directly. '!', '<' and '>' (8-10) become 11-13 when followed by '=', so "<=" gives 9+3 = 12.
   * '&' and '|' give 16 and 17, and "and " and "or " give 14 and 15 only with the trailing space.
   */
  private int isSymbol(String src,int idx)
  {
    char[] symboles = { '+','-','*','/','=','(',')',',','!','<','>'};
    char chr = src.charAt(idx);
    char chr2 ='\0';
    if(idx+1 < src.length())
      chr2 = src.charAt(idx+1);
    int i=0;
    for(i=0; i<symboles.length; i++)
    {
      if(chr == symboles[i])
        break;
    }
    // If no character matches, i ends at 11, which is past both index tests, so control reaches
    // the '&', '|' and keyword checks.
    if(i < 8)
      return i;
    if(i>= 8 && i <= 10)
    {
      if(chr2 == '=')
        return i + 3;
      else
        return i;
    }
    if(chr == '&')
      return 16;
    if(chr == '|')
      return 17;
    if(src.indexOf("and ",idx) == idx)
      return 14;
    if(src.indexOf("or ",idx) == idx)
      return 15;
    return -1;
  }
  /**
   * Drops the first character (the $) and parses yyyy/MM/dd from the start of the rest, so
   * "$2020/01/15" becomes that date. A null result and any exception are both turned into
   * SyntaxException, so the method returns true or throws.
   */
  public
    boolean stringToDate(Token token) throws SyntaxException {
        Date value;
        String s = token.getTokenName();
        try {

            value = null;
            String dateStr = s.substring(1);
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
          ParsePosition pos = new ParsePosition(0);
          value = formatter.parse(dateStr, pos);

            if (value == null) {
              throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - s.length())+"] token ['"+ s+"'] invalid Date String!");
            }
            token.setTokenDate(value);
            token.setType(-6);

            return true;
        }catch(Exception e) {
          throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - s.length())+"] token ['"+ s+"'] invalid Date String!",e);
        }

    }

  /**
   * "." alone is read as 0. Float is tried first, giving type -3; if Float throws
   * NumberFormatException, BigDecimal is tried, giving type -23; if that also fails,
   * SyntaxException is thrown with the original exception as its cause.
   */
  void stringToFloat(Token token) throws SyntaxException {
        String s=token.getTokenName();
        try {
            token.setType(-3);
            if (s.compareTo(".") == 0)
                s = "0";
            Float f = new Float(s);
            token.setTokenReal(f);
        }
        catch (NumberFormatException e) {
          try{
            BigDecimal decimal = new BigDecimal(s);
            token.setTokenDecimal(decimal);
            token.setType(-23);
          }catch(Exception e1)
          {
            throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - s.length())+"] token ['"+ s+"'] invalid Real data!",e);
          }
        }
    }

    /**
     * Values within int range are stored as int (-2). Larger values such as "3000000000", which is
     * above 2147483647, make parseInt throw and are stored as BigInteger with type -22.
     */
    void stringToInt(Token token) throws SyntaxException {
        String s=token.getTokenName();
        try {
            token.setType(-2);

            int i=Integer.parseInt(s);
            token.setTokenInt(i);
        }
        catch (NumberFormatException e) {
          try{
            BigInteger value = new BigInteger(s);
            token.setTokenBigInteger(value);
            token.setType(-22);
          }catch(Exception e1)
          {
            throw new SyntaxException("Formula ["+formulaStr+"]Syntax error at column ["+(curIdx - s.length())+"] token ['"+ s+"'] invalid Integer data!",e);
          }
        }
    }

}
