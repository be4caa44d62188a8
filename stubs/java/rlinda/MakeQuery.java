// Stand-in for the maker's rLinda MakeQuery (its code is not here): turns an rLinda omap into SQL.
// tuple=~T~c1~c2... names table T's columns; each rule=~SET~T~a1~a2... is one row of T under its own alias,
// an argument being _ (any), ?var (binds var; a var in two rules joins them) or a literal;
// find=~SET~v1~v2... are the selected vars. Functions: ~var~list~a~b..., ~var~between~lo~hi,
// ~label~sort~ASC|DESC~var, ~label~groupby~var, ~~max~var.
package rlinda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import rtalk.sm.SmArray;
import rtalk.sm.SmOmap;

public class MakeQuery {
	private List<String> _find;
	private HashMap<String, List<String>> _tuples = new HashMap<>();
	private ArrayList<List<String>> _rules = new ArrayList<>();
	private ArrayList<List<String>> _functions = new ArrayList<>();

	public static MakeQuery parse(SmOmap omap) throws RlindaParseException {
		MakeQuery query = new MakeQuery();
		for (int i = 0; i < omap.keys().size(); i++) {
			String key = omap.keys().get(i);
			if (!(omap.valueAt(i) instanceof SmArray))
				throw new RlindaParseException(key + " is not a ~ list");
			List<String> parts = ((SmArray) omap.valueAt(i)).toList();
			if (parts.size() < 2)
				throw new RlindaParseException(key + " is too short");
			switch (key) {
			case "find":
				query._find = parts.subList(1, parts.size());
				break;
			case "tuple":
				List<String> columns = new ArrayList<>();
				for (String column : parts.subList(1, parts.size()))
					columns.add(column.substring(column.indexOf('.') + 1));
				query._tuples.put(parts.get(0), columns);
				break;
			case "rule":
				query._rules.add(parts);
				break;
			case "function":
				query._functions.add(parts);
				break;
			default:
				throw new RlindaParseException("unknown rLinda clause " + key);
			}
		}
		if (query._find == null || query._rules.isEmpty())
			throw new RlindaParseException("rLinda needs find and rule");
		return query;
	}

	public String toSql() throws RlindaParseException {
		List<String> from = new ArrayList<>();
		List<String> where = new ArrayList<>();
		HashMap<String, String> bound = new LinkedHashMap<>();
		for (int r = 0; r < _rules.size(); r++) {
			List<String> rule = _rules.get(r);
			List<String> columns = _tuples.get(rule.get(1));
			if (columns == null || columns.size() != rule.size() - 2)
				throw new RlindaParseException("rule does not fit a tuple: " + rule);
			String alias = "t" + r;
			from.add(rule.get(1) + " " + alias);
			for (int c = 0; c < columns.size(); c++) {
				String arg = rule.get(c + 2);
				String column = alias + "." + columns.get(c);
				if (arg.equals("_"))
					continue;
				if (!arg.startsWith("?"))
					where.add(column + " = " + literal(arg));
				else if (bound.containsKey(arg.substring(1)))
					where.add(column + " = " + bound.get(arg.substring(1)));
				else
					bound.put(arg.substring(1), column);
			}
		}
		HashMap<String, String> selected = new HashMap<>(bound);
		String groupBy = "";
		String orderBy = "";
		for (List<String> f : _functions) {
			if (f.size() < 3)
				throw new RlindaParseException("function too short: " + f);
			switch (f.get(1)) {
			case "list":
				List<String> values = new ArrayList<>();
				for (String v : f.subList(2, f.size()))
					values.add(literal(v));
				where.add(var(bound, f.get(0)) + " IN (" + String.join(", ", values) + ")");
				break;
			case "between":
				if (f.size() != 4)
					throw new RlindaParseException("between needs two bounds: " + f);
				where.add(var(bound, f.get(0)) + " BETWEEN " + literal(f.get(2)) + " AND " + literal(f.get(3)));
				break;
			case "sort":
				if (f.size() != 4 || !f.get(2).matches("(?i)ASC|DESC"))
					throw new RlindaParseException("sort needs ASC or DESC and a var: " + f);
				orderBy = " ORDER BY " + var(bound, f.get(3)) + " " + f.get(2);
				break;
			case "groupby":
				groupBy = " GROUP BY " + var(bound, f.get(2));
				break;
			case "max":
				selected.put(f.get(2), "MAX(" + var(bound, f.get(2)) + ")");
				break;
			default:
				throw new RlindaParseException("unknown rLinda function " + f.get(1));
			}
		}
		List<String> select = new ArrayList<>();
		for (String v : _find)
			select.add(var(selected, v));
		return "SELECT " + String.join(", ", select) + " FROM " + String.join(", ", from)
				+ (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)) + groupBy + orderBy;
	}

	private static String var(HashMap<String, String> bound, String name) throws RlindaParseException {
		if (!bound.containsKey(name))
			throw new RlindaParseException("unbound var " + name);
		return bound.get(name);
	}

	private static String literal(String value) {
		return value.matches("-?\\d+(\\.\\d+)?") ? value : "'" + value.replace("'", "''") + "'";
	}
}
