/*
 * Turns a textual input filter into a tree of Statement and Condition objects. parse first runs
 * tokenize, which scans the text left to right and pushes keywords, quoted literals without their
 * quotes, and bracket characters onto a token stack. It then runs buildTree, which pops that
 * stack, so it meets the tokens right to left, and assembles results on a second stack. A closing
 * bracket becomes a marker that its opening bracket collects up to, and the keyword before the
 * bracket then consumes the collected list. The scan position and both stacks are fields, so
 * tokenize must run before buildTree on the same instance.
 */
package eventManager;

import java.util.Stack;
import java.util.Vector;

import logging.Severity;
import logging.log;

import util.Debug;

public class InputFilterParser {

    /**
     * The filter text being parsed.
     */
    private String _externalFilter;
    /**
     * Index of the next character to read; set to zero by the constructor and only advanced
     * afterwards.
     */
    private int    _pos;
    /**
     * Tokens as Strings in source order, so the top of the stack is the last token of the filter.
     */
    private Stack  _tokenStack  = new Stack(); 
    /**
     * Partial results of buildTree: the marker strings ")" and "}", plain string arguments,
     * argument Vectors, and Statement or Condition objects.
     */
    private Stack  _objectStack = new Stack(); 

    /**
     * Returns null and logs an error when tokenizing fails, when brackets or arguments do not fit
     * together, or when the tokens do not reduce to a single Statement.
     */
    public Statement parse() {
        Statement result = null;
        if (tokenize()) {
            // A clone is dumped so the token stack stays intact for buildTree; popping it lists
            // the tokens last first.
            Stack  clonedStack = (Stack)_tokenStack.clone();
            String trace = "";
            trace = trace 
                  + "\n========================================\n";
            trace = trace 
                  + "Token stack dump:\n";
            while (!clonedStack.empty()) {
                String token = (String)clonedStack.pop();
                trace = trace 
                      + token 
                      + "\n";
            }
            Debug.TRACE("action.inputFilterParser.tokens",trace);
            log.write("action.inputFilterParser.tokens",
                      Severity.INFORMATION,
                      trace);
            result = buildTree();
        }
        if (null == result) {
            Debug.TRACE("action","Error parsing input filter");
            log.write("action",
                      Severity.ERROR,
                      "Error parsing input filter");
        }
        return result;
    }

    /**
     * Stops at the first bad character or unterminated literal, leaving _pos on it. Commas are
     * dropped, so arguments are separated only by brackets and spacing; for example `And(x, y)`
     * yields the tokens And ( x y ).
     */
    public boolean tokenize() {
        boolean noError = true;
        log.write("action.inputFilterParser.tokens",
                  Severity.INFORMATION,
                  "filter:\n" + _externalFilter); 
        while ((_pos < _externalFilter.length()) && noError) {
            char c = _externalFilter.charAt(_pos);
            if (Character.isLetterOrDigit(c)) {
                tokenizingKeyword();
            } else {
                if (Character.isWhitespace(c)) {
                    // Skips a whitespace run; the loop ends on the first non-whitespace character
                    // or with _pos at the end of the text.
                    while ( Character.isWhitespace(c) 
                         && (++_pos < _externalFilter.length())) {  
                        c=_externalFilter.charAt(_pos);
                    }
                } else {
                    switch (c) {
                        case '(':
                        case ')':
                        case '{':
                        case '}':
                            // Each bracket is pushed as its own one-character token.
                            _tokenStack.push
                                (_externalFilter.substring(_pos,_pos+1));  
                            _pos++;
                            break;
                        case '"':
                            noError = tokenizingString(); 
                            break;
                        case ',':
                            _pos++;
                            break;
                        default:
                            log.write
                                ("action.inputFilterParser.tokens",
                                 Severity.INFORMATION,
                                 "tokenize()" 
                               + ": unexpected character '"
                               + _externalFilter.substring(_pos,_pos+1)
                               + "' in input filter at "
                               + _externalFilter.substring(_pos));  
                            noError = false;
                    }
                }
            }
        } // end while
        return noError;
    }

    /**
     * Collects a run of letters and digits from _pos and leaves _pos on the first character after
     * it, or at the end of the text. It is only called on a letter or digit, so the token has at
     * least one character.
     */
    public void tokenizingKeyword() {
        int pos = _pos;
        char c = _externalFilter.charAt(_pos);
        while (Character.isLetterOrDigit(c) 
              && (++_pos < _externalFilter.length())) {  
            c=_externalFilter.charAt(_pos);
        }
        String keyword = _externalFilter.substring(pos,_pos);
        _tokenStack.push(keyword);
    }

    /**
     * Called with _pos on the opening quote; pushes the text between the quotes and leaves _pos
     * after the closing quote. For `"ab"` at index 0: pos is 1, the scan stops at index 3, the
     * literal is substring(1,3), which is ab, and _pos becomes 4. An embedded quote cannot be
     * escaped.
     */
    public boolean tokenizingString() {
        boolean noError = true;
        int     pos     = ++_pos;
        // When the opening quote is the last character, a quote is assumed so the loop does not
        // run; _pos then equals the length and the literal is reported as not terminated.
        char c = (_pos < _externalFilter.length()) ? _externalFilter.charAt(_pos) : '"';
        while ((c != '"') && (++_pos < _externalFilter.length())) {  
            c=_externalFilter.charAt(_pos);
        }
        // _pos below the length means the scan stopped on a closing quote instead of running off
        // the end.
        if (_pos < _externalFilter.length()) {
            int pos2 = _pos;
            ++_pos; 
            String literal = _externalFilter.substring(pos,pos2);
            _tokenStack.push(literal);
        } else {
            Debug.TRACE
                ("action.inputFilterParser.tokens",
                 "tokenizingString()" 
               + ": string not terminated: "
               + _externalFilter.substring(pos));  
            log.write
                ("action.inputFilterParser.tokens",
                 Severity.INFORMATION,
                 "tokenizingString()" 
               + ": string not terminated: "
               + _externalFilter.substring(pos));  
            noError = false;
        }
        return noError;
    }

    /**
     * Popping tokens in reverse meets each closing bracket before its contents, and the opening
     * bracket after them, so popping the object stack at "(" or "{" yields the contents in source
     * order. For `IfThen(EventDataIs(a,b)){Distribute}`: "}" and Distribute are pushed, "{" wraps
     * them in a StmtList, then ")" ")" b a are pushed, and the inner "(" collects the Vector [a,b]
     * for EventDataIs. The outer "(" collects that condition, and IfThen pops the Vector, then the
     * StmtList.
     */
    public Statement buildTree() {

        boolean continuant = true;
        Statement topStatement = null;
        Stack   clonedStack;         
        Object  object; 

        // Any exception in the loop, such as a wrong type on the stack, a missing argument, an
        // unparsable number or an empty stack, sets continuant to false, so the result is null.
        while (!_tokenStack.empty() && continuant) {

            try {
                
                String token = (String)_tokenStack.pop();

                // Closing tokens are pushed as end markers for the lists
    
                if (token.equals(")")) {
                    _objectStack.push(token);
                } else if (token.equals("}")) {
                    _objectStack.push(token);

                // A parenthesis begins a list of arguments which extends
                // to the next matching parenthesis
                              
                } else if (token.equals("(")) {
                    Vector   args = new Vector();
                    boolean  done = false;
                    // Only a String equal to ")" ends the list; other strings and all non-string
                    // objects become arguments. Running out of objects first means the parenthesis
                    // has no match.
                    while  (!done && !_objectStack.empty()) {
                        object = _objectStack.pop(); 
                        String className = object.getClass().getName();
                        if ( className.equals("java.lang.String")) {
                            String s = (String)object;
                            if (!s.equals(")")) {
                                args.addElement(s);
                            } else {
                                done      = true;
                            }
                        } else {
                            args.addElement(object);
                        }
                    } 
                    if (done) {
                        // The Vector stays on the stack raw; the keyword before "(" in the source
                        // is the next token popped and consumes it.
                        _objectStack.push(args);
                    } else {
                        Debug.TRACE
                            ("action.inputFilterParser.objects",
                             "buildTree()" 
                           + ": argument list not terminated");
                        log.write
                            ("action.inputFilterParser.objects",
                             Severity.INFORMATION,
                             "buildTree()" 
                           + ": argument list not terminated");
                        continuant = false;
                    }

                // A curly bracket is the beginning of a block of statements
                // to the next matching curly bracket.

                } else if (token.equals("{")) {
                    Vector   stmts     = new Vector();
                    boolean  done      = false;
                    while  (!done && !_objectStack.empty()) {
                        object = _objectStack.pop(); 
                        String className = object.getClass().getName();
                        if ( className.equals("java.lang.String")) {
                            String s = (String)object;
                            if (!s.equals("}")) {
                                stmts.addElement(s);
                            } else {
                                done      = true;
                            }
                        } else {
                            stmts.addElement(object);
                        }
                    } 
                    if (done) {
                        // A block is wrapped at once as a StmtList, so it can serve directly as
                        // the body popped by IfThen or While.
                        _objectStack.push(new StmtList(stmts));
                    } else {
                        Debug.TRACE
                            ("action.inputFilterParser.objects",
                             "buildTree()" 
                           + ": statement list not terminated");
                        log.write
                            ("action.inputFilterParser.objects",
                             Severity.INFORMATION,
                             "buildTree()" 
                           + ": statement list not terminated");
                        continuant = false;
                    }
    
                // Statements
    
                } else if (token.equalsIgnoreCase("Distribute")) {
                    _objectStack.push(new StmtDistribute());
                } else if (token.equalsIgnoreCase("IfThen")) {
                    // The source order is keyword, arguments, then body, so the argument Vector
                    // lies above the body on the stack. Only the first argument is used, and it
                    // must be a Condition.
                    Vector    args = (Vector)_objectStack.pop();
                    Statement s    = (Statement)_objectStack.pop();
                    _objectStack.push
                        (new StmtIfThen((Condition)args.elementAt(0),s)); 
                } else if (token.equalsIgnoreCase("WaitUntil")) {
                    Vector    args = (Vector)_objectStack.pop();
                    _objectStack.push
                        (new StmtWaitUntil((Condition)args.elementAt(0)));
                } else if (token.equalsIgnoreCase("While")) {
                    Vector    args = (Vector)_objectStack.pop();
                    Statement s    = (Statement)_objectStack.pop();
                    _objectStack.push
                        (new StmtWhile((Condition)args.elementAt(0),s)); 
    
                // Conditions

                } else if (token.equalsIgnoreCase("And")) {
                    // The whole argument Vector, holding the conditions in source order, goes to
                    // the combining condition.
                    Vector args = (Vector)_objectStack.pop();
                    _objectStack.push(new CondAnd(args));
                } else if (token.equalsIgnoreCase("Or")) {
                    Vector args = (Vector)_objectStack.pop();
                    _objectStack.push(new CondOr(args)); 
                } else if (token.equalsIgnoreCase("EventDataIs")) {
                    Vector args   = (Vector)_objectStack.pop();
                    // Needs at least two plain string arguments; any further arguments are
                    // ignored.
                    _objectStack.push(new CondEventDataIs
                        ((String)args.elementAt(0),(String)args.elementAt(1))); 
                } else if (token.equalsIgnoreCase("SourceDataIs")) {
                    Vector args   = (Vector)_objectStack.pop();
                    _objectStack.push(new CondSourceDataIs
                        ((String)args.elementAt(0),(String)args.elementAt(1))); 
                } else if (token.equalsIgnoreCase("TimeIsAfter")) {
                    Vector args   = (Vector)_objectStack.pop();
                    // The first argument must be a decimal integer string, or the Integer
                    // constructor throws NumberFormatException, which the catch below turns into a
                    // failed parse.
                    Integer seconds = new Integer((String)args.elementAt(0));
                    _objectStack.push(new CondTimeIsAfter(seconds.intValue()));
    
                // Anything else is pushed as a plain string token
                
                } else {
                    // Unknown words and quoted literals alike stay strings, to be collected later
                    // as arguments.
                    _objectStack.push(token); 
                }
                String trace = "";
                trace = trace 
                      + "\n========================================\n";
                trace = trace 
                      + "Object stack dump:\n";
                // The dump shows strings with their values and other objects by class name only.
                clonedStack = (Stack)_objectStack.clone();
                while (!clonedStack.empty()) {
                    Object obj = clonedStack.pop();
                    String className = obj.getClass().getName();
                    if ( className.equals("java.lang.String")) {
                        String s = (String)obj;
                        trace = trace 
                              + className 
                              + " - " 
                              + s 
                              + "\n";
                    } else {
                        trace = trace 
                              + className 
                              + "\n";
                    }
                }
                Debug.TRACE("action.inputFilterParser.objects",trace);
                log.write("action.inputFilterParser.objects",
                          Severity.INFORMATION,
                          trace);
            } 
            catch (Exception e) {
                continuant  = false;
            }
            
        }

        // Success needs exactly one object left, and that object must be a Statement; a leftover
        // object or a Condition or Vector on top gives null.
        if (continuant && !_objectStack.empty()) {
            try {
                topStatement = (Statement)_objectStack.pop();
                if (!_objectStack.empty()) topStatement = null;
            }
            catch (ClassCastException e) {
                topStatement = null;
            }
        }
        return topStatement;
    }

    public InputFilterParser(String externalFilter) {
        _externalFilter = externalFilter;
        _pos            = 0;
    }

}
