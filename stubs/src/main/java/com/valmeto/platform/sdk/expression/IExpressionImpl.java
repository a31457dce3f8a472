// Stand-in for the platform's expression parser: splits an expression into operators, function calls and
// operands, tells each node's kind from its form and visits the nodes in the order asked.
package com.valmeto.platform.sdk.expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IExpressionImpl implements IExpression {
    /** functions the language knows; any other name called as a function is external */
    private static final Set<String> FUNCTIONS = new HashSet<String>(Arrays.asList(
            "ABS", "AVG", "CEIL", "CHR", "CONCAT", "COUNT", "DECODE", "FLOOR", "IIF", "INSTR", "IS_DATE",
            "IS_NUMBER", "IS_SPACES", "LENGTH", "LOWER", "LPAD", "LTRIM", "MAX", "MIN", "MOD", "REG_MATCH",
            "REPLACECHR", "REPLACESTR", "ROUND", "RPAD", "RTRIM", "SUBSTR", "SUM", "TO_CHAR", "TO_DATE",
            "TO_DECIMAL", "TO_FLOAT", "TO_INTEGER", "TRUNC", "UPPER"));
    private static final Map<String, NodeType> SPECIAL_FUNCTIONS = Map.of(
            "ISNULL", NodeType.IsNull, "SETVARIABLE", NodeType.SetVar, "SETCOUNTVARIABLE", NodeType.SetCountVar,
            "SETMAXVARIABLE", NodeType.SetMaxVar, "SETMINVARIABLE", NodeType.SetMinVar);
    private static final Map<String, NodeType> SYSTEM_VALUES = Map.of(
            "SYSDATE", NodeType.SYSDATE, "SESSSTARTTIME", NodeType.SESSSTARTTIME,
            "WORKFLOWSTARTTIME", NodeType.WORKFLOWSTARTTIME, "SYSTIMESTAMP", NodeType.Systimestamp);
    private static final Set<String> LITERAL_WORDS = Set.of("NULL", "TRUE", "FALSE");
    private static final String[] COMPARISONS = {"<>", "!=", ">=", "<=", "=", ">", "<"};

    private final IParserContext context;
    private Node root;
    private String text;
    private int pos;

    public IExpressionImpl(IParserContext context) {
        this.context = context;
    }

    /**
     * Parses the expression, marks its root and calls the visitor on each node in the order asked.
     * The last argument is not used by this parser. A name that is neither a known word nor a port of
     * the context throws IllegalArgumentException.
     */
    public Object visit(String expression, IVisitor<?> visitor, TraversalOrder order, boolean flag) {
        visitor.init(expression);
        text = expression;
        pos = 0;
        root = parseOr();
        skipSpaces();
        if (pos < text.length()) {
            throw error("unexpected '" + text.substring(pos) + "'");
        }
        root.root = true;
        walk(root, visitor, order);
        return visitor.getResult();
    }

    public void dispose() {
        root = null;
        text = null;
    }

    private static boolean walk(Node node, IVisitor<?> visitor, TraversalOrder order) {
        if (order == TraversalOrder.PRE_ORDER && !visitor.visitNode(node)) return false;
        for (Node arg : node.args) {
            if (!walk(arg, visitor, order)) return false;
        }
        return order == TraversalOrder.PRE_ORDER || visitor.visitNode(node);
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (word("OR")) {
            left = new Node(NodeType.Logical, "OR", left, parseAnd());
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while (word("AND")) {
            left = new Node(NodeType.Logical, "AND", left, parseNot());
        }
        return left;
    }

    private Node parseNot() {
        if (word("NOT")) {
            return new Node(NodeType.Not, "NOT", parseNot());
        }
        Node left = parseAdditive();
        for (String op : COMPARISONS) {
            if (symbol(op)) {
                return new Node(NodeType.Comparison, op, left, parseAdditive());
            }
        }
        return left;
    }

    private Node parseAdditive() {
        Node left = parseMultiplicative();
        while (true) {
            String op = symbol("||") ? "||" : symbol("+") ? "+" : symbol("-") ? "-" : null;
            if (op == null) return left;
            left = new Node(NodeType.Arithmetic, op, left, parseMultiplicative());
        }
    }

    private Node parseMultiplicative() {
        Node left = parseUnary();
        while (true) {
            String op = symbol("*") ? "*" : symbol("/") ? "/" : symbol("%") ? "%" : null;
            if (op == null) return left;
            left = new Node(NodeType.Arithmetic, op, left, parseUnary());
        }
    }

    private Node parseUnary() {
        if (symbol("-")) {
            return new Node(NodeType.Arithmetic, "-", parseUnary());
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        skipSpaces();
        if (pos >= text.length()) throw error("unexpected end");
        char c = text.charAt(pos);
        if (symbol("(")) {
            Node inner = parseOr();
            expect(")");
            return inner;
        }
        if (c == '\'') {
            int end = text.indexOf('\'', pos + 1);
            if (end < 0) throw error("unterminated string");
            String token = text.substring(pos, end + 1);
            pos = end + 1;
            return new Node(NodeType.Literal, token);
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
            return new Node(NodeType.Literal, text.substring(start, pos));
        }
        if (c == '$') {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) == '$') pos++;
            String token = text.substring(start, pos) + name();
            return new Node(token.startsWith("$$") ? NodeType.MapVar : NodeType.WFVar, token);
        }
        String name = name();
        if (name.isEmpty()) throw error("unexpected '" + c + "'");
        String upper = name.toUpperCase();
        if (symbol("(")) {
            List<Node> args = new ArrayList<Node>();
            if (!symbol(")")) {
                do {
                    args.add(parseOr());
                } while (symbol(","));
                expect(")");
            }
            NodeType type = SPECIAL_FUNCTIONS.get(upper);
            if (type == null) type = FUNCTIONS.contains(upper) ? NodeType.Func : NodeType.ExtFunc;
            Node call = new Node(type, name);
            call.args.addAll(args);
            return call;
        }
        if (SYSTEM_VALUES.containsKey(upper)) return new Node(SYSTEM_VALUES.get(upper), name);
        if (LITERAL_WORDS.contains(upper)) return new Node(NodeType.Literal, name);
        if (context.findOperandMetadata(name) == null) throw error("unknown port " + name);
        return new Node(NodeType.Port, name);
    }

    private String name() {
        skipSpaces();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
        return text.substring(start, pos);
    }

    /** consumes the keyword when it stands next, as a whole word in any case */
    private boolean word(String keyword) {
        skipSpaces();
        int end = pos + keyword.length();
        if (end > text.length() || !text.regionMatches(true, pos, keyword, 0, keyword.length())) return false;
        if (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) return false;
        pos = end;
        return true;
    }

    private boolean symbol(String s) {
        skipSpaces();
        if (!text.startsWith(s, pos)) return false;
        pos += s.length();
        return true;
    }

    private void expect(String s) {
        if (!symbol(s)) throw error("expected '" + s + "'");
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at " + pos + " in: " + text);
    }

    private static final class Node implements INodeMetadata {
        private final NodeType type;
        private final String token;
        private final List<Node> args = new ArrayList<Node>();
        private boolean root;

        Node(NodeType type, String token, Node... args) {
            this.type = type;
            this.token = token;
            this.args.addAll(Arrays.asList(args));
        }

        public NodeType getType() {
            return type;
        }

        public boolean isRoot() {
            return root;
        }

        public String getNodeToken() {
            return token;
        }
    }
}
