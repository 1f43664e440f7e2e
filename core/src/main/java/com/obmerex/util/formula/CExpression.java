/*
 * Parses and evaluates a chain of operands joined by '+', '-' or the short-circuit or operator
 * (token type -15), where each operand is a CSecondExpression. setContent reads the first operand
 * into pLeft. Then, for each operator, it appends a Token to operatorList and the operand after it
 * to rExpressionList, so entry i of the two lists forms one step of the chain. getValue folds the
 * chain from left to right, while getId and getVar merge what every operand reports. Each operand
 * takes the controllers when setContent creates it, so the setters have to run before parsing.
 */
package com.obmerex.util.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CExpression
{
  /**
   * First operand of the chain. It is null before setContent runs and after a failed parse, so
   * getId, getVar and getValue need a successful setContent first.
   */
  CSecondExpression pLeft;
  /**
   * Operator tokens in source order, holding only their type. After setContent returns, entry i
   * joins the running result to entry i of rExpressionList.
   */
  List operatorList = new ArrayList();
  /**
   * Right operands, paired by index with operatorList.
   */
  List rExpressionList = new ArrayList();
  private VariableController variableCtrl = null;
  private FunctionController functionCtrl = null;

  /**
   * Builds an empty expression, which needs setContent before it can be evaluated.
   */
  public CExpression()
  {

    pLeft = null;
  }

  /**
   * Parses at once, before any controller setter can run, so operands built here get null
   * controllers. A failed parse prints a message and leaves the expression empty instead of
   * throwing.
   */
  public CExpression(LexicalAnalyser rTokens)
  {
    pLeft = null;

    if (!setContent(rTokens))
    {
      System.out.println("General error in expression");
    }
  }

  /**
   * Drops all parsed state. setContent calls it first and on every failure, so a repeated or
   * failed parse never keeps operands from an earlier attempt.
   */
  private void clearContent()
  {
    if (pLeft != null)
    {
      pLeft =  null;
    }

    operatorList.clear();
    rExpressionList.clear();

    pLeft = null;
  }

  /**
   * Collects identifiers from every operand. Each right operand's array is added, in chain order,
   * to the array obtained from pLeft, and that array is returned.
   */
  public IdArray getId()
  {
    IdArray l = pLeft.getId();

    for (int i = 0; i < rExpressionList.size(); i++)
    {
      CSecondExpression pRight = (CSecondExpression) rExpressionList.get(i);
      IdArray r = pRight.getId();
      l.addArray(r);
    }

    return l;
  }

  /**
   * Evaluates left to right, so a - b + c is (a - b) + c. A dtERROR or dtUNKNOWN on either operand stops
   * evaluation and becomes the whole result. Unsupported type pairs throw FormulaException, and
   * any other exception is wrapped in one.
   */
  public FormulaValue getValue() throws Exception {
    CSecondExpression pRight = null;
    Token pOperator = null;
    FormulaValue stResult = new FormulaValue();

    try {
      if (operatorList.size() > 0) {
        FormulaValue stRValue = null;
        // The left operand is evaluated once, and from then on stLValue holds the running result.
        // For 1 + 2.5 - 1, step one gives float 3.5, and step two, float 3.5 minus int 1, gives
        // float 2.5.
        FormulaValue stLValue = pLeft.getValue();

        for (int i = 0; i < operatorList.size(); i++) {
          pOperator = (Token) operatorList.get(i);
          pRight = (CSecondExpression) rExpressionList.get(i);
          // A new object is needed for each step, because the previous stResult is now stLValue
          // and must not be overwritten while this step reads it.
          stResult = new FormulaValue();

          // operator -15 evaluates its right side lazily, see below
          if (pOperator.getType() != -15) {
            stRValue = pRight.getValue();

            // dtERROR is tested before dtUNKNOWN, so a pair with one of each yields dtERROR.
            if ( (stLValue.nDataType == FormulaValue.dtERROR) ||
                (stRValue.nDataType == FormulaValue.dtERROR)) {
              stResult.nDataType = FormulaValue.dtERROR;
              return stResult;
            }

            if ( (stLValue.nDataType == FormulaValue.dtUNKNOWN) ||
                (stRValue.nDataType == FormulaValue.dtUNKNOWN)) {
              stResult.nDataType = FormulaValue.dtUNKNOWN;
              return stResult;
            }
          }
          else {
            // For the or operator only the left side is checked here. The right side is evaluated,
            // if at all, in the case below.
            if (stLValue.nDataType == FormulaValue.dtERROR) {
              stResult.nDataType = FormulaValue.dtERROR;
              return stResult;
            }

            if (stLValue.nDataType == FormulaValue.dtUNKNOWN) {
              stResult.nDataType = FormulaValue.dtUNKNOWN;
              return stResult;
            }
          }

          String opStr = null;
          switch (pOperator.getType()) {
            case (-15):
              // short-circuit boolean or
              if (stLValue.nDataType == FormulaValue.dtBOOL) {
                stResult.nDataType = FormulaValue.dtBOOL;

                // A true left side returns true without evaluating pRight, so an error or unknown
                // value on the right is never seen: true or x is true for any x.
                if (stLValue.bBooleanValue()) {
                  stResult.bBooleanValue(true);
                }
                else {
                  // Reached only when the left side is false, so the result equals the right
                  // side's boolean value.
                  stRValue = pRight.getValue();

                  if (stRValue.nDataType == FormulaValue.dtERROR) {
                    stResult.nDataType = FormulaValue.dtERROR;
                    return stResult;
                  }

                  if (stRValue.nDataType == FormulaValue.dtUNKNOWN) {
                    stResult.nDataType = FormulaValue.dtUNKNOWN;
                    return stResult;
                  }

                  // Both sides must be dtBOOL. Any other right type yields dtERROR.
                  if (stRValue.nDataType != FormulaValue.dtBOOL) {
                    stResult.nDataType = FormulaValue.dtERROR;
                    return stResult;
                  }

                  stResult.bBooleanValue(stLValue.bBooleanValue() ||
                                         stRValue.bBooleanValue());
                }
              }
              else {
                // A left operand of any type other than dtBOOL yields dtERROR without evaluating pRight.
                stResult.nDataType = FormulaValue.dtERROR;
              }
              break;

            case ('+'):
              opStr = " + ";
              // When both type codes match, the inner switch computes the sum in that type. The
              // mixed-type rules are in the else branch.
              if (stLValue.nDataType == stRValue.nDataType) {
                stResult.nDataType = stLValue.nDataType;

                // Same-type sums keep their type. dtBOOL and dtDATE cannot be added and yield dtERROR.
                switch (stLValue.nDataType) {
                  case FormulaValue.dtINTEGER:
                    stResult.nIntValue(stLValue.nIntValue() + stRValue.nIntValue());
                    break;
                  case FormulaValue.dtFLOAT:
                    stResult.dFloatValue(stLValue.dFloatValue() +
                                         stRValue.dFloatValue());
                    break;
                  case FormulaValue.dtSTRING:
                    // String sums concatenate, so "ab" + "cd" gives "abcd".
                    stResult.sStringValue(stLValue.sStringValue() + stRValue.sStringValue());
                    break;
                  case FormulaValue.dtBOOL:
                    stResult.nDataType = FormulaValue.dtERROR;
                    break;
                  case FormulaValue.dtDATE:
                    stResult.nDataType = FormulaValue.dtERROR;
                    break;
                  case FormulaValue.dtDECIMAL:
                    // BigDecimal addition is exact and keeps the larger scale: 1.5 + 2.25 gives
                    // 3.75, and 1.50 + 1 gives 2.50.
                    stResult.dDecimalValue(stLValue.decimalValue().add(stRValue.decimalValue()));
                    break;
                  case FormulaValue.dtBIGINTEGER:
                    stResult.dBigIntegerValue(stLValue.bigIntegerValue().add(stRValue.bigIntegerValue()));
                    break;

                }
              }
              else {
                // Mixed types widen. Int with float gives float, anything with dtDECIMAL gives
                // dtDECIMAL, int with dtBIGINTEGER gives dtBIGINTEGER, and float with dtBIGINTEGER
                // gives dtDECIMAL. The operand of the other kind is rebuilt from sStringValue(), so
                // that text must parse as a number: int 3 plus decimal 1.25 gives decimal 4.25. A
                // NumberFormatException here is wrapped into FormulaException below.
                if (stLValue.nDataType == FormulaValue.dtINTEGER) {
                  // Addition commutes, so taking the float side first gives the same value as int
                  // plus float.
                  if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                    stResult.nDataType = FormulaValue.dtFLOAT;
                    stResult.dFloatValue(stRValue.dFloatValue() +
                                         stLValue.nIntValue());
                  } else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal value = stRValue.decimalValue().add(new BigDecimal(stLValue.
                        sStringValue()));

                    stResult.dDecimalValue(value);
                  } else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                    stResult.nDataType = FormulaValue.dtBIGINTEGER;

                    // new BigInteger(String) accepts only an optional sign and digits, so the
                    // int's text must have that form.
                    BigInteger value = stRValue.bigIntegerValue().add(new BigInteger(stLValue.sStringValue()));
                    stResult.dBigIntegerValue(value);
                  } else {
                    throw new FormulaException("Invalid operation: " +
                        FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                        FormulaValue.dataTypeStr[stRValue.nDataType]);
                  }

                }
                else if (stLValue.nDataType == FormulaValue.dtFLOAT) {
                  if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                    stResult.nDataType = FormulaValue.dtFLOAT;
                    stResult.dFloatValue(stLValue.dFloatValue() +
                                         stRValue.nIntValue());
                  } else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal value = stRValue.decimalValue().add(new BigDecimal(stLValue.
                        sStringValue()));

                    stResult.dDecimalValue(value);
                  } else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                    // A BigInteger cannot hold a fraction, and a double may drop digits of a large
                    // integer, so both sides go to BigDecimal: float 0.5 plus big integer 10 gives
                    // decimal 10.5.
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    // The decimal is built from the float's text, so it carries the digits that
                    // text shows, not the binary value of the double. BigDecimal also accepts
                    // exponent forms such as 1.0E10.
                    BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
                    BigDecimal rValue = new BigDecimal(stRValue.sStringValue());
                    BigDecimal value = lValue.add(rValue);
                    stResult.dDecimalValue(value);
                  } else {
                    throw new FormulaException("Invalid operation: " +
                        FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                        FormulaValue.dataTypeStr[stRValue.nDataType]);
                  }

                }
                else if (stLValue.nDataType == FormulaValue.dtDECIMAL) {
                  // With a decimal on the left, each numeric right side is parsed from its text
                  // and the result is dtDECIMAL. Any other right type throws.
                  BigDecimal value = stLValue.decimalValue();
                  if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal nvalue = value.add(new BigDecimal(stRValue.sStringValue()));
                    stResult.dDecimalValue(nvalue);
                  } else if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal nvalue = value.add(new BigDecimal(stRValue.sStringValue()));
                    stResult.dDecimalValue(nvalue);
                  } else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal nvalue = value.add(new BigDecimal(stRValue.sStringValue()));
                    stResult.dDecimalValue(nvalue);
                  } else {
                    throw new FormulaException("Invalid operation: " +
                        FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                        FormulaValue.dataTypeStr[stRValue.nDataType]);
                  }
                }
                else if (stLValue.nDataType == FormulaValue.dtBIGINTEGER) {
                  // With a big integer on the left, the result stays dtBIGINTEGER only when the
                  // right side is an int. A float or decimal right side makes it dtDECIMAL.
                  BigInteger value = stLValue.bigIntegerValue();
                  if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                    stResult.nDataType = FormulaValue.dtBIGINTEGER;
                    BigInteger nvalue = value.add(new BigInteger(stRValue.sStringValue()));
                    stResult.dBigIntegerValue(nvalue);
                  }
                  else if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
                    BigDecimal rValue = new BigDecimal(stRValue.sStringValue());
                    BigDecimal nvalue = lValue.add(rValue);
                    stResult.dDecimalValue(nvalue);
                  } else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
                    BigDecimal nvalue = lValue.add(stRValue.decimalValue());
                    stResult.dDecimalValue(nvalue);
                  } else {
                    throw new FormulaException("Invalid operation: " +
                        FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                        FormulaValue.dataTypeStr[stRValue.nDataType]);
                  }
                }
                else {
                  // Every other left type mixed with a different right type is rejected, including
                  // dtSTRING, dtBOOL and dtDATE.
                  throw new FormulaException("Invalid operation: " +
                      FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                      FormulaValue.dataTypeStr[stRValue.nDataType]);
                }
              }

              break;

            case ('-'):
              opStr = " - ";
              // Same-type differences keep their type, except that dtSTRING and dtBOOL yield dtERROR and two
              // dtDATE values yield a whole-day count of type dtINTEGER.
              if (stLValue.nDataType == stRValue.nDataType) {
                stResult.nDataType = stLValue.nDataType;

                switch (stLValue.nDataType) {
                  case FormulaValue.dtINTEGER:
                    stResult.nIntValue(stLValue.nIntValue() -
                                       stRValue.nIntValue());
                    break;
                  case FormulaValue.dtFLOAT:
                    stResult.dFloatValue(stLValue.dFloatValue() -
                                         stRValue.dFloatValue());
                    break;
                  case FormulaValue.dtSTRING:
                    stResult.nDataType = FormulaValue.dtERROR;
                    break;
                  case FormulaValue.dtBOOL:
                    stResult.nDataType = FormulaValue.dtERROR;
                    break;
                  case FormulaValue.dtDATE:
                    // Day count, left minus right, taken from the gap in milliseconds. The divisor
                    // 24*60*60*1000 is 86,400,000 ms, one day.
                    Calendar c1 = Calendar.getInstance();
                    Calendar c2 = Calendar.getInstance();
                    c1.setTime(stLValue.stDateValue());
                    c2.setTime(stRValue.stDateValue());
                    long m1 = c1.getTime().getTime();
                    long m2 = c2.getTime().getTime();

                    // Integer division truncates toward zero, and a count that is still zero or
                    // positive with a remainder is then rounded up. A 36-hour gap gives 1, then 2.
                    // Exactly 48 hours gives 2. Minus 36 hours gives -1 and stays -1. A 12-hour
                    // gap, or any gap between minus one day and zero, truncates to 0 and then
                    // becomes 1.
                    long nIntval = (m1 - m2) / (24 * 60 * 60 * 1000);
                    if ( (nIntval * (24 * 60 * 60 * 1000)) != (m1 - m2)) {
                      if (nIntval >= 0) {
                        nIntval++;
                      }
                    }
                    stResult.nIntValue((int) nIntval);
                    // The type is set after the value, so two dates yield dtINTEGER and not the
                    // dtDATE copied from the left side above.
                    stResult.nDataType = FormulaValue.dtINTEGER;

                    break;
                  case FormulaValue.dtDECIMAL:
                    // Exact BigDecimal subtraction that keeps the larger scale: 2.50 - 1 gives
                    // 1.50.
                    stResult.dDecimalValue(stLValue.decimalValue().subtract(stRValue.decimalValue()));
                    break;
                  case FormulaValue.dtBIGINTEGER:
                    stResult.dBigIntegerValue(stLValue.bigIntegerValue().subtract(stRValue.bigIntegerValue()));
                    break;

                }
              }
              else {
                // Mixed subtraction widens as '+' does, but the left operand stays on the left:
                // int 5 minus decimal 1.25 gives decimal 3.75.
                if (stLValue.nDataType == FormulaValue.dtINTEGER) {
                  if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                    stResult.nDataType = FormulaValue.dtFLOAT;
                    stResult.dFloatValue(stLValue.nIntValue() -
                                         stRValue.dFloatValue());
                  }
                  else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;

                    // The int is rebuilt from its text so the subtraction happens exactly in
                    // BigDecimal.
                    BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
                    BigDecimal value = lValue.subtract(stRValue.decimalValue());
                    stResult.dDecimalValue(value);
                  } else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                    stResult.nDataType = FormulaValue.dtBIGINTEGER;

                    BigInteger lValue = new BigInteger(stLValue.sStringValue());
                    BigInteger value = lValue.subtract(stRValue.
                                                         bigIntegerValue());
                    stResult.dBigIntegerValue(value);
                  } else {
                    throw new FormulaException("Invalid operation: " +
                        FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                        FormulaValue.dataTypeStr[stRValue.nDataType]);
                  }
                }
                else if (stLValue.nDataType == FormulaValue.dtFLOAT) {
                  if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                    stResult.nDataType = FormulaValue.dtFLOAT;
                    stResult.dFloatValue(stLValue.dFloatValue() -
                                         stRValue.nIntValue());
                  } else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
                    BigDecimal value = lValue.subtract(stRValue.decimalValue());
                    stResult.dDecimalValue(value);
                  } else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                    // As with '+', float and big integer meet in BigDecimal: float 10.5 minus big
                    // integer 3 gives decimal 7.5.
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
                    BigDecimal rValue = new BigDecimal(stRValue.sStringValue());
                    BigDecimal value = lValue.subtract(rValue);
                    stResult.dDecimalValue(value);
                  } else {
                    throw new FormulaException("Invalid operation: " +
                        FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                        FormulaValue.dataTypeStr[stRValue.nDataType]);
                  }
                }
                else if (stLValue.nDataType == FormulaValue.dtDECIMAL) {
                  // With a decimal on the left, each numeric right side is parsed from its text
                  // and subtracted, always giving dtDECIMAL.
                  BigDecimal value = stLValue.decimalValue();
                  if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal nvalue = value.subtract(new BigDecimal(stRValue.sStringValue()));
                    stResult.dDecimalValue(nvalue);
                  } else if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal nvalue = value.subtract(new BigDecimal(stRValue.sStringValue()));
                    stResult.dDecimalValue(nvalue);
                  } else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal nvalue = value.subtract(new BigDecimal(stRValue.sStringValue()));
                    stResult.dDecimalValue(nvalue);
                  } else {
                    throw new FormulaException("Invalid operation: " +
                        FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                        FormulaValue.dataTypeStr[stRValue.nDataType]);
                  }
                }
                else if (stLValue.nDataType == FormulaValue.dtBIGINTEGER) {
                  BigInteger value = stLValue.bigIntegerValue();
                  if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                    stResult.nDataType = FormulaValue.dtBIGINTEGER;
                    BigInteger nvalue = value.subtract(new BigInteger(stRValue.sStringValue()));
                    stResult.dBigIntegerValue(nvalue);
                  }
                  else if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                    // Big integer minus float goes through both texts as BigDecimal: big integer
                    // 10 minus float 0.25 gives decimal 9.75.
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
                    BigDecimal rValue = new BigDecimal(stRValue.sStringValue());
                    BigDecimal nvalue = lValue.subtract(rValue);
                    stResult.dDecimalValue(nvalue);
                  }
                  else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                    stResult.nDataType = FormulaValue.dtDECIMAL;
                    BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
                    BigDecimal nvalue = lValue.subtract(stRValue.decimalValue());
                    stResult.dDecimalValue(nvalue);
                  }
                  else {
                    throw new FormulaException("Invalid operation: " +
                        FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                        FormulaValue.dataTypeStr[stRValue.nDataType]);
                  }
                }
                else {
                  // Left types with no mixed rule, such as dtSTRING, dtBOOL and dtDATE, throw here
                  // with both type names in the message.
                  throw new FormulaException("Invalid operation: " +
                      FormulaValue.dataTypeStr[stLValue.nDataType] + opStr +
                      FormulaValue.dataTypeStr[stRValue.nDataType]);
                }
              }
              break;

            default:
              // Any other operator yields dtERROR. setContent stores only '+', '-' and -15.
              stResult.nDataType = FormulaValue.dtERROR;
              break;
          }
          // This step's result becomes the left operand of the next step, which writes into a
          // fresh stResult.
          stLValue = stResult;
        }

        // The result of the last step is the value of the whole chain.
        return stResult;
      } else {
        // With no operators the operand's value is returned as is, without the dtERROR and dtUNKNOWN checks.
        return pLeft.getValue();
      }
    } catch (FormulaException fe)
    {
        // FormulaException passes through unchanged, so the messages built above are not wrapped a
        // second time.
        throw fe;
    }
    catch (Exception e) {
      // Any other exception, such as a NumberFormatException from parsing an operand's text, is
      // wrapped with the original as its cause.
      String msg = "Exception in formula CExpression";
      throw new FormulaException(msg, e);
    }
  }

  /**
   * Merges the Var of every operand into the one obtained from pLeft, in chain order, as getId
   * does.
   */
  public Var getVar()
  {
    Var vl = pLeft.getVar();

    for (int i = 0; i < rExpressionList.size(); i++)
    {
      CSecondExpression pRight = (CSecondExpression) rExpressionList.get(i);
      Var vr = pRight.getVar();
      vl.addArray(vr);
    }

    return vl;
  }

  /**
   * Consumes tokens from rTokens. On success the terminating token is left current and unconsumed
   * for the caller. On failure the expression is cleared and false is returned, and tokens already
   * read are not restored.
   */
  public boolean setContent(LexicalAnalyser rTokens)
  {
    boolean bNoError;

    clearContent();

    // Operands take the controllers held at this moment, so setFunctionController and
    // setVariableController only reach operands when called before this.
    pLeft = new CSecondExpression();
    pLeft.setVariableController(this.variableCtrl);
    pLeft.setFunctionController(this.functionCtrl);

    // The operand's parse starts at the reader's current token.
    bNoError = pLeft.setContent(rTokens);
    if (!bNoError)
    {
      clearContent();
      return false;
    }

    // Each round either returns, skips one token of type -21, or consumes one operator and its
    // operand.
    while(true)
    {
       // ignore space
       if (rTokens.getCurrentToken().getType() == -21)
       {
         rTokens.nextToken();
         continue;
       }

       Token oOperator   = rTokens.getCurrentToken();
       int   nOperator   = oOperator.getType();

        // Token types -9 and -19 fail the parse at once, before the terminator test.
        if ((nOperator == -9) || (nOperator == -19))
        {
          clearContent();
          return false;
        }

        // tokens that end this expression
        if ((nOperator == -1)   ||
                (nOperator == 44)  ||
                (nOperator == 41)  ||
                (nOperator == 61)  ||
                (nOperator == 60)  ||
                (nOperator == 62)  ||
                (nOperator == -10) ||
                (nOperator == -11) ||
                (nOperator == -12))
          return true;

        // Terminators are matched above and stay current for the caller. 44, 41, 61, 60 and 62 are
        // the char values of ',', ')', '=', '<' and '>', and -1 and -10 to -12 also end the chain.
        // Any token that is neither a terminator nor one of these three operators fails the parse.
        if ((nOperator != '+') &&
                (nOperator != '-') &&
                (nOperator != -15))
        {
          clearContent();
          return false;
        }

        // A new Token carrying only the type is stored, rather than the reader's token object.
        Token pOperator = new Token();

        pOperator.setType(nOperator);

        operatorList.add(pOperator);

        CSecondExpression pRight = new CSecondExpression();
        pRight.setVariableController(this.variableCtrl);
        pRight.setFunctionController(this.functionCtrl);

        // Steps past the operator so the operand's parse starts on its first token.
        rTokens.nextToken();

        bNoError = pRight.setContent(rTokens);

        if (bNoError == false)
        {
           clearContent();
           return false;
        }

        // Added only after a successful parse. On failure clearContent also drops the operator
        // just stored, so the two lists stay paired.
        rExpressionList.add(pRight);
    }
  }

  /**
   * Affects only operands created by a later setContent.
   */
  public void setFunctionController(FunctionController functionCtrl) {
      this.functionCtrl = functionCtrl;
  }

  /**
   * Follows the same timing as setFunctionController: only later parses see it.
   */
  public void setVariableController(VariableController variableCtrl) {
      this.variableCtrl = variableCtrl;
  }

}
