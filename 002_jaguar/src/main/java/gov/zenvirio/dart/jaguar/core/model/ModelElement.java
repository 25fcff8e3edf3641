package gov.zenvirio.dart.jaguar.core.model;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.core.Validation;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.JaguarFormPage;
import gov.zenvirio.dart.jaguar.editors.MergeImage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * Serializable is what makeDeepCopy relies on; no field is transient, so a copy carries everything
 * the fields reach.
 */
@SuppressWarnings("unused")
public class ModelElement implements Serializable {

	/**
	 * Property names for the three events this element fires; addPropertyChangeListener registers
	 * one listener for each name, and removePropertyChangeListener removes the same three.
	 */
	public static final String PROP_MODEL_ELEMENT_CHANGE_INSTANCE_VALUE = "CHANGE_INSTANCE_VALUE";
	public static final String PROP_MODEL_ELEMENT_CHANGE_INSTANCE_ENABLE = "CHANGE_INSTANCE_ENABLE";
	public static final String PROP_MODEL_ELEMENT_CHANGE_CHILDREN_SELECTION_CHANGED = "CHANGE_CHILDREN_SELECTION_CHANGED";

	/**
	 * Where rows are placed by addListElements and duplicateListElements: before or after the
	 * chosen index, or at the start or end of the array value.
	 */
	public enum INSERTION_MODE {
		AFTER_INDEX	("After checked index"),
		BEFORE_INDEX	("Before checked index"),
		FIRST	("First row"),
		LAST	("Last row");

		String name;

		/**
		 * Matches the display label returned by toString, not the constant name, so "First row"
		 * yields FIRST while "FIRST" yields null; any unmatched or null string gives null.
		 */
		public static INSERTION_MODE getEnum(String s){
			for(INSERTION_MODE d : INSERTION_MODE.values()){
				if(d.toString().equals(s)){ return d; }
			}
			return null;
		}

		INSERTION_MODE(String _name){ name = _name; }

		public String toString(){ return name; }
	}

	private static final Pattern quotePattern = Pattern.compile("^'(.*)'$");

	private int aliasGroup;
	/**
	 * Name of the element whose value gives an array's row count; getArrayLengthElement looks it
	 * up among the siblings of each ancestor.
	 */
	private final String arrayLengthContainer;

	private String beforeComment = "";
	private PropertyChangeSupport changes;
	private boolean defaultInDescription;
	private boolean defaultInGroup;
	/**
	 * A value of -1 means no default, and getDefaultValue then falls back to "0" or "0.0".
	 */
	private float defaultReal;
	private final String defaultString;
	private final String description;
	/**
	 * -1 means unset; getKeywordLength then uses the name length, and error entries carry these
	 * offsets as positions in the text.
	 */
	int elementKeywordLength = -1;
	int elementKeywordOffset = -1;
	int elementValueOffset = -1;
	private int grouping;
	private final String groupName;
	private String headerInDescription;
	private String headerInGroup;

	/**
	 * When false, isOptional treats every element as required and getSmartDisplayName decides from
	 * the preference store without asking the workbench.
	 */
	boolean inGUI = true;
	private String inlineComment = "";
	private boolean instance_enabled;
	private String instance_value;
	/**
	 * Bit flags tested by the isKind methods: bits 0 and 1 hold the type (1 integer, 2 real, 3
	 * string), 0x4 is tested by isKindArray, 0x8 by isKindPrimary, 0x10 and 0x20 by the
	 * lower-bound tests, 0x40 and 0x80 by the upper-bound tests, and 0x100 and 0x200 by the
	 * top-level occurrence tests.
	 */
	int kind;
	/**
	 * -1 disables the bound check in addErrorOnBoundaries and is left out of the tooltip, so -1
	 * itself cannot act as a bound.
	 */
	private float lowerBound;
	String name;
	int numElements;
	private ModelGrouping parentGroupingReference;
	/**
	 * Checked on this element and on its parent element before any event is fired, so pausing a
	 * parent also mutes its direct children.
	 */
	boolean pausePropChange = false;
	/**
	 * Child container; null means the element has no children.
	 */
	ModelContainer pointer;

	private final String prettyName;
	private final String prettySubgroupName;
	/**
	 * Zero or below makes the element optional, but only while inGUI is true.
	 */
	int required;
	private boolean topLevel = false;
	private float upperBound;

	/**
	 * The _alt argument is stored as grouping and read back only through the deprecated getAlt.
	 */
	public ModelElement(String _name, int _kind, int _num, int _alt, int _req,
			int _aliasGroup, ModelContainer _pointer, float _lowerBound,
			float _upperBound, float _defaultReal, String _defaultString,
			String _description, String _groupName,
			String arrayKeywordLength, String _prettyName,
			String _prettySubgroupName, boolean _defaultInDescription,
			String _headerInDescription, boolean _defaultInGroup,
			String _headerInGroup) {
		name = _name;
		kind = _kind;
		numElements = _num;
		this.grouping = _alt;
		required = _req;
		this.aliasGroup = _aliasGroup;

		pointer = _pointer;

		lowerBound = _lowerBound;
		upperBound = _upperBound;

		defaultReal = _defaultReal;
		defaultString = _defaultString;
		description = _description;
		groupName = _groupName;

		arrayLengthContainer = arrayKeywordLength;
		prettyName = _prettyName;
		prettySubgroupName = _prettySubgroupName;

		defaultInDescription = _defaultInDescription;
		headerInDescription = _headerInDescription;

		defaultInGroup = _defaultInGroup;
		headerInGroup = _headerInGroup;

		// A container that already has a parent element is logged and then taken over, so it
		// points back at the most recently constructed element.
		if (pointer != null && pointer.getParentElement() != null) {
			JaguarEditor.debug("Found you! you are touching me!"
					+ pointer.getParentElement().getIdentification() + " to "
					+ getIdentification());
		}
		if (pointer != null) {
			pointer.setElementParent(this);
		}
	}

	/**
	 * Adds the error on boundaries.
	 *
	 * @param val -
	 *            val
	 * @param errorList
	 *            - errorList
	 */
	private void addErrorOnBoundaries(String val, ErrorList errorList) {
		// skip if not numeric kind or value is not specified
		if (this.isKindInt() || this.isKindReal()) {
			// Values are compared strictly against the bounds, so a value equal to a bound passes
			// whether the kind marks it strict or can-equal; with lower bound 0, "-1" is reported
			// and "0" is not. A bound of -1 is skipped, and text that Float.parseFloat rejects is
			// left to the format checks in getModelElementErrors. Each error is placed at the
			// keyword offset with the name length.
			if (val != null && val.length() > 0) {
				try {
					float number = Float.parseFloat(val);

					if (this.isKindLB()) {
						if (this.getLowerBound() != -1) {
							if (number < this.getLowerBound()) {
								errorList
										.add(
												"lower bound exception ("
														+ val
														+ " should not be < "
														+ this
																.getLowerBound()
														+ ")",
												this, getOffset(), getName()
														.length(), getName());
							}
						}
					}

					if (this.isKindUB()) {
						if (this.getUpperBound() != -1) {
							if (number > this.getUpperBound()) {
								errorList
										.add(
												"upper bound exception ("
														+ val
														+ " should not be > "
														+ this
																.getUpperBound()
														+ ")",
												this, getOffset(), getName()
														.length(), getName());
							}
						}
					}
				} catch (NumberFormatException e) {
				}
			}
		}

	}

	/**
	 * add ? to the instance.
	 *
	 * @param numToAdd -
	 *            numToAdd
	 * @param localSelectionIndex -
	 *            localSelectionIndex
	 * @return true, if successful
	 */
	public boolean addListElements(int numToAdd, int localSelectionIndex, INSERTION_MODE mode) {
		// Builds the new value over maxRows+1 rows, the extra row being where LAST inserts after
		// the final entry; each row is prefixed by a space and "?" placeholders go before or after
		// it. For "1 2 3" with length 3, one entry to add, index 1 and AFTER_INDEX, the builder
		// holds " 1 2 ?  3 ", which the replace and trim below turn into "1 2 ? 3". Only this
		// element's value changes; the length element keeps its number.
		if (isKindArray() && isKindIntOrRealString() && numToAdd > 0) {

			// get array_length int value

			ModelElement alen = getArrayLengthElement();
			if (alen != null
					&& alen.getInstance_value() != null
					&& alen.getInstance_value().length() >= 1) {

				StringBuilder sb = new StringBuilder();
				int maxRows = 0;
				try {
					maxRows = Integer.parseInt(alen.getInstance_value());
				} catch (NumberFormatException e) {
					return false;
				}

				String instanceVal = getInstance_value();
				// Splitting on single spaces with limit -1 keeps empty pieces, so doubled spaces
				// become empty rows that still take a row slot; a null value yields no rows and
				// the placeholders make up the whole value.
				String[] instanceValueSplit = instanceVal != null ? instanceVal.split(" ", -1) : new String[0];

				for (int iteratingRow = 0; iteratingRow < maxRows+1; iteratingRow++) {
					sb.append(" ");
					if ((iteratingRow == 0 && mode == INSERTION_MODE.FIRST) || (iteratingRow == maxRows && mode == INSERTION_MODE.LAST) || (iteratingRow == localSelectionIndex && mode == INSERTION_MODE.BEFORE_INDEX)) {
						for (int i = 0; i < numToAdd; i++) {
							sb.append(" ? ");
						}
					}
					if (instanceValueSplit.length > iteratingRow) {
						sb.append(instanceValueSplit[iteratingRow]);
					}
					if (iteratingRow == localSelectionIndex && mode == INSERTION_MODE.AFTER_INDEX) {
						for (int i = 0; i < numToAdd; i++) {
							sb.append(" ? ");
						}
					}
				}

				String output = sb.toString();
				// Collapses the doubled spaces made by the leading row space next to the padded "
				// ? " before trimming.
				output = output.replaceAll("  ", " ").trim();
				this.setInstance_value(output);
			}
			else
			{
				// Without a usable length element nothing changes but true is still returned;
				// false comes only from the kind and count test and from an unparsable length.
				return true;
			}

			return true;
		}
		return false;
	}

	/**
	 * The support object is created on the first call only; a later call, even with another
	 * InputDeckInstance, registers nothing until removePropertyChangeListener has cleared it.
	 */
	public void addPropertyChangeListener(InputDeckInstance inputDeckInstance) {
		if (changes == null) {
			changes = new PropertyChangeSupport(this);
			changes.addPropertyChangeListener(PROP_MODEL_ELEMENT_CHANGE_INSTANCE_VALUE, inputDeckInstance);
			changes.addPropertyChangeListener(PROP_MODEL_ELEMENT_CHANGE_INSTANCE_ENABLE, inputDeckInstance);
			changes.addPropertyChangeListener(PROP_MODEL_ELEMENT_CHANGE_CHILDREN_SELECTION_CHANGED, inputDeckInstance);
		}
	}

	/**
	 * Needs a parent grouping with a parent reference, or it throws; elements whose container has
	 * no parent element never fire. The identity test prev != curr and the equality test inside
	 * PropertyChangeSupport both suppress events when nothing changed.
	 */
	public void childrenChanged(ModelElement prev, ModelElement curr) {
		boolean noPause = !pausePropChange
			&& getParentGroupingReference().getParentReference().getParentElement() != null
			&& !getParentGroupingReference().getParentReference().getParentElement().pausePropChange;
		if (noPause && prev != curr && changes != null) {
			changes.firePropertyChange(new PropertyChangeEvent(this, PROP_MODEL_ELEMENT_CHANGE_CHILDREN_SELECTION_CHANGED, prev,
					curr));
		}
	}

	/**
	 * Duplicate a list entry.
	 *
	 * @param index - the item that shall be duplicated
	 * @param dup - the type of duplication
	 * @return success
	 */
	public boolean duplicateListElements(int index, INSERTION_MODE dup) {
		// index -1 means no row is chosen. The value is rebuilt over maxRows+1 rows with the
		// copied entry placed by mode; for "a b c", length 3, index 1 and AFTER_INDEX the result
		// is "a b b c ", the trailing space coming from the extra empty last row, which is not
		// trimmed here. Return values follow the same cases as addListElements.
		if (isKindArray() && isKindIntOrRealString() && index != -1) {
			ModelElement alen = getArrayLengthElement();
			if (alen != null
					&& alen.getInstance_value() != null
					&& alen.getInstance_value().length() >= 1) {

				StringBuilder sb = new StringBuilder();
				int maxRows = 0;
				try {
					maxRows = Integer.parseInt(alen.getInstance_value());
				} catch (NumberFormatException e) {
					return false;
				}

				String instanceVal = getInstance_value();
				String[] instanceValueSplit = instanceVal != null ? instanceVal.split(" ", -1) : new String[0];

				// A row past the entries of the current value, as in an unset or shorter column,
				// copies as an empty entry.
				String insertVal = index < instanceValueSplit.length ? instanceValueSplit[index] : "";
				// The separator goes before every row but the first, so no leading space is
				// produced.
				boolean added = false;
				for (int iteratingRow = 0; iteratingRow < maxRows+1; iteratingRow++) {
					if (added) {
						sb.append(" ");
					}
					added = true;
					if ((iteratingRow == 0 && dup == INSERTION_MODE.FIRST) || (iteratingRow == maxRows && dup == INSERTION_MODE.LAST) || (iteratingRow == index && dup == INSERTION_MODE.BEFORE_INDEX)) {
						sb.append(insertVal);
						sb.append(" ");

					}
					if (instanceValueSplit.length > iteratingRow) {
						sb.append(instanceValueSplit[iteratingRow]);
					}
					if (iteratingRow == index && dup == INSERTION_MODE.AFTER_INDEX) {
						sb.append(" ");
						sb.append(insertVal);
					}
				}
				JaguarEditor.debug("duplicated " + sb.toString());

				this.setInstance_value(sb.toString());
			}
			else
			{
				return true;
			}

			return true;
		}
		return false;
	}

	public String getAdvanedToolTip() {
		return getAdvanedToolTip(true);
	}

	/**
	 * Gets the advaned tooltip.
	 *
	 * @return the advaned tooltip
	 */
	public String getAdvanedToolTip(boolean complete) {
		// Climbs to the top-level element, pushing each level, so popping prints the root first
		// and each deeper level three more spaces in. The climb assumes every ancestor chain
		// reaches an element with topLevel set; a missing link throws.
		StringBuilder ret = new StringBuilder();
		// first walk back up the tree and pull everything
		ModelElement rootIterator = this;

		Stack<ModelElement> hold = new Stack<>();
		while (true) {
			hold.add(rootIterator);
			if (rootIterator.isTopLevel()) {
				break;
			}
			rootIterator = rootIterator.getParentGroupingReference()
					.getParentReference().getParentElement();
		}

		// print out everything

		int counter = 0;
		while (true) {
			if (hold.empty()) {
				break;
			}
			for (int i = 0; i < counter; i++) {
				ret.append("   ");
			}
			ModelElement temp = hold.pop();
			ret.append(temp.getName());
			// The pretty name is shown only when it differs from the name with underscores read as
			// spaces, ignoring case: "max_iter" with "Max Iter" prints no brackets.
			if (temp.getPrettyName() != null
					&& !temp.getName().replace('_', ' ').toLowerCase()
							.equals(temp.getPrettyName().toLowerCase())) {
				ret.append(" (").append(temp.getPrettyName()).append(")");
			}
			// A star marks elements that isOptional reports as required.
			if (!temp.isOptional()) {
				ret.append(" * ");
			}

			if (temp.getType() != null) {
				ret.append(": ").append(temp.getType());
			} else {
				ret.append(": ").append("no value");
			}

			ret.append('\n');
			counter++;

		}
		// Without complete, only the path lines are returned, with no description or children.
		if (!complete) { return ret.toString(); }
		ret.append('\n');

		// print description
		if (getDescription() != null) {
			ret.append(getDescription()).append('\n').append("\n");
		}

		// print children
		if (getPointer() != null) {

			// count possible root level options for children
			int subElementCount = 0;
			// Only groupings with at least one non-alias member count as subelement options; their
			// primary members are listed, the selected one starred, and alternatives of a
			// multi-member grouping go on separate indented lines.
			for (ModelGrouping ae : getPointer()) {
				if (ae.sizeNoAlias() > 0) {
					subElementCount++;
				}
			}
			ret.append(subElementCount).append(" subelements: ").append(
					'\n');
			int subElementIterator = 0;
			for (ModelGrouping ae : getPointer()) {
				if (ae.sizeNoAlias() > 0) {
					subElementIterator++;
					ret.append("    ").append(subElementIterator).append(") ");
					for (int c = 0; c < ae.size(); c++) {
						ModelElement ele = ae.get(c);
						if (ele.isKindPrimary()) {
							ret.append(ele.getName());
							if (ele.getParentGroupingReference().getSelected() != null) {
								if (ele.getParentGroupingReference().getSelected().equals(ele)) {
									ret.append("*");
								}
							}
							if (ae.sizeNoAlias() > 1 && c < ae.size() - 1) {
								ret.append('\n').append("        ");
							}
						}
					}
					ret.append('\n');
				}
			}

		} else {
			ret.append("No subelements");
		}
		return ret.toString();
	}

	public int getAliasGroup() {
		return aliasGroup;
	}

	/**
	 * A disabled element yields an empty list; its children are not checked either.
	 */
	public ErrorList getAllErrorsRecursive() {
		ErrorList errors = new ErrorList();

		// get errors from children
		if (isInstance_enabled()) {
			getAllErrorsRecursive(errors);
		}

		return errors;
	}

	/**
	 * Children's errors are gathered before this element's own value errors, so they come first in
	 * the list. This form does not test instance_enabled itself: processNestedErrors stops early
	 * for a disabled element and getModelElementErrors skips disabled optional ones.
	 */
	public void getAllErrorsRecursive(ErrorList errors) {
		processNestedErrors(errors);
		getModelElementErrors(errors, this.getInstance_value());
	}

	/**
	 * @return all ancestor elements of this element, nearest first
	 */
	public ArrayList<ModelElement> getAllParents() {
		// Each step follows grouping, parent reference and parent element; the walk ends at the
		// first null in that chain, and an element without a parent element yields an empty list.
		ArrayList<ModelElement> ret = new ArrayList<>();
		ModelElement iterator = this;

		while (iterator.getParentGroupingReference() != null
				&& iterator.getParentGroupingReference().getParentReference() != null
				&& iterator.getParentGroupingReference().getParentReference()
						.getParentElement() != null) {

			ret.add(iterator.getParentGroupingReference()
					.getParentReference().getParentElement());
			iterator = iterator.getParentGroupingReference()
					.getParentReference().getParentElement();
		}
		return ret;
	}

	@Deprecated
	public int getAlt() {
		return grouping;
	}

	public String getArrayKeywordLengthString() {
		return arrayLengthContainer;
	}

	/**
	 * Gets the array length element.
	 *
	 * @return the array length element
	 */
	public ModelElement getArrayLengthElement() {
		ModelElement curr = this;
		ModelElement ele = null;
		while (true) {
			ele = curr.getParentGroupingReference()
					.getParentReference().getParentElement();
			if (ele == null) {
				return null;
			}
			ModelElement find = ele.getParentGroupingReference().getElementWithName(
					getArrayKeywordLengthString());
			if (find != null) {
				return find;
			}
			curr = ele;
		}
	}

	public String getBeforeComment() {
		return beforeComment;
	}

	public float getDefaultReal() {
		return defaultReal;
	}

	public String getDefaultString() {
		return defaultString;
	}

	/**
	 * Gets the default value.
	 *
	 * @return the default value
	 */
	public String getDefaultValue() {
		if (isKindString() && getDefaultString() != null) {
			return getDefaultString();
		}

		else if (isKindInt() && getDefaultReal() != -1) {
			return (new Integer(Math.round(new Float(getDefaultReal())))).toString();
		}
		else if (isKindReal() && getDefaultReal() != -1) {
			return  new Float(getDefaultReal()).toString();
		}

		else if (isKindString()) {
			return "";
		}

		else if (isKindInt()) {
			return "0";
		}

		else if (isKindReal()) {
			return "0.0";
		}

		return "";
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Used as the alias on the object.
	 *
	 * @return the getPrettyName if not null, or getName
	 */
	public String getDisplayName() {
		return getPrettyName() != null ? getPrettyName() : getName();
	}

	public String getGroupName() {
		return groupName;
	}

	public String getHeaderInDescription() {
		return headerInDescription;
	}

	public String getHeaderInGroup() {
		return headerInGroup;
	}

	/**
	 * Only a top-level element with children has an ID element: the first child in any grouping
	 * named "id_" plus this name, ignoring case, so "material" finds "ID_MATERIAL".
	 */
	public ModelElement getIDElement() {

		// firewall
		if (!isTopLevel() || getPointer() == null) {
			return null;
		}
		// find the ID field
		for (ModelGrouping group : getPointer()) {
			for (ModelElement candidate : group) {
				if (candidate.getName().equalsIgnoreCase("id_" + getName())) {
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the identification.
	 *
	 * @return the identification
	 */
	public String getIdentification() {
		return getIdentification(false);
	}

	/**
	 * Gets the identification.
	 *
	 * @param simplified -
	 *            simplified
	 * @return the identification
	 */
	public String getIdentification(boolean simplified) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> list = new ArrayList<>();
		ModelElement melement = this;
		if (simplified) {
			list.add(melement.getName());
		} else {
			try {
				while (true) {
					list.add(melement.getName());
					melement = melement.getParentGroupingReference()
							.getParentReference().getParentElement();
				}
			} catch (Exception e) {
			}
		}
		for (int i = list.size() - 1; i >= 0; i--) {

			if (i != list.size() - 1) {
				sb.append("/");
			}

			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * Get value of the ID_ field.
	 *
	 * @return the iD name
	 */
	public String getIDName() {

		// Returns the ID element's value with quotes removed, or null for elements getIDElement
		// rejects.
		ModelElement idElement = getIDElement();
		if (idElement != null) {
			return getIDElement().getInstance_value(true);
		}
		return null;
	}

	/**
	 * Top-level elements get the level-one image alone; others combine the subsection image, when
	 * they have children, with a type image for integer, real or string. A new merged image is
	 * built on every call, and null comes back when neither part applies, such as for an untyped
	 * element without children.
	 */
	public Image getImage() {

		Image firstImage = null;
		Image addonImage = null;

		if (isTopLevel()) {
			firstImage = JaguarPlugin.IMAGEREG.imageLevel1
					.getImage();
		} else {
			if (getPointer() != null) {
				firstImage = JaguarPlugin.IMAGEREG.imageLevel3_subSection
						.getImage();
			}
			if (isKindIntOrRealString()) {
				if (isKindString()) {
					addonImage = JaguarPlugin.IMAGEREG.imageTypeString
							.getImage();
				} else if (isKindInt()) {

					addonImage = JaguarPlugin.IMAGEREG.imageTypeInteger
							.getImage();
				} else if (isKindReal()) {
					addonImage = JaguarPlugin.IMAGEREG.imageTypeReal
							.getImage();
				}
			}

		}

		if (firstImage == null && addonImage == null) {
			return null;
		}

		return new MergeImage(firstImage, addonImage).createImage();
	}

	public String getInlineComment() {
		return inlineComment;
	}

	/**
	 * Gets the instance_value. original from parser for int/real. parsed string for string.
	 *
	 * @return instance_value
	 */
	public String getInstance_value() {
		return instance_value;
	}

	/**
	 * Gets the instance_value overload that will remove quotes if needed.
	 *
	 * @param removeQuotes - whether surrounding quotes of a string value are removed
	 *
	 * @return instance_value after removing the quotes
	 */
	public String getInstance_value(boolean removeQuotes) {
		// Returns the first non-empty piece between quote marks: "'abc'" gives "abc", "'it''s'"
		// gives "it", and "''" gives "". Arrays, non-strings and null values come back unchanged.
		if (removeQuotes && isKindString() && !isKindArray() && getInstance_value() != null) {

			// for a string you expect to find a \'xxxxx\' as input
			for(String part : getInstance_value().split("'", -1)) {
				if(part.length() > 0) {
					return part;
				}
			}
			return "";
		}

		return getInstance_value();
	}

	public int getKeywordLength() {
		// -1 means no length was recorded, so the full name length is used; isAbbreviated compares
		// the two.
		if (elementKeywordLength == -1) {
			return getName().length();
		}
		return elementKeywordLength;
	}

	public int getKind() {
		return kind;
	}

	public float getLowerBound() {
		// Without a lower-bound flag this only logs and still returns the stored field.
		if (!isKindLB()) {
			JaguarEditor.debug("lower bound shouldn't happen!");
		}
		return lowerBound;
	}

	private void getModelElementErrors(ErrorList errors, String value) {

		// skip if there's no instance value and its not a required element
		if ((!isInstance_enabled() && isOptional()) || !isKindPrimary()) {
			return;
		}

		// there are not value when there should be exception
		if (value == null && isKindIntOrRealString()) {
			boolean hasproblem = true;

			// special cases for arrays that can be of length 0
			if(isKindArray() && !isOptional()) {
				ModelElement alen = getArrayLengthElement();
				if (alen != null
						&& alen.getInstance_value() != null
						&& alen.getInstance_value().length() >= 1) {
					int maxRows = 0;
					try { maxRows = Integer.parseInt(alen.getInstance_value());
					} catch (NumberFormatException e) { }
					if(maxRows == 0) { hasproblem = false; }
				}
			}
			if(hasproblem) {
				errors.add("requires a valid " + getType() + " value", this,
					getOffset(), getKeywordLength(), getName());
			}
			return;
		} else if(isKindArray()) {
			value = value.replace(',', ' ');
			value = value.replace('\r', ' ');
			value = value.replace('\n', ' ');
		}

		/*
		 *  Error tests
		 */

		// test single values
		Matcher fit = null;
		if (!isKindArray()) {

			// Scalars must match the Validation pattern for their type before their bounds are
			// checked; untyped scalars are not checked at all. An empty value is reported at the
			// keyword, a malformed one at the value offset with its own length.
			if (isKindInt()) {
				fit = Validation.paternInteger.matcher(value);
			} else if (isKindReal()) {
				fit = Validation.paternReal.matcher(value);
			} else if (isKindString()) {
				fit = Validation.paternQuotedString.matcher(value);
			} else {
				return;
			}

			if (fit.matches()) {
				addErrorOnBoundaries(value, errors);
			} else {
				if (value.length() == 0) {
					errors.add(" does not have a valid "
							+ getType().toLowerCase()
							+ " value specified", this, getOffset(),
							getKeywordLength(), getName());
				} else {
					errors.add("'" + value + "' is not a valid "
							+ getType().toLowerCase(), this,
							getValueOffset(), value.length(),
							getName());
				}
			}

		}

		// test array values
		else {
			// Each whitespace-separated token is matched by type; integer and real tokens also get
			// a bound check, which ignores tokens Float cannot parse. A token's index is recorded
			// when it fails the pattern, when it is a "?" placeholder left by addListElements, or
			// when a string token has a quote at neither end.
			Scanner streamToken = new Scanner(value);
			streamToken.useDelimiter("[\\s]+");

			Matcher tempMatcher = null;
			ArrayList<Integer> errorIndexArray = new ArrayList<>();
			int errorDetectorCounter = 0;
			while (streamToken.hasNext()) {
				String val = "";
				val = streamToken.next();

				if (isKindInt()) {
					tempMatcher = Validation.paternInteger.matcher(val);
					addErrorOnBoundaries(val, errors);
				} else if (isKindReal()) {
					tempMatcher = Validation.paternReal.matcher(val);
					addErrorOnBoundaries(val, errors);
				} else if (isKindString()) {
					tempMatcher = Validation.paternQuotedString.matcher(val);
				}
				if (!tempMatcher.matches() && (!isOptional() || (isOptional() && val.length() != 0))) {
					errorIndexArray.add(errorDetectorCounter);
				}
				else if (val.equals("?")) {
					errorIndexArray.add(errorDetectorCounter);
				} else if (!val.startsWith("'") && !val.endsWith("'") && isKindString()) {
					errorIndexArray.add(errorDetectorCounter);
				}
				errorDetectorCounter++;
			}
			// Every bad index goes into one array error that spans the whole value, and the
			// row-count check below is then skipped.
			if (errorIndexArray.size() != 0) {
				errors.addArrayError(
						value
								+ " is not a valid "
								+ getType().toLowerCase(), this,
						getValueOffset(), value.length(), errorIndexArray);
				return;
			}

		}

		// check specific amount of values requested

		if (isKindArray()) {

			// get array_length int value
			ModelElement alen = getArrayLengthElement();
			if (alen != null
					&& alen.getInstance_value() != null
					&& alen.getInstance_value().length() >= 1) {

				int maxRows = 0;
				try {
					maxRows = Integer.parseInt(alen.getInstance_value());
				} catch (NumberFormatException e) {
					return;
				}
				int valueCount = 0;
				if(value != null && value.length() > 0) {
					// The checked value is counted by whitespace-separated tokens, so doubled spaces
					// do not inflate the count.
					valueCount = new StringTokenizer(value).countTokens();
				}

				if (valueCount < maxRows) {
					errors.add("Does not have all "+maxRows +" values defined by "+ alen.getName(), this,
							getOffset(), getKeywordLength(), getName());
				}
				else if (valueCount > maxRows) {
					errors.add("Exceeds the limit of "+maxRows +" values defined by "+ alen.getName(), this,
							getOffset(), getKeywordLength(), getName());
				}
			}
		}

	}

	/**
	 * Checks a given value, not the stored one, and skips the children, so an edit can be tested
	 * before it is stored.
	 */
	public ErrorList getModelElementErrorsOnly(String value) {
		ErrorList errors = new ErrorList();
		getModelElementErrors(errors, value);
		return errors;
	}

	public String getName() {
		// A null name reads as a fixed placeholder, so string operations on the name never meet
		// null.
		if (name == null) {
			return "NULL!!!!";
		}
		return name;
	}

	public ErrorList getNestedErrorsOnly() {
		ErrorList errors = new ErrorList();
		processNestedErrors(errors);
		return errors;
	}

	public int getNum() {
		return numElements;
	}

	public int getNumElements() {
		return numElements;
	}

	/**
	 * return Child count only if they have been selected.
	 *
	 * @return the num enabled children
	 */
	public int getNumEnabledChildren() {
		int counter = 0;
		if (getPointer() != null) {
			for (ModelGrouping g : getPointer()) {
				if (g.getSelected() == null) {
					if (g.sizeNoAlias() > 0) {
						if (g.getSelected() != null
								&& g.getSelected().isInstance_enabled()) {
							counter++;
						}
					}
				} else {
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * -1 until setOffset is called; error entries use it as the keyword position.
	 */
	public int getOffset() {
		return elementKeywordOffset;
	}

	public ModelGrouping getParentGroupingReference() {
		return parentGroupingReference;
	}

	public ModelContainer getPointer() {
		return pointer;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public String getPrettySubgroupName() {
		return prettySubgroupName;
	}

	/**
	 * Returns the pretty or plain name, depending on the preferences or the active editor page.
	 */
	public String getSmartDisplayName() {

		// Any null along the workbench chain, such as no active window, page or editor, is caught
		// and ends in the plain name, as does an active editor that is not a JaguarEditor or a
		// page that is not a JaguarFormPage.
		try {

			if (!isInGUI()) {
				// Outside the GUI the preference alone decides, and an element without a pretty
				// name keeps its plain name.
				if (JaguarPlugin.getDefault().getPreferenceStore()
						.getBoolean("pretty_display")) {
					return getDisplayName();
				} else {
					return getName();
				}
			}

			IWorkbenchPart jagEditor = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage().getActiveEditor()
					.getSite().getPart();

			if (jagEditor instanceof JaguarEditor) {
				IFormPage formPage = ((JaguarEditor) jagEditor).getActivePageInstance();
				if (formPage != null) {
					if (formPage instanceof JaguarFormPage) {
						JaguarFormPage jagFormPage = (JaguarFormPage) formPage;
						if (jagFormPage.getMasterDetailsPage().isDisplayPrettyName()) {
							return getDisplayName();
						}
					}
				}
			}
		} catch (NullPointerException npe) {
		}

		return getName();

	}

	/**
	 * Makes a tokenizer of a string array's value read numbers as words ('-', '.', '/' and the
	 * digits), so an unquoted number keeps the text it was typed with: 3 stays 3, not 3.0.
	 */
	public static void readNumbersAsWords(StreamTokenizer tokenizer) {
		// ordinaryChars first strips the numeric attribute these characters carry by default, and
		// the comment role of '/'; wordChars then makes the whole range from '-' to '9' word
		// characters.
		tokenizer.ordinaryChars('-', '9');
		tokenizer.wordChars('-', '9');
	}

	/**
	 * Write content of Model to a string buffer.
	 *
	 * @param depth - nesting depth of this element
	 * @param sb - buffer the text is appended to
	 * @param find - element at which writing stops, or null
	 * @return true if writing stopped early
	 */
	public boolean getTextFromModel(int depth, StringBuilder sb, ModelElement find) {

		// Disabled and non-primary elements write nothing and let the walk continue. The find test
		// comes after this one, so a disabled target does not stop the walk here; the grouping
		// checks below compare identifications before or instead of recursing, which also catches
		// such a target.
		if (!isInstance_enabled() || !isKindPrimary()) { return false; }
		if (find != null) {
			// Stopping returns true before anything of find is written, so the buffer ends with
			// the text that precedes it.
			if (getIdentification().equals(find.getIdentification())) { return true; }
		}

		// do instance output
		if (getBeforeComment() != null && getBeforeComment().length() > 0) {
			sb.append(getBeforeComment());
		}
		if (getName().length() > 0) {
			sb.append(getName()).append(" ");
		}

		// get instance_value
		if (isKindIntOrRealString() && getInstance_value() != null) {
			if (isKindArray()) {

				// get array_length int value
				ModelElement alen = getArrayLengthElement();
				// No length element means no row limit.
				int maxRows = Integer.MAX_VALUE;
				if (alen != null) {
					try {
						String val = alen.getInstance_value();
						if (val != null) {
							maxRows = Integer.parseInt(val);
						}
					} catch (NumberFormatException e) {
						// An unparsable length writes the raw value, and the write goes on with the
						// next element: the find element has not been reached.
						sb.append(getInstance_value()).append('\n');
						return false;
					}
				}

				if (this.isKindString()) {
					// String arrays are retokenized: quoted entries are rewritten in single
					// quotes, "?" stays, and each token gets a trailing space; at most maxRows
					// tokens are written, so "'a' 'b' 'c'" with length 2 gives "'a' 'b' ".
					StreamTokenizer tokenizer = new StreamTokenizer(
							new StringReader(getInstance_value()));
					// An unquoted number is written as it was typed.
					readNumbersAsWords(tokenizer);
					try {

						int counter = 0;
						while (tokenizer.nextToken() != StreamTokenizer.TT_EOF
								&& counter++ < maxRows) {
							if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
								sb.append(tokenizer.sval);
							} else if (tokenizer.ttype == StreamTokenizer.TT_EOL) {
								// need to check
							} else if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
								// need to check
							} else if (tokenizer.ttype == '\'') {
								sb.append("'" + tokenizer.sval + "'");
							} else if (tokenizer.ttype == '?') {
								sb.append("?");
							} else {
								sb.append((char) tokenizer.ttype);
							}
							sb.append(" ");
						}

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {

					// maxRows = min(maxrows, tokencounter)
					String[] instanceValueSplit = getInstance_value().split(" ", -1);
					// Numeric arrays keep at most maxRows non-empty pieces, dropping the empty
					// ones that doubled spaces leave; "1 2 3 4" with length 3 gives "1 2 3", and
					// "1  2" gives "1 2".
					int setLength = maxRows > instanceValueSplit.length ? instanceValueSplit.length : maxRows;

					int counter = 0;
					for (int k = 0; counter < setLength && k < instanceValueSplit.length; k++) {
						if (instanceValueSplit[k].length() > 0) { // this is needed in case there are duplicates ? such as the case with question marks
							counter++;
							if (k > 0) {
								sb.append(" ");
							}
							sb.append(instanceValueSplit[k]);
						}
					}
				}
			}
			else {
				// Scalars are written as stored, so string values keep the quotes
				// setInstance_value added.
				sb.append(getInstance_value());
			}
		}

		if (getInlineComment() != null && getInlineComment().length() > 0) {
			sb.append(" ").append(getInlineComment());
		}
		sb.append('\n');

		// do nested elements
		ModelGrouping group;
		// For each grouping the selected element is written. Without a selection, a grouping with
		// exactly one non-alias member writes its first primary member, which writes nothing
		// unless enabled; a grouping with several members writes nothing but still stops when find
		// is one of them.
		if (getPointer() != null) {
			for (Iterator iterator = getPointer().iterator(); iterator
					.hasNext();) {
				group = (ModelGrouping) iterator.next();

				if (group.getSelected() != null) {
					if (group.getSelected().getTextFromModel(depth + 1, sb, find)) {
						return true;
					}
					} else {
					if (group.sizeNoAlias() == 1) {
						ModelElement onlyElement = null;

						// try to find an element of kind primary to use
						for (ModelElement e : group) {

							if (e.isKindPrimary()) {
								onlyElement = e;
								break;
							}
						}
						if (onlyElement != null) {
							if (find != null) {
								if (onlyElement.getIdentification().equals(find.getIdentification())) {
									return true;
								}
							}
							if (onlyElement.getTextFromModel(depth + 1, sb, find)) {
								return true;
							}
						}
					} else if (group.sizeNoAlias() > 1) {
						for (ModelElement element : group) {
							if (find != null) {
								if (element.getIdentification().equals(find.getIdentification())) {
									return true;
								}
							}
						}
					}

				}
			}
		}
		return false;
	}

	public boolean getTextFromModel(StringBuilder sb, ModelElement find) {
		return getTextFromModel(0, sb, find);
	}

	/**
	 * Since isOptional is false whenever inGUI is false, the label reduces to isOptional(). For a
	 * required integer with lower bound 0 and default 5 the text is " Required Integer.  Minimum
	 * value: 0, Default value: 5"; integer bounds print without decimals, and a numeric element
	 * without a default shows 0.
	 */
	public String getTooltip() {
		StringBuilder defaultText = new StringBuilder();
		if (this.isOptional() && 
				(isInGUI() ||
						!isInstance_enabled())) {
			defaultText.append(" Optional ");
		} else {
			defaultText.append(" Required ");
		}

		if (getType() != null) {
			defaultText.append(getType()).append(". ");
		}

		if (this.isKindLB() && getLowerBound() != -1) {
			defaultText.append(" Minimum value: ");
			if (this.isKindInt()) {
				defaultText.append((int) (getLowerBound())).append(",");
			} else {
				defaultText.append(getLowerBound()).append(",");
			}
		}

		if (this.isKindUB() && getUpperBound() != -1) {
			defaultText.append(" Maximum value: ");
			if (this.isKindInt()) {
				defaultText.append((int) (getUpperBound())).append(",");
			} else {
				defaultText.append(getUpperBound()).append(",");
			}
		}

		if (getDefaultValue() != null && getDefaultValue().length() > 0) {
			defaultText.append(" Default value: " + getDefaultValue());
		}

		return defaultText.toString();
	}

	/**
	 * Gets the top parent model element.
	 *
	 * @return the top parent model element
	 */
	public ModelElement getTopParentModelElement() {
		// Climbs to the nearest element with topLevel set, this element included; a null parent
		// element or a broken link yields null.
		ModelElement temp = this;
		while (true) {
			if (temp == null) {
				return null;
			}
			try {
				if (!temp.isTopLevel()) {
					temp = temp.getParentGroupingReference()
							.getParentReference().getParentElement();
					continue;
				}
				return temp;

			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Gets the top parent section.
	 *
	 * @return the top parent section
	 */
	public ModelMain.SECTION getTopParentSection() {

		// Same climb; the top element's upper-cased name must name a ModelMain.SECTION constant,
		// otherwise valueOf throws and null is returned.
		ModelElement temp = this;
		while (true) {
			if (temp == null) {
				return null;
			}
			try {
				if (!temp.isTopLevel()) {
					temp = temp.getParentGroupingReference()
							.getParentReference().getParentElement();
					continue;
				}
				return (ModelMain.SECTION.valueOf(temp.getName()
						.toUpperCase()));

			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Counts groupings that either have a selection or have at least one non-alias member.
	 */
	public int getTotalChildren() {
		int counter = 0;
		if (getPointer() != null) {
			for (ModelGrouping g : getPointer()) {
				if (g.getSelected() == null) {
					if (g.sizeNoAlias() > 0) {
						counter++;
					}
				} else {
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * Null for a kind with no type bits; getAdvanedToolTip prints "no value" in that case.
	 */
	public String getType() {
		if (this.isKindArray()) {
			if (this.isKindInt()) {
				return "Array of integers";
			} else if (this.isKindReal()) {
				return "Array of reals";
			} else if (this.isKindString()) {
				return "Array of strings";
			}
			return null;
		}
		if (this.isKindInt()) {
			return "Integer";
		} else if (this.isKindReal()) {
			return "Real";
		} else if (this.isKindString()) {
			return "String";
		}

		return null;
	}

	public float getUpperBound() {
		if (!isKindUB()) {
			JaguarEditor.debug("upper bound shouldn't happen!");
		}
		return upperBound;
	}

	public int getValueOffset() {
		return elementValueOffset;
	}

	/**
	 * True when the text used a shorter keyword, e.g. "mat" recorded with length 3 for "material".
	 */
	public boolean isAbbreviated() {
		if (getName().length() != getKeywordLength()) {
			return true;
		}
		return false;
	}

	/**
	 * true if this element is below "variables" and one of its children is an array
	 */
	public boolean isContainsTable() {
		ModelGrouping g;
		ModelElement element;

		if (getPointer() != null) {
			if (this.isParentVariables()) {
				for (Iterator iterator = getPointer().iterator(); iterator
						.hasNext();) {
					g = (ModelGrouping) iterator.next();
					for (Iterator iterator2 = g.iterator(); iterator2.hasNext();) {
						element = (ModelElement) iterator2.next();
						if (element.isKindArray()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public boolean isDefaultInDescription() {
		return defaultInDescription;
	}

	public boolean isDefaultInGroup() {
		return defaultInGroup;
	}

	public boolean isInGUI() {
		return inGUI;
	}

	public boolean isInstance_enabled() {
		return instance_enabled;
	}

	public boolean isKindArray() {
		if ((kind & 0x4) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Each bound has two bits; one alone gives strict or can-equal, while both set make isKindLB
	 * or isKindUB true with neither strict nor can-equal holding.
	 */
	public boolean isKindCaneqLB() {
		if ((kind & 0x20) != 0 && (kind & 0x10) == 0) {
			return true;
		}
		return false;
	}

	public boolean isKindCaneqUB() {
		if ((kind & 0x80) != 0 && (kind & 0x40) == 0) {
			return true;
		}
		return false;
	}

	public boolean isKindInt() {
		if ((kind & 0x3) == 1) { return true; }
		return false;
	}

	/**
	 * True for any non-zero type bits, the same as (kind & 0x3) != 0.
	 */
	public boolean isKindIntOrRealString() {
		if ((kind & 0x3) == 1 || (kind & 0x3) == 2 || (kind & 0x3) == 3) { return true; }
			return false;
	}

	public boolean isKindLB() {
		if ((kind & 0x30) != 0) {
			return true;
		}
		return false;
	}

	public boolean isKindPrimary() {
		if ((kind & 0x8) != 0) {
			return true;
		}
		return false;
	}

	public boolean isKindReal() {
		if ((kind & 0x3) == 2) { return true; }
			return false;
	}

	public boolean isKindStrictLB() {
		if ((kind & 0x10) != 0 && (kind & 0x20) == 0) {
			return true;
		}
		return false;
	}

	public boolean isKindStrictUB() {
		if ((kind & 0x40) != 0 && (kind & 0x80) == 0) {
			return true;
		}
		return false;
	}

	public boolean isKindString() {
		if ((kind & 0x3) == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Both top-level bits set is tested as at least once; 0x100 alone as at most once and 0x200
	 * alone as only once.
	 */
	public boolean isKindTopLevelAtLeastOnce() {
		if ((kind & 0x300) == 0x300) {
			return true;
		}
		return false;
	}

	public boolean isKindTopLevelAtMostOnce() {
		if ((kind & 0x100) == 0x100 && (kind & 0x200) == 0) {
			return true;
		}
		return false;
	}

	public boolean isKindTopLevelOnlyOnce() {
		if ((kind & 0x200) == 0x200 && (kind & 0x100) == 0) {
			return true;
		}
		return false;
	}

	public boolean isKindUB() {
		if ((kind & 0xc0) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * An element with required 0 is optional while inGUI is true and required once inGUI is false.
	 */
	public boolean isOptional() {
		if (!inGUI) {
			return false;
		}
		if (required <= 0) {
			return true;
		}
		return false;
	}

	public boolean isParentVariables() {

		// Tests ancestors only, not this element, matching "variables" in any case; a broken link
		// or a null parent ends with false.
		ModelElement temp = this;
		while (true) {
			if (temp == null) {
				return false;
			}
			try {
				temp = temp.getParentGroupingReference()
						.getParentReference().getParentElement();
				if (temp == null) {
					return false;
				}
				if (temp.getName().equalsIgnoreCase("variables")) {
					return true;
				}

			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean isTopLevel() {
		return topLevel;
	}

	// deep copy through a serialization round trip
	public ModelElement makeDeepCopy() throws Exception {

		ObjectOutputStream outStream = null;
		ObjectInputStream inStream = null;

		try {

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			outStream = new ObjectOutputStream(byteOut);
			outStream.writeObject(this);
			outStream.flush();

			ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut
					.toByteArray());
			inStream = new ObjectInputStream(byteIn);
			ModelElement newElement = (ModelElement) inStream.readObject();

			outStream.close();
			inStream.close();

			return newElement;

		} catch (Exception e) {
			throw e;
		}
	}

	public void pausePropertyChange(boolean pause) {
		// Mutes events from this element and from its direct children, which test their parent's
		// flag too; grouping selection in setInstance_enabled still updates.
		pausePropChange = pause;
	}

	private void processNestedErrors(ErrorList errors) {
		// stop recursing if validation is not needed
		if (!isInstance_enabled() || getPointer() == null) {
			return;
		}
		// get errors for all children
		for (ModelGrouping grouping : getPointer()) {
				grouping.getErrors(errors);
		}
	}

	/**
	 * Removes the entries at the given indices from the array value.
	 *
	 * @param removeListIndex -
	 *            indices of the entries to remove
	 */
	public void removeListElements(int[] removeListIndex) {
		// Keeps rows 0 to maxRows-1 unless listed, so "a b c d" with length 4 and indices {1, 3}
		// becomes "a c"; rows past the length are dropped and a repeated index acts once. The
		// length element keeps its number.
		try {
			if (isKindArray() && isKindIntOrRealString()) {

				// get array_length int value
				ModelElement alen = getArrayLengthElement();
				if (alen != null
						&& alen.getInstance_value() != null
						&& alen.getInstance_value().length() >= 1) {

					StringBuilder sb = new StringBuilder();
					int maxRows = 0;
					try {
						maxRows = Integer.parseInt(alen.getInstance_value());
					} catch (Exception e) {
						return;
					}
					String instanceVal = getInstance_value();
					// Trimming first keeps a leading or trailing space from turning into an empty
					// first or last row.
					String[] instanceValueSplit = instanceVal != null ? instanceVal.trim().split(" ", -1) : new String[0];
					boolean added = false;
					int iteratingRow = 0;
					while (iteratingRow < maxRows) {
						boolean removed = false;
						for (int selectedRow : removeListIndex) {
							if (selectedRow == iteratingRow) {
								removed = true;
								break;
							}
						}

						if (!removed) {
							if (added) {
								sb.append(" ");
							}
							added = true;
							if (instanceValueSplit.length > iteratingRow) {
								sb.append(instanceValueSplit[iteratingRow]);
							}
						}
						iteratingRow++;
					}

					this.setInstance_value(sb.toString());
				}
				else
				{
					JaguarPlugin.logInfo("alen most likely null val: " + alen);
				}
			}
		} catch (NumberFormatException e) {
			JaguarPlugin.logError("Unable to parse value", e);
		}
	}

	public void removePropertyChangeListener(InputDeckInstance inputDeckInstance) {

		// The support object itself is dropped, so no events fire until addPropertyChangeListener
		// creates a new one.
		if (changes != null) {
			changes.removePropertyChangeListener(PROP_MODEL_ELEMENT_CHANGE_INSTANCE_VALUE, inputDeckInstance);
			changes.removePropertyChangeListener(PROP_MODEL_ELEMENT_CHANGE_INSTANCE_ENABLE, inputDeckInstance);
			changes.removePropertyChangeListener(PROP_MODEL_ELEMENT_CHANGE_CHILDREN_SELECTION_CHANGED, inputDeckInstance);
			changes = null;
		}
	}

	public boolean samePath(ModelElement hint) {
		// Compares names level by level up the tree; the paths match only when both chains run out
		// at the same depth, so "a/b/c" against "x/b/c" is false and a null hint is false. Each
		// compared element needs a parent grouping with a parent reference.
		ModelElement a = hint;
		ModelElement b = this;

		if (a == null || b == null) {
			// Failed to compare
		} else {

			if (!a.getName().equals(b.getName())) {
				// Failed to compare
				return false;

			} else {
				a = a.getParentGroupingReference().getParentReference().getParentElement();
				b = b.getParentGroupingReference().getParentReference().getParentElement();

				if (a != null && b != null) {
					return a.samePath(b);
				}
			}
		}
		if (a == null && b == null) {
			return true;
		}
		return false;
	}


	/**
	 * set the alias group of the element.
	 */
	public void setAliasGroup(int aliasGroup) {
		this.aliasGroup = aliasGroup;
	}

	@Deprecated
	public void setAlt(int alt) {
		this.grouping = alt;
	}

	public void setBeforeComment(String beforeComment) {
		this.beforeComment = beforeComment;
	}

	public void setDefaultInDescription(boolean defaultInDescription) {
		this.defaultInDescription = defaultInDescription;
	}

	public void setDefaultInGroup(boolean defaultInGroup) {
		this.defaultInGroup = defaultInGroup;
	}

	public void setDefaultReal(float defaultReal) {
		this.defaultReal = defaultReal;
	}

	public void setHeaderInDescription(String headerInDescription) {
		this.headerInDescription = headerInDescription;
	}

	public void setHeaderInGroup(String headerInGroup) {
		this.headerInGroup = headerInGroup;
	}

	/**
	 * Sets the value of the ID_ field and enables it.
	 */
	public void setIDName(String name) {

		// Goes through setInstance_value, so a plain name gets quotes if the ID element is a
		// string scalar, and enabling it selects it in its grouping.
		ModelElement e = getIDElement();
		if (e != null) {
			e.setInstance_value(name);
			e.setInstance_enabled(true);
		}
	}

	public void setInGUI(boolean inGUI) {
		this.inGUI = inGUI;
	}

	public void setInlineComment(String inlineComment) {
		this.inlineComment = inlineComment;
	}

	public void setInstance_enabled(boolean instance_enabled) {

		// Enabling selects this element in its grouping and disabling clears the grouping's
		// selection whichever element held it; this happens even while events are paused.
		if (getParentGroupingReference() != null && getParentGroupingReference().sizeNoAlias() >= 1) {
			if (instance_enabled) { getParentGroupingReference().setSelected(this);
			} else { getParentGroupingReference().setSelected((ModelElement) null); }
		}

		// The old flag is read before the field changes, so the event carries both states.
		boolean old = this.instance_enabled, noPause =
			!pausePropChange
			&& getParentGroupingReference() != null
			&& getParentGroupingReference().getParentReference().getParentElement() != null
			&& !getParentGroupingReference().getParentReference().getParentElement().pausePropChange;

		this.instance_enabled = instance_enabled;

		if(changes == null) {
			assert(changes != null);
			JaguarEditor.debug("Should not be here -- set addPropertyChangeListener()");
		}

		if(noPause && old != instance_enabled && changes != null) {
			changes.firePropertyChange(new PropertyChangeEvent(this, PROP_MODEL_ELEMENT_CHANGE_INSTANCE_ENABLE, Boolean.valueOf(old), Boolean.valueOf(instance_enabled)));
		}
	}

	/**
	 * store the instance_value on the element by injecting quotes on details + firing.
	 *
	 * @param instance_value - the new value
	 */
	public void setInstance_value(String instance_value) {

		// A scalar string without any quote mark is wrapped, so abc becomes 'abc' while it's and
		// empty text stay as given; arrays are never wrapped.
		if (isKindString() && instance_value != null
				&& !instance_value.contains("'") && instance_value.length() > 0
				&& !isKindArray()) {
			instance_value = "'" + instance_value + "'";
		}

		String old = this.instance_value;
		this.instance_value = instance_value;

		boolean noPause =
			!pausePropChange
			&& getParentGroupingReference() != null
			&& getParentGroupingReference().getParentReference() != null
			&& getParentGroupingReference().getParentReference().getParentElement() != null
			&& !getParentGroupingReference().getParentReference().getParentElement().pausePropChange;

		// addPropertyChangeListener must have been called first. Without it, changes is null and
		// no event is fired.
		if(changes == null) {
			assert(changes != null);
			JaguarEditor.debug("Should not be here -- set addPropertyChangeListener()");
		}

		// The reference test skips the same object, and PropertyChangeSupport drops events whose
		// old and new values are equal and non-null, so storing an equal string fires nothing.
		if(noPause && old != instance_value && changes != null) {
			changes.firePropertyChange(new PropertyChangeEvent(this, PROP_MODEL_ELEMENT_CHANGE_INSTANCE_VALUE, old, instance_value));
		}
	}

	/**
	 * Passing -1 brings back the name-length fallback of getKeywordLength.
	 */
	public void setKeywordLength(int length) {
		elementKeywordLength = length;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setLowerBound(float lowerBound) {
		this.lowerBound = lowerBound;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNum(int num) {
		numElements = num;
	}

	public void setNumElements(int numElements) {
		this.numElements = numElements;
	}

	public void setOffset(int offset) {
		elementKeywordOffset = offset;
	}

	/**
	 * The back link every upward walk follows, through getParentReference() to the parent element.
	 */
	public void setParentGroupingReference(ModelGrouping parentGroupingReference) {
		this.parentGroupingReference = parentGroupingReference;
	}

	/**
	 * Unlike the constructor, does not call setElementParent, so the container's parent element
	 * stays as it was.
	 */
	public void setPointer(ModelContainer pointer) {
		this.pointer = pointer;
	}

	/**
	 * topLevel ends the upward climbs in getAdvanedToolTip, getTopParentModelElement and
	 * getTopParentSection, and getIDElement only searches for such elements.
	 */
	public void setTopLevel(boolean topLevel) {
		this.topLevel = topLevel;
	}

	public void setUpperBound(float upperBound) {
		this.upperBound = upperBound;
	}

	public void setValueOffset(int offset) {
		elementValueOffset = offset;
	}

	public String toString() {
		// The identity part from Object.toString tells apart elements with the same name.
		return "" + name + " - "+ super.toString();
	}

	public String getMetaData() {
		// A one-line dump of the name, pretty name, kind flags, optional state, top-level flag and
		// description, with a tab after the name.
		return getName() + '\t'
				+ " prettyname?" + getPrettyName()
				+ " array?" + isKindArray()
				+ " int?" + isKindInt()
				+ " primary?" +isKindPrimary()
				+ " real?" + isKindReal()
				+ " string?" + isKindString()
				+ " optional?" +isOptional()
				+ " top level?" + this.isTopLevel()
				+  " description?" + this.getDescription();
	}
}
