/*
 * Reads a keyword specification file into a tree of ModelContainer objects and then answers
 * lookups on that tree. The constructor passes each line to textToModel, which also reads ahead on
 * the same reader. A header line such as "name[…]" opens a block. Each element line of the block
 * is matched by a large regex and added to a new container, which is registered in kwLookupTable
 * under the header word. An element's pointer field links it to a container registered earlier, so
 * a block must be defined before it is referenced. A "::name" line picks the root container, and
 * the query methods walk that root afterwards.
 */
package gov.zenvirio.dart.jaguar.core.model;

import gov.zenvirio.dart.jaguar.editors.JaguarEditor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelMain {
	public enum SECTION {
		STRATEGY, MODEL, METHOD, VARIABLES, INTERFACE, RESPONSES;

		/**
		 * Returns the first constant, in declaration order, whose name contains the upper-cased
		 * argument, so "meth" gives METHOD; returns null when none matches.
		 */
		public static SECTION bestmatch(String check) {
			for (SECTION s : SECTION.values()) {
				if (s.toString().contains(check.toUpperCase())) {
					return s;
				}
			}
			return null;
		}
	}

	private final boolean OUTPUT_DAKOTA_GRAMMAR_DEBUG = false;
	/**
	 * Stays null until a "::name" line names a keyword that has already been registered; a later
	 * such line replaces it.
	 */
	ModelContainer root;
	/**
	 * Maps each header word to its container. A repeated header replaces the entry, but elements
	 * that already point at the old container keep it.
	 */
	private final ConcurrentHashMap<String, ModelContainer> kwLookupTable = new ConcurrentHashMap<String, ModelContainer>();
	/**
	 * Keyed by element name exactly as parsed, while getTopLevelSection looks names up in lower
	 * case.
	 */
	ConcurrentHashMap<String, ModelElement> topLevelSections = new ConcurrentHashMap<String, ModelElement>();

	/**
	 * An IOException is printed and leaves whatever model was built up to that point.
	 */
	public ModelMain(final File f) {
		try (final BufferedReader documentText = new BufferedReader(
				new FileReader(f))) {
			String line = null;
			while ((line = documentText.readLine()) != null) {
				textToModel(line, documentText);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Optional leading spaces, a word, then brackets holding optional digits; "  method[12] x"
	 * captures "method".
	 */
	private static final Pattern kwPattern = Pattern
			.compile("[ ]*(\\w+)\\[(\\d*)\\].*");
	/**
	 * Fourteen groups, numbered to match the switch cases: a quoted name, six comma-separated word
	 * fields, three optionally signed decimals, one field running up to the next comma, then three
	 * fields that are each double-quoted text or a literal 0 (a 0 leaves the group null).
	 */
	private static final String pat = "\\\"([\\w_]*)\\\"(?:,(\\w*))?(?:,(\\w*))?(?:,(\\w*))?(?:,(\\w*))?(?:,(\\w*))?(?:,(\\w*))?(?:,((?:\\+|-)?[0-9]*(?:\\.[0-9]*)?))?(?:,((?:\\+|-)?[0-9]*(?:\\.[0-9]*)?))?(?:,((?:\\+|-)?[0-9]*(?:\\.[0-9]*)?))?(?:,([^,]*)?)?(?:,(?:(?:\\\"([^\\\"]*)\\\")|(?:0)))?(?:,(?:(?:\\\"([^\\\"]*)\\\")|(?:0)))?(?:,(?:(?:\\\"([^\\\"]*)\\\")|(?:0)))?";
	private static final Pattern elementPattern = Pattern
			.compile(pat);
	private static final Pattern rootPattern = Pattern.compile("::(\\w*)");

	/**
	 * Reads further lines from documentText, so the constructor's loop resumes after the block's
	 * closing "}" line, which this method consumes.
	 */
	private void textToModel(final String text,
			final BufferedReader documentText) {
		if (text.trim().length() == 0) {
			// blank line
			return;
		}

		final Matcher kwMatcher = kwPattern.matcher(text);
		// Because kwPattern ends in ".*", the first match runs to the end of the line, so this
		// loop makes one pass per header line.
		if (kwMatcher.find()) {
			int lastLocation = 0;
			do {
				final String keyword = kwMatcher.group(1);
				final ModelContainer foundKeywordContainer = new ModelContainer();
				// The container is registered before its elements are read, so an element can
				// point to its own block's keyword.
				kwLookupTable.put(keyword, foundKeywordContainer);

				try {
					// subline analysis
					String line = null;
					while ((line = documentText.readLine()) != null
							&& !line.trim().startsWith("}")) {

						// Any other line ends the block after being logged. The lines after it
						// then reach the constructor loop as ordinary lines.
						if (!line.trim().startsWith("{")
								&& !line.trim().startsWith("kw")
								&& !line.trim().startsWith("KeyWord")) {
							JaguarEditor
									.debug("ERROR LINE: " + line);
							break;
						}

						final Matcher elementMatcher = elementPattern
								.matcher(line);

						// Defaults
						String name = "NO NAME";
						int kind = 0;
						int nkw = 0;
						int alternateGroup = 0;
						int required = 0;
						int aliasGroup = 0;
						String pointerName = null;
						// 8 to 10 comma reals
						float lowerBound = -1, upperBound = -1, defaultReal = -1;
						// 11 default string
						String defaultString = "";
						// 12 quoted comment
						String description = null;
						// 13 quoted or dummy comment
						String groupName = null;
						// 14 ARRAY specifier and quoted
						String arrayKeywordLength = null;

						// Extensions parsed out of the description and group
						// {Name} or {{Subgroup}Name}
						String prettyName = null;
						String prettySubgroupName = null;
						boolean defaultInDescription = false;
						// []
						String headerInDescription = null;
						boolean defaultInGroup = false;
						String headerInGroup = null;

						// A line the element regex does not match adds no element; empty or
						// missing groups below keep these defaults.
						if (elementMatcher.find()) {
							for (int i = 1; i <= elementMatcher
									.groupCount(); i++) {
								final String value = elementMatcher
										.group(i);
								if (value != null && value.length() != 0) {
									switch (i) {
									case 1:
										name = value;
										break;
									case 2:
										// Integer.decode also accepts hex and leading-zero octal,
										// so "010" gives 8. A non-numeric word throws
										// NumberFormatException, which is not an IOException and
										// leaves the constructor.
										kind = Integer.decode(value);
										break;
									case 3:
										nkw = Integer.decode(value);
										break;
									case 4:
										alternateGroup = Integer
												.decode(value);
										break;
									case 5:
										required = Integer.decode(value);
										break;
									case 6:
										aliasGroup = Integer.decode(value);
										break;
									case 7:
										pointerName = elementMatcher
												.group(7);
										break;
									case 8:
										// For example, "-1.5" gives -1.5f; an absent bound stays
										// at the default of -1.
										lowerBound = Float
												.valueOf(elementMatcher
														.group(8));
										break;
									case 9:
										upperBound = Float
												.valueOf(elementMatcher
														.group(9));
										break;
									case 10:
										defaultReal = Float
												.valueOf(elementMatcher
														.group(10));
										break;
									case 11:
										// trimQuotes strips one pair of single quotes, so "'abc'"
										// gives "abc"; a literal "0" keeps the empty default.
										final String temp = trimQuotes(elementMatcher
												.group(11));
										defaultString = temp.equals("0") ? defaultString
												: temp;
										break;
									case 12:
										description = trimQuotes(elementMatcher
												.group(12));

										// The steps run in a fixed order: "@", then "[header]",
										// then "{name}" or "{{sub}name}". Tracing
										// "@[Hdr]{{Sub}Nice}Text": the "@" is removed and the rest
										// trimmed, headerInDescription is "Hdr", end is 5 and end2
										// is 10, the extract is "{Sub}Nice", prettySubgroupName is
										// "Sub", prettyName is "Nice", and the description is
										// "Text".
										if (description.startsWith("@")) {
											defaultInDescription = true;
										}
										if (defaultInDescription) {
											description = description
													.substring(
															1,
															description
																	.length())
													.trim();
										}
										if (description.startsWith("[")) {
											final int end = description
													.indexOf("]");
											headerInDescription = description
													.substring(1, end);
											description = description
													.substring(
															end + 1,
															description
																	.length());
										}
										if (description.startsWith("{")) {
											final int end = description
													.indexOf("}");
											if (description.startsWith("{{")) {
												final int end2 = description
														.indexOf("}",
																end + 1);
												final String extract = description
														.substring(1,
																end2);
												final int end3 = extract
														.indexOf("}");
												prettySubgroupName = extract
														.substring(1, end3);
												prettyName = extract
														.substring(
																end3 + 1,
																extract.length());
												description = description
														.substring(
																end2 + 1,
																description
																		.length());
											} else {
												prettyName = description
														.substring(1, end);
												description = description
														.substring(
																end + 1,
																description
																		.length());
											}
										}
										// A description made only of markers ends up null rather
										// than empty.
										if (description.length() == 0) {
											description = null;
										}
										break;
									case 13:
										groupName = elementMatcher
												.group(13);

										// This gets the same "@" and "[header]" handling as the
										// description, but no trimQuotes, no "{…}" parsing and no
										// nulling when empty.
										if (groupName.startsWith("@")) {
											defaultInGroup = true;
										}
										if (defaultInGroup) {
											groupName = groupName
													.substring(
															1,
															groupName
																	.length())
													.trim();
										}

										if (groupName.startsWith("[")) {
											final int end = groupName
													.indexOf("]");
											headerInGroup = groupName
													.substring(1, end);
											groupName = groupName
													.substring(
															end + 1,
															groupName
																	.length());
										}
										break;
									case 14:
										arrayKeywordLength = trimQuotes(elementMatcher
												.group(14));
										break;
									default:
										JaguarEditor
												.debug("PROBLEM unknown parsing #"
														+ i
														+ " on this line: "
														+ line);
									}// switch
								}// != null
							}// each group
							ModelContainer modelContainer = null;
							// A container already owned by another element is deep-copied and the
							// copy is detached, so the new element gets its own subtree. An
							// unregistered pointer name leaves the pointer null.
							if (pointerName != null) {
								try {
									modelContainer = kwLookupTable
											.get(pointerName);
									if (modelContainer != null
											&& modelContainer
													.getParentElement() != null) {
										modelContainer = modelContainer
												.makeDeepCopy();
										modelContainer.setElementParent(null);
									}
								} catch (final Exception e) {
									e.printStackTrace();
								}
							}
							foundKeywordContainer
									.add(name, kind, nkw, alternateGroup,
											required, aliasGroup,
											modelContainer, lowerBound,
											upperBound, defaultReal,
											defaultString, description,
											groupName,
											arrayKeywordLength,
											prettyName, prettySubgroupName,
											defaultInDescription,
											headerInDescription,
											defaultInGroup, headerInGroup);
						}// element pattern finding
					}// while line
				} catch (final IOException e) {
					e.printStackTrace();
				}
				lastLocation = kwMatcher.end();
			} while (kwMatcher.find(lastLocation));
		}// Kw > find

		// This check runs on every line, header lines included. topLevelSections is added to and
		// never cleared.
		final Matcher rootMatcher = rootPattern.matcher(text);
		if (rootMatcher.find()) {
			final String keyword = rootMatcher.group(1);
			root = kwLookupTable.get(keyword);
			if (root != null) {
				// Only the first element of each non-empty grouping in the root becomes a
				// top-level section.
				for (final ModelGrouping grouping : root) {
					if (grouping != null && grouping.size() > 0) {
						final Iterator iterator = grouping.iterator();
						if (iterator.hasNext()) {
							final ModelElement element = (ModelElement) iterator
									.next();
							element.setTopLevel(true);
							topLevelSections.put(element.getName(), element);
						}// if hasNext
					}
				}
			}
		}
	}// textToModel

	public ModelContainer getRoot() {
		return root;
	}

	/**
	 * The name is lower-cased before lookup. With clone set, a deep copy is returned so the caller
	 * can change it without touching the shared model; if the copy fails, the error is printed and
	 * null is returned.
	 */
	public ModelElement getTopLevelSection(final String name, final boolean clone) {
		final ModelElement section = topLevelSections.get(name.toLowerCase());
		if (section != null) {
			try {
				if (!clone) {
					return section;
				} else {
					return section.makeDeepCopy();
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Deprecated
	public String trimQuotes(String text) {
		text = text.trim();
		if (text.startsWith("'") && text.endsWith("'")) {
			text = text.substring(1, text.length() - 1);
		}
		return text;
	}

	/**
	 * Lists only the elements directly under the root, not nested ones; this needs root to be set.
	 */
	public ArrayList<String> getSectionNameToken() {
		final ArrayList<String> tokens = new ArrayList<String>();
		for (final ModelGrouping grouping : getRoot()) {
			for (final ModelElement element : grouping) {
				tokens.add(element.getName());
			}
		}
		return tokens;
	}

	/**
	 * Depth-first, in grouping order, case-insensitive. If a match C sits under B, which sits
	 * under root element A, the result is [A, B, C]; returns null when nothing matches.
	 */
	public ArrayList<ModelElement> findElement(final String name) {
		final ArrayList<ModelElement> array = new ArrayList<ModelElement>();
		if (findElement(name, getRoot(), array)) {
			return array;
		}
		return null;
	}

	/**
	 * Backtracking search. Each element is appended before its pointer subtree is searched and
	 * removed if that subtree has no match, so array always holds the current path. Disabled
	 * elements are skipped, as are whole containers whose parent element is disabled.
	 */
	public boolean findElement(final String name,
			final ModelContainer currentContainer,
			final ArrayList<ModelElement> array) {
		if (currentContainer != null
				&& (currentContainer.getParentElement() == null || currentContainer
						.getParentElement().isInstance_enabled())) {
			for (final ModelGrouping grouping : currentContainer) {
				for (final ModelElement element : grouping) {
					if (!element.isInstance_enabled()) {
						continue;
					}
					if (element.getName().equalsIgnoreCase(name)) {
						array.add(element);
						return true;
					}
					array.add(element);
					if (findElement(name, element.getPointer(), array)) {
						return true;
					} else {
						array.remove(array.size() - 1);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Collects the names of every descendant of each root element in pre-order, excluding the root
	 * elements themselves and keeping duplicates.
	 */
	public ArrayList<String> getElementNameToken() {
		final ArrayList<String> tokens = new ArrayList<String>();
		for (final ModelGrouping grouping : getRoot()) {
			for (final ModelElement element : grouping) {
				collectElementNameTokens(element, tokens);
			}
		}
		return tokens;
	}

	private void collectElementNameTokens(final ModelElement element,
			final ArrayList<String> tokens) {
		if (element.getPointer() != null) {
			for (final ModelGrouping grouping : element.getPointer()) {
				for (final ModelElement child : grouping) {
					tokens.add(child.getName());
					collectElementNameTokens(child, tokens);
				}
			}
		}
	}
}
