package gov.zenvirio.dart.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared by the dakreord and dakota stand-ins: an input deck read against the grammar.
 *
 * Tokens as the plug-in's Importer reads them: '#' comment to end of line; '...' or "..." string;
 * -?digits(.digits) or ? number; a run of letters, digits and _ is a keyword; anything else not
 * blank is a value; blanks, '=' and ',' separate. A keyword owns the values after it up to the
 * next keyword, except that a bare word is also a value where the grammar wants one: the one value
 * of a string keyword, or, in a list of strings, a word that is neither a section's name nor a
 * keyword (or the unique start of one) among the children of the open keywords.
 *
 * A keyword is looked for among the children of the innermost open keyword, then of each one
 * further out up to its section; the first level where it is a name, or the unique start of one,
 * takes it. A section name opens a new section.
 */
final class Deck {

	/** A keyword as given in the deck. */
	static final class Node {
		final Grammar.Keyword keyword;
		final Node parent;
		final int line;
		final List<Node> children = new ArrayList<>();
		final List<String> values = new ArrayList<>();
		final List<String> comments = new ArrayList<>();
		String inlineComment;

		Node(Grammar.Keyword keyword, Node parent, int line) {
			this.keyword = keyword;
			this.parent = parent;
			this.line = line;
		}

		Node child(String name) {
			for (Node n : children) {
				if (n.keyword.name.equals(name)) {
					return n;
				}
			}
			return null;
		}

		/** The first value without its quotes, or null. */
		String text() {
			return values.isEmpty() ? null : unquote(values.get(0));
		}
	}

	private static final Pattern TOKEN = Pattern.compile(
			"(#.*)|('[^']*'|\"[^\"]*\")|((?:-?\\d+(?:\\.\\d+)?|\\?)(?=[\\s=,]|$))|([A-Za-z0-9_]+(?=[\\s=,]|$))|([^\\s=,]+)");

	final Grammar grammar;
	final List<Node> sections = new ArrayList<>();
	/** Comments before the first keyword, and after the last. */
	final List<String> leadingComments = new ArrayList<>();
	final List<String> trailingComments = new ArrayList<>();
	/** Unknown, ambiguous, repeated or conflicting keywords and misplaced values, "line N: ...". */
	final List<String> problems = new ArrayList<>();

	private final List<Node> open = new ArrayList<>();

	private Deck(Grammar grammar) {
		this.grammar = grammar;
	}

	static Deck parse(String text, Grammar grammar) {
		Deck deck = new Deck(grammar);
		Node current = null;
		boolean skipping = false;
		List<String> pending = new ArrayList<>();
		String[] lines = text.split("\r\n|\r|\n", -1);
		for (int i = 0; i < lines.length; i++) {
			int lineNo = i + 1;
			Matcher m = TOKEN.matcher(lines[i]);
			boolean first = true;
			while (m.find()) {
				String token = m.group();
				if (m.group(1) != null) {
					if (!first && current != null && !skipping) {
						current.inlineComment = token;
					} else {
						pending.add(token);
					}
				} else if (m.group(4) != null && !(current != null && !skipping && deck.takesWord(current, token))) {
					Node node = deck.keyword(token, lineNo);
					skipping = node == null;
					if (node != null) {
						(deck.sections.size() == 1 && node.parent == null ? deck.leadingComments : node.comments).addAll(pending);
						pending.clear();
						current = node;
					}
				} else if (skipping) {
					// values of an unknown keyword: reported with it
				} else if (current == null) {
					deck.problems.add("line " + lineNo + ": value " + token + " before any keyword");
				} else if (current.keyword.type == null) {
					deck.problems.add("line " + lineNo + ": " + current.keyword.name + " takes no value, but has " + token);
				} else if (!current.keyword.array && !current.values.isEmpty()) {
					deck.problems.add("line " + lineNo + ": " + current.keyword.name + " takes one value, but has also " + token);
				} else {
					current.values.add("string".equals(current.keyword.type) ? quote(token) : token);
				}
				first = false;
			}
		}
		deck.trailingComments.addAll(pending);
		return deck;
	}

	private boolean takesWord(Node node, String word) {
		if (!"string".equals(node.keyword.type)) {
			return false;
		}
		if (!node.keyword.array) {
			return node.values.isEmpty();
		}
		// a list of strings ends at a keyword of an open level, or a section's full name
		return grammar.root.child(word) == null && find(word, new ArrayList<>()) < 0;
	}

	/** Opens the keyword in its place; null (and a problem noted) when it has none. */
	private Node keyword(String word, int lineNo) {
		List<String> ambiguous = new ArrayList<>();
		Grammar.Keyword section = grammar.root.child(word);
		if (section == null) {
			int level = find(word, ambiguous);
			if (level >= 0) {
				Node parent = open.get(level);
				Grammar.Keyword k = match(parent.keyword, word, ambiguous);
				while (open.size() > level + 1) {
					open.remove(open.size() - 1);
				}
				Node node = new Node(k, parent, lineNo);
				Node same = parent.child(k.name);
				Node other = null;
				for (Node n : parent.children) {
					if (n.keyword.alt == k.alt && n.keyword != k) {
						other = n;
					}
				}
				if (same != null) {
					problems.add("line " + lineNo + ": " + k.name + " is already given in " + parent.keyword.name
							+ " (line " + same.line + ")");
				} else if (other != null) {
					problems.add("line " + lineNo + ": " + k.name + " and " + other.keyword.name + " (line "
							+ other.line + ") exclude each other in " + parent.keyword.name);
				} else {
					parent.children.add(node);
				}
				open.add(node);
				return node;
			}
			section = section(word, ambiguous);
		}
		if (section != null) {
			Node node = new Node(section, null, lineNo);
			sections.add(node);
			open.clear();
			open.add(node);
			return node;
		}
		String where = "before any section";
		for (Node n : open) {
			if (!n.keyword.children.isEmpty()) {
				where = "in " + n.keyword.path();
			}
		}
		problems.add("line " + lineNo + ": " + (ambiguous.isEmpty() ? "unknown keyword " + word
				: "ambiguous keyword " + word + " (could be " + String.join(", ", ambiguous) + ")") + " " + where);
		return null;
	}

	/** The innermost open level having the word among its children, or -1. */
	private int find(String word, List<String> ambiguous) {
		for (int level = open.size() - 1; level >= 0; level--) {
			if (match(open.get(level).keyword, word, ambiguous) != null) {
				return level;
			}
		}
		return -1;
	}

	private Grammar.Keyword section(String word, List<String> ambiguous) {
		return match(grammar.root, word, ambiguous);
	}

	/** The child named so, else the only child whose name starts so; collects ties. */
	private static Grammar.Keyword match(Grammar.Keyword parent, String word, List<String> ambiguous) {
		Grammar.Keyword exact = parent.child(word);
		if (exact != null) {
			return exact;
		}
		List<Grammar.Keyword> starts = new ArrayList<>();
		for (Grammar.Keyword k : parent.children) {
			if (k.name.startsWith(word)) {
				starts.add(k);
			}
		}
		if (starts.size() == 1) {
			return starts.get(0);
		}
		for (Grammar.Keyword k : starts) {
			ambiguous.add(k.name);
		}
		return null;
	}

	static String quote(String value) {
		if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
			return value;
		}
		return value.contains("'") ? "\"" + value + "\"" : "'" + value + "'";
	}

	static String unquote(String value) {
		if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/** The sections of one kind, in deck order. */
	List<Node> sections(String name) {
		List<Node> ret = new ArrayList<>();
		for (Node n : sections) {
			if (n.keyword.name.equals(name)) {
				ret.add(n);
			}
		}
		return ret;
	}
}
