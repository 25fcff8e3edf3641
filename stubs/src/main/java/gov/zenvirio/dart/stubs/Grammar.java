package gov.zenvirio.dart.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared by the three stand-ins (nidrgen, dakreord, dakota): the keyword grammar of input decks,
 * read from the grammar source dakota.input.nspec or from the specsum summary that the nidrgen
 * stand-in writes for the dakreord stand-in.
 *
 * nspec: one keyword a line, '#' starts a comment. Indentation gives the nesting; keywords at the
 * left margin are the deck's sections. A line is the keyword, then its value type and attributes:
 * <pre>
 *   int | real | string          the value it takes (none: a bare keyword); int[] real[] string[]
 *                                take a list of values
 *   required                     must be given; in an alternative group: one of the group must be
 *   alt=LABEL                    siblings with the same label exclude each other
 *   default                      the alternative in effect when none of its group is given
 *   length=KEYWORD               a list holding as many values as the int value of KEYWORD, which
 *                                is the list's parent or an ancestor of it
 *   >=N  >N  <=N  <N             bounds of the numeric values
 *   count=0..1 | count=1 | count=1..   (sections) how many of them a deck may hold
 * </pre>
 * specsum: the same attributes, one keyword a line in grammar order, each line starting with the
 * keyword's path (names joined by '/') instead of the indentation, and every keyword carrying
 * alt=N, the number of its group among its siblings.
 */
final class Grammar {

	/** One keyword of the grammar. */
	static final class Keyword {
		final String name;
		final Keyword parent;
		final List<Keyword> children = new ArrayList<>();
		/** "int", "real", "string", or null for a keyword that takes no value. */
		String type;
		boolean array;
		boolean required;
		boolean isDefault;
		String altLabel;
		/** Index of the alternative group among the siblings; keywords alone get their own. */
		int alt;
		String length;
		BigDecimal lower, upper;
		boolean lowerStrict, upperStrict;
		String count;
		String description;

		Keyword(String name, Keyword parent) {
			this.name = name;
			this.parent = parent;
		}

		Keyword child(String childName) {
			for (Keyword k : children) {
				if (k.name.equals(childName)) {
					return k;
				}
			}
			return null;
		}

		String path() {
			return parent == null || parent.parent == null ? name : parent.path() + "/" + name;
		}

		int depth() {
			return parent == null || parent.parent == null ? 0 : parent.depth() + 1;
		}

		/** A group is required when any of its members is. */
		boolean groupRequired() {
			for (Keyword k : parent.children) {
				if (k.alt == alt && k.required) {
					return true;
				}
			}
			return false;
		}

		List<Keyword> group() {
			List<Keyword> ret = new ArrayList<>();
			for (Keyword k : parent.children) {
				if (k.alt == alt) {
					ret.add(k);
				}
			}
			return ret;
		}

		void attribute(String a) {
			String t = a.endsWith("[]") ? a.substring(0, a.length() - 2) : a;
			if (t.equals("int") || t.equals("real") || t.equals("string")) {
				type = t;
				array = !t.equals(a);
			} else if (a.equals("required")) {
				required = true;
			} else if (a.equals("default")) {
				isDefault = true;
			} else if (a.startsWith("alt=") && a.length() > 4) {
				altLabel = a.substring(4);
			} else if (a.startsWith("length=") && a.length() > 7) {
				length = a.substring(7);
			} else if (a.equals("count=0..1") || a.equals("count=1") || a.equals("count=1..")) {
				count = a.substring(6);
			} else if (a.startsWith(">")) {
				lowerStrict = !a.startsWith(">=");
				lower = new BigDecimal(a.substring(lowerStrict ? 1 : 2));
			} else if (a.startsWith("<")) {
				upperStrict = !a.startsWith("<=");
				upper = new BigDecimal(a.substring(upperStrict ? 1 : 2));
			} else {
				throw new IllegalArgumentException("unknown attribute '" + a + "' of " + name);
			}
		}

		/** The attributes in the order the specsum lists them. */
		String attributes() {
			StringBuilder sb = new StringBuilder();
			if (type != null) {
				sb.append(' ').append(type).append(array ? "[]" : "");
			}
			sb.append(" alt=").append(alt);
			if (required) {
				sb.append(" required");
			}
			if (isDefault) {
				sb.append(" default");
			}
			if (length != null) {
				sb.append(" length=").append(length);
			}
			if (lower != null) {
				sb.append(lowerStrict ? " >" : " >=").append(lower.toPlainString());
			}
			if (upper != null) {
				sb.append(upperStrict ? " <" : " <=").append(upper.toPlainString());
			}
			if (count != null) {
				sb.append(" count=").append(count);
			}
			return sb.toString();
		}
	}

	/** Holds the sections as its children. */
	final Keyword root = new Keyword("", null);

	List<Keyword> sections() {
		return root.children;
	}

	/** Every keyword, parents before children, in grammar order. */
	List<Keyword> all() {
		List<Keyword> ret = new ArrayList<>();
		collect(root, ret);
		return ret;
	}

	private static void collect(Keyword k, List<Keyword> into) {
		for (Keyword c : k.children) {
			into.add(c);
			collect(c, into);
		}
	}

	static Grammar readNspec(Path nspec) throws IOException {
		Grammar g = new Grammar();
		List<Keyword> open = new ArrayList<>();
		List<Integer> indents = new ArrayList<>();
		int lineNo = 0;
		for (String line : Files.readAllLines(nspec, StandardCharsets.UTF_8)) {
			lineNo++;
			int hash = line.indexOf('#');
			String text = hash < 0 ? line : line.substring(0, hash);
			if (text.isBlank()) {
				continue;
			}
			if (text.indexOf('\t') >= 0) {
				throw new IllegalArgumentException(nspec + ":" + lineNo + ": indent with spaces, not tabs");
			}
			// close the deeper keywords, then the sibling at the same indentation
			int indent = text.length() - text.stripLeading().length();
			boolean closed = false;
			while (!indents.isEmpty() && indent < indents.get(indents.size() - 1)) {
				indents.remove(indents.size() - 1);
				open.remove(open.size() - 1);
				closed = true;
			}
			if (!indents.isEmpty() && indent == indents.get(indents.size() - 1)) {
				indents.remove(indents.size() - 1);
				open.remove(open.size() - 1);
			} else if (closed || indents.isEmpty() && indent > 0) {
				throw new IllegalArgumentException(nspec + ":" + lineNo + ": indentation matches no enclosing keyword");
			}
			String[] words = text.trim().split("\\s+");
			Keyword parent = open.isEmpty() ? g.root : open.get(open.size() - 1);
			Keyword k = add(parent, words[0], nspec + ":" + lineNo);
			for (int i = 1; i < words.length; i++) {
				k.attribute(words[i]);
			}
			open.add(k);
			indents.add(indent);
		}
		g.finish(nspec.toString());
		return g;
	}

	static Grammar readSpecsum(Path specsum) throws IOException {
		Grammar g = new Grammar();
		Map<String, Keyword> byPath = new HashMap<>();
		int lineNo = 0;
		for (String line : Files.readAllLines(specsum, StandardCharsets.UTF_8)) {
			lineNo++;
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] words = line.trim().split("\\s+");
			int slash = words[0].lastIndexOf('/');
			Keyword parent = slash < 0 ? g.root : byPath.get(words[0].substring(0, slash));
			if (parent == null) {
				throw new IllegalArgumentException(specsum + ":" + lineNo + ": no parent listed before " + words[0]);
			}
			Keyword k = add(parent, words[0].substring(slash + 1), specsum + ":" + lineNo);
			for (int i = 1; i < words.length; i++) {
				k.attribute(words[i]);
			}
			byPath.put(words[0], k);
		}
		g.finish(specsum.toString());
		return g;
	}

	private static Keyword add(Keyword parent, String name, String where) {
		if (!name.matches("[A-Za-z][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException(where + ": not a keyword name: " + name);
		}
		if (parent.child(name) != null) {
			throw new IllegalArgumentException(where + ": " + name + " listed twice under the same parent");
		}
		Keyword k = new Keyword(name, parent);
		parent.children.add(k);
		return k;
	}

	/** Numbers the alternative groups and checks the references between keywords. */
	private void finish(String source) {
		List<Keyword> keywords = all();
		keywords.add(0, root);
		for (Keyword k : keywords) {
			Map<String, Integer> groups = new HashMap<>();
			int next = 0;
			for (Keyword c : k.children) {
				if (c.altLabel == null) {
					c.alt = next++;
				} else {
					Integer n = groups.get(c.altLabel);
					if (n == null) {
						n = next++;
						groups.put(c.altLabel, n);
					}
					c.alt = n;
				}
			}
			if (k.length != null) {
				Keyword a = k.parent;
				while (a != root && !a.name.equals(k.length)) {
					a = a.parent;
				}
				if (!k.array || a == root || !"int".equals(a.type) || a.array) {
					throw new IllegalArgumentException(source + ": " + k.path() + ": length=" + k.length
							+ " needs a list whose ancestor " + k.length + " takes an int");
				}
			}
		}
	}

	String specsum(String source) {
		StringBuilder sb = new StringBuilder();
		sb.append("# Keyword summary of ").append(source).append(", written by nidrgen -jspecsum for dakreord.\n");
		sb.append("# One keyword a line in grammar order: its path, value type, alternative group among\n");
		sb.append("# its siblings (alt=N), then required, default, length=, bounds and count= as in the nspec.\n");
		for (Keyword k : all()) {
			sb.append(k.path()).append(k.attributes()).append('\n');
		}
		return sb.toString();
	}
}
