package gov.zenvirio.dart.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the simulation program the plug-in runs as dakota, which this project does not
 * have. It reads the deck against the grammar source dakota.input.nspec (its path comes from the
 * launcher as the system property stubs.nspec) and runs no simulation:
 * <pre>
 *   dakota -check -input DECK              checks the deck; its problems on stderr and exit 1, or
 *                                          a verdict on stdout and exit 0
 *   dakota -input DECK                     prints the study the deck asks for and its samples
 *   dakota -input DECK -pre_run ::FILE     writes the run matrix to FILE
 *   dakota -input DECK -post_run FILE::    reads the run matrix with the responses appended and
 *                                          prints the correlation of each response with each
 *                                          variable
 * </pre>
 * The study: strategy, then the method its method_pointer names (by id_method; without a pointer
 * the first method), the model that one's model_pointer names, and the variables, interface and
 * responses the model's pointers name. The method samples the uniform_uncertain variables within
 * their bounds, samples times, with sample_type lhs (Latin hypercube: each variable's range cut in
 * samples equal strata, one sample in each, the strata paired at random) or random, from seed.
 * With the strategy's tabular_graphics_data, a run also writes the samples to tabular.dat in the
 * current folder.
 *
 * Run matrix: a header line of the variable descriptors, then one line a sample, the values
 * separated by blanks. For the post-run each line has the num_response_functions response values
 * appended; the header may name them too. Exit 2 for wrong arguments.
 */
public final class SimulationRunner {

	private static final Pattern INT = Pattern.compile("[+-]?\\d+");
	private static final Pattern REAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	/** What the deck asks for, taken from the linked sections. */
	static final class Study {
		String methodId, sampleType;
		int samples;
		long seed;
		boolean seedGiven, correlated, tabular;
		String variablesId, responsesId, driver, launch;
		final List<String> names = new ArrayList<>();
		final List<Double> lower = new ArrayList<>(), upper = new ArrayList<>();
		int responses;
	}

	public static void main(String[] args) throws IOException {
		boolean check = false;
		String input = null, preRun = null, postRun = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-check")) {
				check = true;
			} else if (args[i].equals("-input") && i + 1 < args.length) {
				input = args[++i];
			} else if (args[i].equals("-pre_run") && i + 1 < args.length && args[i + 1].startsWith("::")) {
				preRun = args[++i].substring(2);
			} else if (args[i].equals("-post_run") && i + 1 < args.length && args[i + 1].endsWith("::")) {
				postRun = args[++i];
				postRun = postRun.substring(0, postRun.length() - 2);
			} else {
				input = null;
				break;
			}
		}
		if (input == null || preRun != null && preRun.isEmpty() || postRun != null && postRun.isEmpty()
				|| (check ? 1 : 0) + (preRun != null ? 1 : 0) + (postRun != null ? 1 : 0) > 1) {
			System.err.println("usage: dakota [-check] -input <deck>");
			System.err.println("       dakota -input <deck> -pre_run ::<run matrix to write>");
			System.err.println("       dakota -input <deck> -post_run <run matrix with responses>::");
			System.exit(2);
		}
		String nspec = System.getProperty("stubs.nspec");
		Grammar grammar;
		try {
			grammar = Grammar.readNspec(Paths.get(nspec));
		} catch (IOException | RuntimeException e) {
			System.err.println("dakota: cannot read the grammar " + nspec + ": " + e.getMessage());
			System.exit(2);
			return;
		}
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(input)), Charset.defaultCharset());
		} catch (IOException e) {
			System.err.println("dakota: cannot read the input deck " + input);
			System.exit(1);
			return;
		}
		Deck deck = Deck.parse(text, grammar);
		List<String> problems = check(deck);
		Study study = problems.isEmpty() ? study(deck, problems) : null;
		if (!problems.isEmpty()) {
			System.err.println("Input deck " + input + " has " + problems.size() + " problem(s):");
			for (String p : problems) {
				System.err.println("  " + p);
			}
			System.exit(1);
		}
		if (check) {
			System.out.println("Input deck " + input + " passed the check: " + deck.sections.size()
					+ " sections; " + study.samples + " " + study.sampleType + " samples of "
					+ study.names.size() + " variables, " + study.responses + " response functions.");
		} else if (preRun != null) {
			double[][] samples = sample(study);
			Files.write(Paths.get(preRun), table(study.names, samples).getBytes(Charset.defaultCharset()));
			System.out.println("Pre-run: wrote " + study.samples + " " + study.sampleType + " samples of "
					+ study.names.size() + " variables (seed " + study.seed + ") to " + preRun);
			note(study);
		} else if (postRun != null) {
			String result = postRun(study, Paths.get(postRun));
			if (result.startsWith("error: ")) {
				System.err.println(result.substring(7));
				System.exit(1);
			}
			System.out.print(result);
		} else {
			run(study, input);
			if (study.tabular) {
				Files.write(Paths.get("tabular.dat"), table(study.names, sample(study)).getBytes(Charset.defaultCharset()));
				System.out.println();
				System.out.println("tabular_graphics_data: the samples are in " + Paths.get("tabular.dat").toAbsolutePath());
			}
		}
	}

	/** The deck's problems against the grammar: the parse's, counts, values, required keywords, links. */
	static List<String> check(Deck deck) {
		List<String> problems = new ArrayList<>(deck.problems);
		for (Grammar.Keyword s : deck.grammar.sections()) {
			int n = deck.sections(s.name).size();
			if (n == 0 && s.count != null && !s.count.equals("0..1")) {
				problems.add("the deck has no " + s.name + " section");
			} else if (n > 1 && s.count != null && !s.count.equals("1..")) {
				problems.add("the deck has " + n + " " + s.name + " sections, where one is allowed");
			}
		}
		for (Deck.Node s : deck.sections) {
			check(s, deck, problems);
		}
		problems.sort(Comparator.comparingInt(p -> p.startsWith("line ") ? Integer.parseInt(p.substring(5, p.indexOf(':'))) : 0));
		return problems;
	}

	private static void check(Deck.Node n, Deck deck, List<String> problems) {
		Grammar.Keyword k = n.keyword;
		String at = "line " + n.line + ": " + k.name;
		if (k.type != null && n.values.isEmpty() && !(k.array && k.length != null)) {
			problems.add(at + " needs a" + (k.array ? " list of " : " ") + k.type + " value");
		}
		for (String v : n.values) {
			if (k.type.equals("int") && !isInt(v) || k.type.equals("real") && !REAL.matcher(v).matches()) {
				problems.add(at + ": " + v + " is not a" + (k.type.equals("int") ? "n int" : " real"));
			} else if (!k.type.equals("string")) {
				BigDecimal d = new BigDecimal(v.startsWith("+") ? v.substring(1) : v);
				if (k.lower != null && (k.lowerStrict ? d.compareTo(k.lower) <= 0 : d.compareTo(k.lower) < 0)) {
					problems.add(at + ": " + v + " is not " + (k.lowerStrict ? "above " : "at least ") + k.lower.toPlainString());
				}
				if (k.upper != null && (k.upperStrict ? d.compareTo(k.upper) >= 0 : d.compareTo(k.upper) > 0)) {
					problems.add(at + ": " + v + " is not " + (k.upperStrict ? "below " : "at most ") + k.upper.toPlainString());
				}
			}
		}
		if (k.length != null) {
			Deck.Node a = n.parent;
			while (a != null && !a.keyword.name.equals(k.length)) {
				a = a.parent;
			}
			String count = a == null ? null : a.text();
			if (count != null && isInt(count) && Integer.parseInt(count) != n.values.size()) {
				problems.add(at + " has " + n.values.size() + " values, where " + k.length + " asks for " + count);
			}
		}
		Set<Integer> groups = new HashSet<>();
		for (Grammar.Keyword c : k.children) {
			if (!groups.add(c.alt) || !c.groupRequired()) {
				continue;
			}
			List<String> names = new ArrayList<>();
			boolean given = false;
			for (Grammar.Keyword g : c.group()) {
				names.add(g.name);
				given |= n.child(g.name) != null;
			}
			if (!given) {
				problems.add(at + " needs " + (names.size() == 1 ? "" : "one of ") + String.join(", ", names));
			}
		}
		if (k.name.endsWith("_pointer") && n.text() != null) {
			String section = k.name.substring(0, k.name.length() - "_pointer".length());
			if (deck.grammar.root.child(section) != null && linked(deck, n, section) == null) {
				problems.add(at + " = " + n.values.get(0) + ": no " + section + " section has id_" + section + " = " + n.values.get(0));
			}
		}
		for (Deck.Node c : n.children) {
			check(c, deck, problems);
		}
	}

	/** An int that Java's int holds. */
	private static boolean isInt(String v) {
		return INT.matcher(v).matches() && v.replaceFirst("^[+-]?0*", "").length() < 10;
	}

	/** The section of that kind named by the first section_pointer within from; without one, the first. */
	private static Deck.Node linked(Deck deck, Deck.Node from, String section) {
		Deck.Node pointer = from == null ? null : find(from, section + "_pointer");
		List<Deck.Node> all = deck.sections(section);
		if (pointer == null || pointer.text() == null) {
			return all.isEmpty() ? null : all.get(0);
		}
		for (Deck.Node s : all) {
			Deck.Node id = s.child("id_" + section);
			if (id != null && pointer.text().equals(id.text())) {
				return s;
			}
		}
		return null;
	}

	private static Deck.Node find(Deck.Node n, String name) {
		if (n.keyword.name.equals(name)) {
			return n;
		}
		for (Deck.Node c : n.children) {
			Deck.Node f = find(c, name);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static String id(Deck.Node section) {
		Deck.Node id = section.child("id_" + section.keyword.name);
		return id == null || id.text() == null ? "(no id)" : "'" + id.text() + "'";
	}

	/** Follows the links from the strategy; adds what keeps the study from running to problems. */
	static Study study(Deck deck, List<String> problems) {
		Study s = new Study();
		List<Deck.Node> strategies = deck.sections("strategy");
		Deck.Node method = linked(deck, strategies.isEmpty() ? null : strategies.get(0), "method");
		s.tabular = !strategies.isEmpty() && strategies.get(0).child("tabular_graphics_data") != null;
		Deck.Node model = linked(deck, method, "model");
		Deck.Node variables = linked(deck, model, "variables");
		Deck.Node iface = linked(deck, model, "interface");
		Deck.Node responses = linked(deck, model, "responses");
		Deck.Node sampling = method == null ? null : method.child("sampling");
		Deck.Node uniform = variables == null ? null : variables.child("uniform_uncertain");
		Deck.Node functions = responses == null ? null : responses.child("num_response_functions");
		if (sampling == null || uniform == null || functions == null) {
			problems.add("the study needs a sampling method, uniform_uncertain variables and num_response_functions");
			return s;
		}
		s.methodId = id(method);
		s.samples = Integer.parseInt(sampling.child("samples").text());
		Deck.Node seed = sampling.child("seed");
		s.seedGiven = seed != null;
		s.seed = seed != null ? Long.parseLong(seed.text()) : new Random().nextInt(Integer.MAX_VALUE);
		Grammar.Keyword methodKeyword = deck.grammar.root.child("method");
		s.sampleType = choice(sampling.child("sample_type"), methodKeyword.child("sampling").child("sample_type").children.get(0));
		s.variablesId = id(variables);
		int n = Integer.parseInt(uniform.text());
		Deck.Node descriptors = uniform.child("descriptors");
		for (int i = 0; i < n; i++) {
			s.names.add(descriptors == null ? "x" + (i + 1) : Deck.unquote(descriptors.values.get(i)));
			s.lower.add(Double.parseDouble(uniform.child("lower_bounds").values.get(i)));
			s.upper.add(Double.parseDouble(uniform.child("upper_bounds").values.get(i)));
			if (s.lower.get(i) > s.upper.get(i)) {
				problems.add("line " + uniform.line + ": the lower bound of " + s.names.get(i) + " is above its upper bound");
			}
		}
		s.correlated = variables.child("uncertain_correlation_matrix") != null;
		Deck.Node driver = iface == null ? null : iface.child("analysis_drivers");
		s.driver = driver == null ? null : driver.values.get(0);
		s.launch = iface == null ? null : choice(iface, deck.grammar.root.child("interface").child("fork"));
		s.responsesId = id(responses);
		s.responses = Integer.parseInt(functions.text());
		return s;
	}

	/** The alternative of member's group given under node, else the group's default. */
	private static String choice(Deck.Node node, Grammar.Keyword member) {
		for (Grammar.Keyword k : member.group()) {
			if (node != null && node.child(k.name) != null) {
				return k.name;
			}
		}
		for (Grammar.Keyword k : member.group()) {
			if (k.isDefault) {
				return k.name;
			}
		}
		return null;
	}

	/** One row a sample, one column a variable. */
	static double[][] sample(Study s) {
		Random random = new Random(s.seed);
		int n = s.samples;
		double[][] rows = new double[n][s.names.size()];
		for (int v = 0; v < s.names.size(); v++) {
			double lo = s.lower.get(v), width = s.upper.get(v) - lo;
			if (s.sampleType.equals("lhs")) {
				int[] stratum = new int[n];
				for (int i = 0; i < n; i++) {
					stratum[i] = i;
				}
				for (int i = n - 1; i > 0; i--) {
					int j = random.nextInt(i + 1);
					int t = stratum[i];
					stratum[i] = stratum[j];
					stratum[j] = t;
				}
				for (int i = 0; i < n; i++) {
					rows[i][v] = lo + width * (stratum[i] + random.nextDouble()) / n;
				}
			} else {
				for (int i = 0; i < n; i++) {
					rows[i][v] = lo + width * random.nextDouble();
				}
			}
		}
		return rows;
	}

	/** Header and rows of numbers, the columns padded to line up. */
	static String table(List<String> header, double[][] rows) {
		List<String[]> lines = new ArrayList<>();
		lines.add(header.toArray(new String[0]));
		for (double[] r : rows) {
			String[] cells = new String[r.length];
			for (int i = 0; i < r.length; i++) {
				cells[i] = number(r[i]);
			}
			lines.add(cells);
		}
		return align(lines);
	}

	/** Blanks between the cells, none at the start or end of a line (so the wizard's CSV is clean). */
	static String align(List<String[]> lines) {
		int[] width = new int[lines.get(0).length];
		for (String[] l : lines) {
			for (int i = 0; i < l.length; i++) {
				width[i] = Math.max(width[i], l[i].length());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String[] l : lines) {
			for (int i = 0; i < l.length; i++) {
				sb.append(l[i]);
				if (i < l.length - 1) {
					sb.append(" ".repeat(width[i] - l[i].length() + 2));
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	static String number(double d) {
		return new BigDecimal(d).round(new MathContext(10)).stripTrailingZeros().toPlainString();
	}

	private static void note(Study s) {
		if (!s.seedGiven) {
			System.out.println("No seed given: used seed " + s.seed + ".");
		}
		if (s.correlated) {
			System.out.println("Note: uncertain_correlation_matrix is not imposed by this stand-in; the samples are drawn independently.");
		}
	}

	private static void run(Study s, String input) {
		System.out.println("Input deck: " + input);
		System.out.println("Method " + s.methodId + ": sampling, sample_type " + s.sampleType + ", "
				+ s.samples + " samples, seed " + s.seed);
		System.out.println("Variables " + s.variablesId + ": " + s.names.size() + " uniform_uncertain");
		for (int i = 0; i < s.names.size(); i++) {
			System.out.println("  " + s.names.get(i) + " in [" + number(s.lower.get(i)) + ", " + number(s.upper.get(i)) + "]");
		}
		System.out.println("Responses " + s.responsesId + ": " + s.responses + " response function(s), not evaluated"
				+ (s.driver == null ? "" : " (the analysis driver " + s.driver + (s.launch == null ? "" : ", " + s.launch)
						+ ", is not started: this stand-in runs no simulation)"));
		note(s);
		double[][] rows = sample(s);
		System.out.println();
		System.out.println("Samples:");
		System.out.print(table(s.names, rows));
		System.out.println();
		System.out.println("Sample statistics:");
		List<String[]> stats = new ArrayList<>();
		stats.add(new String[] { "variable", "mean", "std_dev", "min", "max" });
		for (int v = 0; v < s.names.size(); v++) {
			double sum = 0, sq = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			for (double[] r : rows) {
				sum += r[v];
				min = Math.min(min, r[v]);
				max = Math.max(max, r[v]);
			}
			double mean = sum / rows.length;
			for (double[] r : rows) {
				sq += (r[v] - mean) * (r[v] - mean);
			}
			double sd = rows.length > 1 ? Math.sqrt(sq / (rows.length - 1)) : 0;
			stats.add(new String[] { s.names.get(v), number(mean), number(sd), number(min), number(max) });
		}
		System.out.print(align(stats));
	}

	/** The correlations, or "error: " and what is wrong with the run matrix. */
	static String postRun(Study s, Path file) throws IOException {
		int nv = s.names.size(), columns = nv + s.responses;
		if (s.responses < 1) {
			return "error: the deck has no responses (num_response_functions = 0) to correlate";
		}
		List<String> header = null;
		List<double[]> rows = new ArrayList<>();
		List<String> lines;
		try {
			lines = Files.readAllLines(file, Charset.defaultCharset());
		} catch (IOException e) {
			return "error: cannot read the run matrix " + file;
		}
		for (int l = 0; l < lines.size(); l++) {
			String line = lines.get(l).trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] cells = line.split("[\\s,]+");
			boolean numbers = true;
			for (String c : cells) {
				numbers &= REAL.matcher(c).matches();
			}
			if (!numbers && rows.isEmpty() && header == null) {
				header = List.of(cells);
			} else if (!numbers) {
				return "error: " + file + ":" + (l + 1) + ": not a row of numbers";
			} else if (cells.length != columns) {
				return "error: " + file + ":" + (l + 1) + ": " + cells.length + " values, where the deck asks for " + columns
						+ " (" + nv + " variables, then " + s.responses + " response values)";
			} else {
				double[] r = new double[columns];
				for (int i = 0; i < columns; i++) {
					r[i] = Double.parseDouble(cells[i]);
				}
				rows.add(r);
			}
		}
		if (rows.size() < 2) {
			return "error: " + file + " holds " + rows.size() + " run(s); correlations need at least 2";
		}
		List<String> responseNames = new ArrayList<>();
		for (int j = 0; j < s.responses; j++) {
			responseNames.add(header != null && header.size() == columns ? header.get(nv + j) : "response_" + (j + 1));
		}
		List<String[]> table = new ArrayList<>();
		responseNames.add(0, "variable");
		table.add(responseNames.toArray(new String[0]));
		for (int v = 0; v < nv; v++) {
			String[] cells = new String[s.responses + 1];
			cells[0] = s.names.get(v);
			for (int j = 0; j < s.responses; j++) {
				double c = correlation(rows, v, nv + j);
				cells[j + 1] = Double.isNaN(c) ? "n/a" : String.format(Locale.ROOT, "%.4f", c);
			}
			table.add(cells);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Correlation of each response with each variable, from ").append(rows.size()).append(" runs in ")
				.append(file).append(":\n");
		sb.append(align(table));
		return sb.toString();
	}

	/** Pearson's correlation of two columns; NaN when one of them does not vary. */
	static double correlation(List<double[]> rows, int a, int b) {
		double ma = 0, mb = 0;
		for (double[] r : rows) {
			ma += r[a];
			mb += r[b];
		}
		ma /= rows.size();
		mb /= rows.size();
		double sab = 0, saa = 0, sbb = 0;
		for (double[] r : rows) {
			sab += (r[a] - ma) * (r[b] - mb);
			saa += (r[a] - ma) * (r[a] - ma);
			sbb += (r[b] - mb) * (r[b] - mb);
		}
		return saa == 0 || sbb == 0 ? Double.NaN : sab / Math.sqrt(saa * sbb);
	}
}
