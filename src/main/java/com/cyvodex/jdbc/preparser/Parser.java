/*
 * Tokenizes the text once, leaving out comments and blanks, then takes the statement type from the
 * first keyword after an optional {, ? = and leading parentheses. A single pass copies the text
 * into the preparsed string, splicing in ? for replaced literals and omitted call arguments and
 * %ID for updatable queries. It records every marker in order in params and the positions of the
 * replaced ones in paramInfo. EXEC text goes out unchanged, and execArgs reads its named arguments
 * instead.
 */
package com.cyvodex.jdbc.preparser;

import com.cyvodex.jdbc.IRISStatement.StatementType;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.jdbc.Parameter;
import com.cyvodex.jdbc.Parameter.ParameterMode;
import com.cyvodex.jdbc.ParameterCollection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Preparses SQL text before it goes to the server: finds the statement type and the ? markers,
 * replaces literals of DML statements (and literal call arguments) by markers, turns empty call
 * arguments into default markers, reads the named arguments of EXEC calls and, for updatable
 * queries (modes 1 and 2), puts %ID first in the select list. Everything else is sent as written.
 */
public class Parser {

	/**
	 * One marker of the preparsed text, in order: '?' a user marker, 'c' a replaced literal
	 * (value holds it), 'd' an omitted call argument.
	 */
	public static class ParserParameter {
		public char type;
		public Object value;

		ParserParameter(char type, Object value) {
			this.type = type;
			this.value = value;
		}
	}

	/**
	 * Token kinds; kind() answers -1 past either end, so lookups before the first or after the
	 * last token simply fail to match.
	 */
	private static final int WORD = 0, NUM = 1, STR = 2, QID = 3, MARK = 4, OP = 5;
	private final String sql;
	private final boolean delimitedIds;
	private final int mode;
	private final List<int[]> toks = new ArrayList<int[]>(); // {kind, start, end}, comments and blanks left out
	private final List<ParserParameter> params = new ArrayList<ParserParameter>();
	private StatementType type;
	private String preparsed;
	private ListWriter paramInfo;
	private ParameterCollection execParams;

	/**
	 * mode 0 is the plain preparse; 1 and 2 (updatable result sets) also put %ID first in the
	 * select list of a query. With delimitedIds false, "..." is a string literal.
	 */
	public Parser(String sql, boolean delimitedIds, int mode) {
		this.sql = sql;
		this.delimitedIds = delimitedIds;
		this.mode = mode;
	}

	public void preparse() throws SQLException {
		tokenize();
		int n = toks.size();
		// For "{? = CALL p(?)}", f moves 1 for { and 2 more for ? =, so w is CALL; the braces stay
		// in the text.
		int f = is(0, "{") ? 1 : 0;
		boolean ret = kind(f) == MARK && is(f + 1, "=") && word(f + 2).equals("CALL");
		if (ret)
			f += 2;
		int lead = 0; // a query may start with parentheses
		while (is(f, "(")) {
			f++;
			lead++;
		}
		String w = word(f);
		boolean exec = w.equals("EXEC") || w.equals("EXECUTE");
		if (ret)
			type = StatementType.CALLWITHRESULT;
		else if (w.equals("CALL") || exec)
			type = StatementType.CALL;
		else if (w.equals("SELECT") || w.equals("WITH"))
			type = StatementType.QUERY;
		else if (w.equals("ALTER") || w.equals("DROP"))
			type = StatementType.DDL_ALTER_DROP;
		else if (w.equals("CREATE") || w.equals("GRANT") || w.equals("REVOKE"))
			type = StatementType.DDL_OTHER;
		else if (w.equals("USE"))
			type = StatementType.STMT_USE;
		else
			type = StatementType.UPDATE;
		if (exec) {
			execArgs(f + 1);
			preparsed = sql;
			paramInfo = new ListWriter();
			paramInfo.set(0);
			return;
		}
		boolean call = type == StatementType.CALL || type == StatementType.CALLWITHRESULT;
		boolean dml = w.equals("SELECT") || w.equals("WITH") || w.equals("INSERT") || w.equals("UPDATE")
				|| w.equals("DELETE");
		boolean addId = mode != 0 && type == StatementType.QUERY;
		StringBuilder out = new StringBuilder(sql.length() + 8);
		List<Integer> replaced = new ArrayList<Integer>();
		boolean[] list = new boolean[n + 1]; // per open parenthesis: a VALUES or IN list
		// copied is the end of the source text already copied to out, valuesDepth is the depth of
		// the last VALUES, and idAt is the token that %ID goes before.
		int depth = 0, valuesDepth = -1, idAt = -1, copied = 0;
		boolean between = false, andOk = false;
		for (int t = 0; t < n; t++) {
			int k = kind(t), p = t - 1;
			String u = word(t);
			if (t == idAt) {
				// Example: "SELECT DISTINCT a" becomes "SELECT DISTINCT %ID, a".
				out.append(sql, copied, start(t)).append("%ID, ");
				copied = start(t);
			}
			if (k == MARK) {
				params.add(new ParserParameter('?', null));
			} else if (k == NUM || k == STR) {
				boolean lit;
				// In a call, only a literal that is a whole top-level argument is replaced, so
				// p(1, 'a') gives two markers and p(1+2) none. In DML a literal must follow a
				// comparison, LIKE, BETWEEN, the AND of a BETWEEN, or open or continue a VALUES or
				// IN list. "a = -5" keeps its literal because the token before 5 is the minus.
				if (call)
					lit = depth == 1 && (is(p, "(") || is(p, ",")) && (is(t + 1, ",") || is(t + 1, ")"));
				else
					lit = dml && (is(p, "=") || is(p, "<>") || is(p, "!=") || is(p, "<") || is(p, ">")
							|| is(p, "<=") || is(p, ">=") || word(p).equals("LIKE") || word(p).equals("BETWEEN")
							|| word(p).equals("AND") && andOk || (is(p, "(") || is(p, ",")) && list[depth]);
				if (lit) {
					out.append(sql, copied, start(t)).append('?');
					copied = toks.get(t)[2];
					params.add(new ParserParameter('c', literal(t)));
					// The size after the add is the 1-based position of this marker among all
					// markers.
					replaced.add(params.size());
				}
			} else if (call && depth == 1 && (is(t, ",") && (is(p, "(") || is(p, ",")) || is(t, ")") && is(p, ","))) {
				// An omitted argument, as in p(1,,2) or p(1,), gets a ? inserted before the comma
				// or parenthesis, whose own text is copied later; p() gets none.
				out.append(sql, copied, start(t)).append('?');
				copied = start(t);
				params.add(new ParserParameter('d', null));
			}
			if (is(t, "(")) {
				// A parenthesis after VALUES or IN, or after a comma at the VALUES depth, opens a
				// list, so both rows of VALUES (1,2),(3,4) have their literals replaced.
				boolean l = word(p).equals("VALUES") || word(p).equals("IN") || is(p, ",") && depth == valuesDepth;
				list[++depth] = l;
			} else if (is(t, ")") && depth > 0) {
				depth--;
			} else if (u.equals("VALUES")) {
				valuesDepth = depth;
			} else if (addId && idAt < 0 && u.equals("SELECT") && depth == lead) {
				// Only the first SELECT at the depth of the leading parentheses counts, so a CTE
				// or subquery select nested deeper is passed over; DISTINCT, ALL and TOP with its
				// count are skipped.
				idAt = t + 1;
				if (word(idAt).equals("DISTINCT") || word(idAt).equals("ALL"))
					idAt++;
				if (word(idAt).equals("TOP"))
					idAt += 2;
			}
			// andOk is read at the next token. In "x BETWEEN 1 AND 5", BETWEEN sets between, and
			// the AND sets andOk and clears between, so 5 is replaced but a later AND is not.
			andOk = u.equals("AND") && between;
			if (u.equals("BETWEEN") || andOk)
				between = !andOk;
		}
		out.append(sql, copied, sql.length());
		preparsed = out.toString();
		paramInfo = new ListWriter();
		// Example: "a = 5 AND b = ?" yields "a = ? AND b = ?", the markers c then ?, and paramInfo
		// 1, 1.
		paramInfo.set(replaced.size());
		for (int i : replaced)
			paramInfo.set(i);
	}

	public StatementType getStatementType() {
		return type;
	}

	public String getPreparsedSQL() {
		return preparsed;
	}

	/** int n, then the 1-based positions of the n replaced literals in the parameter list. */
	public ListWriter getParamInfo() {
		return paramInfo;
	}

	/** The named arguments of an EXEC call, or null for any other statement. */
	public ParameterCollection getExecParams() {
		return execParams;
	}

	public int getParametersCount() {
		return params.size();
	}

	public List<ParserParameter> getParameters() {
		return params;
	}

	/** EXEC[UTE] name @arg = literal|? [OUT|OUTPUT], ... */
	private void execArgs(int t) throws SQLException {
		int n = toks.size();
		// Skips the procedure name, which may be qualified or delimited, up to the first @ word.
		while (t < n && (kind(t) == QID || kind(t) == WORD && sql.charAt(start(t)) != '@' || is(t, ".")))
			t++;
		execParams = new ParameterCollection();
		while (t < n) {
			if (kind(t) != WORD || sql.charAt(start(t)) != '@' || !is(t + 1, "="))
				throw new SQLException("Named argument expected at: " + sql.substring(start(t)));
			String name = text(t).substring(1);
			t += 2;
			// A minus right before a number is folded into the literal, and the concatenation
			// always makes the value a String, so "@n = -5" gives the text -5.
			String sign = is(t, "-") && kind(t + 1) == NUM ? "-" : "";
			t += sign.length();
			Parameter par;
			if (kind(t) == MARK)
				par = new Parameter(ParameterMode.UNKNOWN, '?');
			else if (kind(t) == NUM || kind(t) == STR)
				par = new Parameter(sign + literal(t), ParameterMode.INPUT, 'c');
			else
				throw new SQLException("Literal or ? expected for argument @" + name);
			t++;
			if (word(t).equals("OUT") || word(t).equals("OUTPUT")) {
				// OUT turns a ? into an OUTPUT argument and a literal into an INPUT_OUTPUT one.
				par.SetMode(par.GetMode() == ParameterMode.UNKNOWN ? ParameterMode.OUTPUT : ParameterMode.INPUT_OUTPUT);
				t++;
			}
			par.SetName(name);
			execParams.add(par);
			if (t < n && !is(t++, ","))
				throw new SQLException("',' expected at: " + sql.substring(start(t - 1)));
		}
		execParams.updateNames();
	}

	private void tokenize() throws SQLException {
		int n = sql.length(), i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			int s = i, k;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (sql.startsWith("--", i)) {
				k = sql.indexOf('\n', i);
				i = k < 0 ? n : k;
				continue;
			}
			if (sql.startsWith("/*", i)) {
				k = sql.indexOf("*/", i + 2);
				if (k < 0)
					throw new SQLException("Unterminated comment");
				i = k + 2;
				continue;
			}
			if (c == '\'' || c == '"') {
				// Example: in 'it''s' the search meets the doubled quote, steps over both, and the
				// quote after s ends the token, which keeps its outer quotes.
				for (i++;; i += 2) { // a doubled quote stands for itself
					i = sql.indexOf(c, i);
					if (i < 0)
						throw new SQLException("Unterminated quoted text: " + sql.substring(s));
					if (i + 1 >= n || sql.charAt(i + 1) != c)
						break;
				}
				i++;
				k = c == '"' && delimitedIds ? QID : STR;
			} else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
				while (i < n && Character.isDigit(sql.charAt(i)))
					i++;
				if (i < n && sql.charAt(i) == '.')
					for (i++; i < n && Character.isDigit(sql.charAt(i));)
						i++;
				// An e starts an exponent only when a digit, or a sign and then a digit, follows,
				// so "1e" ends at 1 and then becomes a word.
				if (i + 1 < n && (sql.charAt(i) | 0x20) == 'e' && (Character.isDigit(sql.charAt(i + 1))
						|| i + 2 < n && "+-".indexOf(sql.charAt(i + 1)) >= 0 && Character.isDigit(sql.charAt(i + 2))))
					for (i += 2; i < n && Character.isDigit(sql.charAt(i));)
						i++;
				k = NUM;
				if (i < n && wordChar(sql.charAt(i))) { // 0x1F and the like are not numbers
					while (i < n && wordChar(sql.charAt(i)))
						i++;
					k = WORD;
				}
			} else if (wordChar(c) && c != '%' || c == '%' && i + 1 < n && Character.isLetter(sql.charAt(i + 1))) {
				// % starts a word only before a letter, so %ID is one word while the % of "a % b"
				// is an operator.
				for (i++; i < n && wordChar(sql.charAt(i));)
					i++;
				k = WORD;
			} else if (c == '?') {
				i++;
				k = MARK;
			} else {
				// Pairs count only at even offsets of the table, which limits them to <=, >=, <>,
				// != and ||; => matches at an odd offset and becomes two tokens.
				k = i + 1 < n ? "<=>=<>!=||".indexOf(sql.substring(i, i + 2)) : 1;
				i += k >= 0 && k % 2 == 0 ? 2 : 1;
				k = OP;
			}
			toks.add(new int[] {k, s, i});
		}
	}

	private static boolean wordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '%' || c == '@' || c == '#' || c == '$';
	}

	/** The value of a NUM or STR token: Long, BigDecimal or String. */
	private Object literal(int t) {
		String s = text(t);
		// Strips the outer quotes and undoubles the inner ones: 'it''s' gives it's.
		if (kind(t) == STR)
			return s.substring(1, s.length() - 1).replace(s.substring(0, 1) + s.charAt(0), s.substring(0, 1));
		// Up to 18 digits always fit a long, so 123 gives Long 123; 19 digits or more, a fraction
		// or an exponent, as in 1.5 or 1E3, give a BigDecimal.
		if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0 && s.length() < 19)
			return Long.valueOf(s);
		return new BigDecimal(s);
	}

	private int kind(int t) {
		return t >= 0 && t < toks.size() ? toks.get(t)[0] : -1;
	}

	private int start(int t) {
		return toks.get(t)[1];
	}

	private String text(int t) {
		return sql.substring(toks.get(t)[1], toks.get(t)[2]);
	}

	private boolean is(int t, String op) {
		return kind(t) == OP && text(t).equals(op);
	}

	private String word(int t) {
		return kind(t) == WORD ? text(t).toUpperCase() : "";
	}
}
