package gov.zenvirio.dart.stubs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the deck reordering tool dakreord, which this project does not have: it reads an
 * input deck on stdin and prints it on stdout in grammar order.
 * <pre>
 *   dakreord SPECSUM   (SPECSUM: the grammar summary written by nidrgen -jspecsum)
 * </pre>
 * Output: the sections in grammar order (several of one kind keep their order), each keyword's
 * children in grammar order, one keyword a line, indented two spaces a level, every keyword spelled
 * out in full (abbreviations resolved), its values after " = ", values of string keywords quoted.
 * Comments before the first keyword stay at the top; the others stay with the keyword they stand
 * before, or on the line of the keyword they follow.
 * Unknown, ambiguous, repeated or conflicting keywords and misplaced values are reported on
 * stderr, nothing is printed, and the exit code is 1; 2 for wrong arguments or an unreadable
 * SPECSUM.
 */
public final class DeckReorder {

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: dakreord <specsum> < deck > reordered-deck");
			System.exit(2);
		}
		Grammar grammar;
		try {
			grammar = Grammar.readSpecsum(Paths.get(args[0]));
		} catch (IOException | IllegalArgumentException e) {
			System.err.println("dakreord: cannot read the grammar summary: " + e.getMessage());
			System.exit(2);
			return;
		}
		// the plug-in writes the deck in the platform's default charset
		Deck deck = Deck.parse(new String(System.in.readAllBytes(), Charset.defaultCharset()), grammar);
		if (!deck.problems.isEmpty()) {
			for (String p : deck.problems) {
				System.err.println(p);
			}
			System.exit(1);
		}
		StringBuilder sb = new StringBuilder();
		for (String c : deck.leadingComments) {
			sb.append(c).append('\n');
		}
		if (!deck.leadingComments.isEmpty()) {
			sb.append('\n');
		}
		List<Deck.Node> sections = new ArrayList<>(deck.sections);
		sections.sort(Comparator.comparingInt(n -> grammar.sections().indexOf(n.keyword)));
		for (int i = 0; i < sections.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			write(sections.get(i), 0, sb);
		}
		for (String c : deck.trailingComments) {
			sb.append(c).append('\n');
		}
		System.out.print(sb);
		System.out.flush();
	}

	private static void write(Deck.Node node, int depth, StringBuilder sb) {
		String indent = "  ".repeat(depth);
		for (String c : node.comments) {
			sb.append(indent).append(c).append('\n');
		}
		sb.append(indent).append(node.keyword.name);
		if (!node.values.isEmpty()) {
			sb.append(" = ").append(String.join(" ", node.values));
		}
		if (node.inlineComment != null) {
			sb.append(' ').append(node.inlineComment);
		}
		sb.append('\n');
		List<Deck.Node> children = new ArrayList<>(node.children);
		children.sort(Comparator.comparingInt(n -> node.keyword.children.indexOf(n.keyword)));
		for (Deck.Node c : children) {
			write(c, depth + 1, sb);
		}
	}
}
