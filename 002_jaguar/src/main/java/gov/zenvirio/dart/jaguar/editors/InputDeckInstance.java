/*
 * Holds one parsed input deck as a list of top-level section elements taken from a grammar model,
 * which it builds or re-syncs from an Importer's keyword groups and can write back out as text.
 * initialize2 builds from scratch, while updateModel2 first resets every value, reuses matching
 * sections, and retries keywords that did not fit before each new section and at the end. Both
 * walk a stack of model elements through processUpdateKey, which finds a keyword under the stack
 * top, enables it and its parent chain, and pops upward when the keyword is not there. Parse
 * errors gather in parsingErrors and waiting comments in commentList, and both are cleared at the
 * start of each pass. Property changes from every listened element are relayed to registered
 * editors and set the dirty flag.
 */
package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.core.ErrorMessage;
import gov.zenvirio.dart.jaguar.core.Importer;
import gov.zenvirio.dart.jaguar.core.model.ModelContainer;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;
import gov.zenvirio.dart.jaguar.core.parse.BaseParseObject;
import gov.zenvirio.dart.jaguar.core.parse.KeywordGroup;
import gov.zenvirio.dart.jaguar.core.parse.KeywordParseObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Registers itself as a listener on every element of each subtree it adds, so an edit anywhere in
 * the tree reaches propertyChange below.
 */
public class InputDeckInstance implements PropertyChangeListener
{

    /**
     * Top-level section elements in deck order; getTextFromModel and getOffset walk them in this
     * order, and getInstances hands out this same object.
     */
    private final ModelGrouping instances = new ModelGrouping();

    /**
     * Source of section templates: newSection takes fresh top-level sections from it, and
     * getAllErrorList asks it which sections exist.
     */
    private final ModelMain grammar;

    /**
     * Editors registered here get the events this class fires with itself as source, and the
     * element events that propertyChange relays.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(
            this);

    public static final String PROP_INPUT_DECK_UPDATED = "PROP_INPUT_DECK_UPDATED";
    public static final int newLineLength = 1;

    /**
     * getUndefinedKeywords picks out parse errors by this text, and the messages built in
     * initialize2 and processOutOfOrderKeywords begin with it, so the two must stay in step.
     */
    private static final String INVALID_KEYWORD = "Detected an invalid keyword";

    /**
     * Filled while parsing by initialize2, updateModel2, processUpdateKey and
     * processOutOfOrderKeywords, cleared at the start of each pass, and appended last by
     * getAllErrorList.
     */
    private final ErrorList parsingErrors = new ErrorList();

    /**
     * Comment lines waiting for the next keyword that matches; processUpdateKey adds them before
     * its lookup and hands them to the element it enables, so comments of an unmatched keyword
     * move on to the next matched one.
     */
    ArrayList<String> commentList = new ArrayList<String>();

    /**
     * Set by propertyChange on every relayed event; only setDirty clears it.
     */
    boolean dirtyBit = false;

    /**
     * The deck starts with no instances; they come from initialize2, updateModel2, newSection or
     * addTopLevelInstance.
     */
    public InputDeckInstance(final ModelMain grammerModelNIDR)
    {
        grammar = grammerModelNIDR;
      
    }

    public void addPropertyChangeListener(final JaguarEditor jaguarEditor)
    {
        changes.addPropertyChangeListener(jaguarEditor);

    }

    /**
     * Runs removePropertyChange over the subtree before initializePropertyChange, so this listener
     * is taken off an element that already carries it before being added back.
     */
    public void addTopLevelInstance(final ModelElement e)
    {       
        removePropertyChange(e);
        initializePropertyChange(e);
        instances.add(e);
        // Fires PROP_INPUT_DECK_UPDATED with no old value and the added element as the new value.
        changes.firePropertyChange(new PropertyChangeEvent(this,
                PROP_INPUT_DECK_UPDATED, null, e));
    }

    /**
     * Resets the whole tree under each top-level instance by going through the grouping that holds
     * that instance.
     */
    private void disableAll()
    {
        for (final ModelElement e : instances)
        {
            disableAll(e.getParentGroupingReference());
        }
    }
 
    private void disableAll(final ModelGrouping g)
    {
        // Clearing the selection first lets processUpdateKey's "already has ... selected" check
        // start from nothing on the next read.
        g.setSelected((ModelElement)null);
        for (int i = g.size() - 1; i >= 0; i--)
        {
            final ModelElement e = g.get(i);
            // The resets run between pausePropertyChange(true) and pausePropertyChange(false);
            // updateModel2 calls this before it re-reads the deck.
            e.pausePropertyChange(true);
            // An offset of -1 marks the element as not placed in the text; processUpdateKey sets
            // real offsets again when the keyword is read.
            e.setOffset(-1);
            e.setValueOffset(-1);
            e.setInstance_enabled(false);
            // String kinds go back to an empty string; other kinds go to null, and only when they
            // hold a value.
            if (e.isKindString())
            {
                e.setInstance_value("");
            }
            else if (e.getInstance_value() != null)
            {
                e.setInstance_value(null);
            }
            // Recurses into every nested grouping, so nothing below a top-level instance keeps a
            // value or an enabled flag.
            if (e.getPointer() != null)
            {
                for (final ModelGrouping nestedGroup : e.getPointer())
                {
                    disableAll(nestedGroup);
                }
            }
            e.pausePropertyChange(false);
        }
    }

    /**
     * Kept only for callers; it always returns null.
     */
    @Deprecated
    public ModelElement find(ModelContainer modelContainer, String key)
    {
        return null;

    }

    /**
     * Collects children of every element on the stack, from top to bottom, whose names contain the
     * keyword or are contained in it. String.contains is case-sensitive, so "temp" matches
     * "temp_max" and "te" but not "Temp".
     */
    private ArrayList<ModelElement> findClosestMatches(final String keyword,
            final Stack<ModelElement> stack)
    {

        final ArrayList<ModelElement> ret = new ArrayList<ModelElement>();
        // Works on a clone, because popping would otherwise empty the caller's stack.
        final Stack<ModelElement> cloned = (Stack<ModelElement>) stack.clone();
        while (!cloned.isEmpty())
        {
            final ModelElement e = cloned.pop();

            // A null entry on the stack is passed over rather than read.
            if (e == null)
            {
                continue;
            }

            final ModelContainer c = e.getPointer();
            if (c != null)
            {
                for (final ModelGrouping grouping : c)
                {
                    for (final ModelElement element : grouping)
                    {
                        if (element.getName().contains(keyword)
                                || keyword.contains(element.getName()))
                        {
                            ret.add(element);
                        }

                    }
                }
            }
        }
        return ret;
    }

    /**
     * Scans the global deck.
     */
    public ModelElement findElement(final String string)
    {
        // Searches depth-first from the top-level instances with the grouping overload below.
        return findElement(string, instances);
    }

    /**
     * Scans the hint elements.
     */
    public ModelElement findElement(final String string, ModelContainer hint)
    {
        // Tries each grouping of the container in order; the first grouping that yields an element
        // wins.
        for (ModelGrouping g : hint)
        {
            ModelElement e = findElement(string, g);
            if (e != null)
            {
                return e;
            }
        }
        return null;

    }

    /**
     * Depth-first and case-insensitive: an element whose own name matches is returned before its
     * children are looked at; otherwise its nested groupings are searched before the next sibling.
     * For a grouping [a, x] where a holds a nested x, looking for "x" returns the nested one.
     */
    public ModelElement findElement(final String string,
            final ModelGrouping lookInModelGrouping)
    {
        for (final ModelElement element : lookInModelGrouping)
        {
            if (element.getName().equalsIgnoreCase(string))
            {
                return element;
            }
            else if (element.getPointer() != null)
            {
                ModelElement ele;
                for (final ModelGrouping g : element.getPointer())
                {
                    if ((ele = findElement(string, g)) != null)
                    {
                        return ele;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Re-indents raw lines by the depth of the element each line resolves to; kept for callers,
     * generateIndentation2 does the same from keyword groups.
     */
    @Deprecated
    public String generateIndentation(final Importer importer,
            String indentation)
    {

        StringBuilder indentedString = new StringBuilder();
        String line = importer.getNextLine();
        if (line == null)
        {

            return indentedString.toString();
        }

        Stack<ModelElement> stack = new Stack<ModelElement>();
        NEXT_LINE:
        while (line != null)
        {
            // Trimming drops the old indentation, so each line is written with only the indent
            // computed here.
            line = line.trim();

            // A blank line takes the current depth minus one; with an empty stack that is -1, and
            // getIndent then gives an empty string.
            if (line.length() == 0)
            {
                indentedString.append(
                        getIndent(stack.size() - 1, indentation))
                        .append(line).append(importer.getEOL());
                line = importer.getNextLine();
                continue;
            }

            // A trailing comma is cut off before matching, and the line is written without it
            // because line itself is reassigned.
            if (line.endsWith(","))
            {
                line = line.substring(0, line.length() - 1);
            }

            // A line equal to a lowercased section name is written at depth 0 and starts a new
            // stack holding a fresh section; newSection also appends that section to instances.
            for (ModelMain.SECTION sec : ModelMain.SECTION.values())
            {
                if (sec.name().toLowerCase().equals(line))
                {
                    indentedString.append(getIndent(0, indentation))
                            .append(line).append(importer.getEOL());
                    line = importer.getNextLine();
                    stack.clear();
                    ModelElement section = newSection(sec, false);
                    stack.push(section);

                    continue NEXT_LINE;
                }
            }
            String key = line;
            String val = null;

            // A line starting with # is kept whole as the key, with no value.
            if (!line.startsWith("#"))
            {
                // Splits on the first "=", otherwise on the first space: "temp = 5" and "temp 5"
                // both give key "temp" and value "5". With neither present the whole line stays
                // the key and the value is null.
                int splitIndex = 0;
                while (splitIndex == 0)
                {
                    splitIndex = line.indexOf("=");
                    if (splitIndex > -1)
                    {
                        key = line.substring(0, splitIndex).trim();
                        val = line.substring(splitIndex + 1, line.length())
                                .trim();
                        break;
                    }

                    else
                    {
                        splitIndex = line.indexOf(" ");
                        if (splitIndex > -1)
                        {
                            key = line.substring(0, splitIndex).trim();
                            val = line.substring(splitIndex + 1, line.length())
                                    .trim();
                            break;
                        }

                    }
                }

            }

            // processUpdateKey pops the stack while it searches, so the clone is put back on
            // failure and an unknown line keeps the depth it came in at.
            Stack<ModelElement> restoreIteratorStack = (Stack<ModelElement>) stack.clone();
            boolean success = processUpdateKey(key, val, null, null, stack,
                    true, 0, 0, null);
            if (!success)
            {
                stack = restoreIteratorStack;
            }
            // The stack now ends with the matched element, so a keyword directly under a section
            // sits at size 2 and gets one indent; the next sibling pops it and is pushed at the
            // same depth.
            indentedString.append(getIndent(stack.size() - 1, indentation))
                    .append(line).append(importer.getEOL());
            line = importer.getNextLine();

        }
        return indentedString.toString();
    }

    /**
     * Rebuilds each entry from its keyword group: comments before the keyword on their own lines
     * at depth 0, then the indented keyword, its values and its trailing comments.
     */
    public String generateIndentation2(Importer importer,
            String indentation)
    {

        StringBuilder indentedString = new StringBuilder();
        KeywordGroup keyword = importer.getNextKeyword2();
        // An empty first group gives an empty string.
        if (keyword.isEmpty())
        {
            return indentedString.toString();
        }

        Stack<ModelElement> stack = new Stack<ModelElement>();
        while (keyword != null)
        {
            for (BaseParseObject obj : keyword.getPreKeywordComments())
            {
                indentedString.append(getIndent(0, indentation))
                        .append(obj.getValue()).append(importer.getEOL());
            }

            // A group with no keyword ends the output once its leading comments have been written.
            if (keyword.getKeyword() == null
                    || keyword.getKeyword().getValue() == null)
                break;

            // A section keyword resets the stack to a fresh section, which newSection also appends
            // to instances. The loop then goes on, so the section name itself goes through
            // processUpdateKey; if that lookup fails the stack is restored to the section alone,
            // which puts the name at depth 0.
            for (ModelMain.SECTION sec : ModelMain.SECTION.values())
            {
                if (sec.name().toLowerCase().equals(keyword.getKeyword().getValue()))
                {
                    stack.clear();
                    ModelElement section = newSection(sec, false);
                    stack.push(section);

                    break;
                }
            }

            Stack<ModelElement> restoreIteratorStack = (Stack<ModelElement>) stack.clone();
            // Passes the joined post-value string as the value and no comments, so commentList
            // gets nothing from this path.
            boolean success = processUpdateKey(keyword.getKeyword().getValue(), keyword.getPostValueString(),
                    null, null, stack,
                    true, 0, 0, null);
            if (!success)
            {
                stack = restoreIteratorStack;
            }

            if (keyword.getKeyword() == null)
                break;

            indentedString.append(getIndent(stack.size() - 1, indentation))
                    .append(keyword.getKeyword().getValue());

            // Values are rejoined with one space each, so the spacing between them in the source
            // is not kept.
            for (BaseParseObject obj : keyword.getPostValues())
                indentedString.append(' ').append(obj.getValue());

            if (keyword.getPostKeywordComments().size() > 0)
                indentedString.append(" ")
                        .append(keyword.getPostKeywordCommentsString());

            indentedString.append(importer.getEOL());

            keyword = importer.getNextKeyword2();

        }

        return indentedString.toString();
    }

    /**
     * Collects each instance's own errors and a count check per instance, then one error for each
     * required section with no instance, then the parse errors last. The count check compares the
     * number of instances of the element's top section with the range its kind allows. Each
     * offending instance gets its own message, so two instances of an at-most-once section give
     * two errors.
     */
    public ErrorList getAllErrorList()
    {
        ErrorList ret = new ErrorList();

        for (ModelElement element : instances)
        {
            ret.addAll(element.getAllErrorsRecursive());

            String s = "";
            int max = Integer.MAX_VALUE;
            int min = 0;

            if (element.isKindTopLevelAtLeastOnce())
            {
                s = "There must be at least one instance";
                min = 1;
                max = Integer.MAX_VALUE;

            }
            else if (element.isKindTopLevelAtMostOnce())
            {
                s = "There should be at most one instance of "
                        + element.getName();
                min = 0;
                max = 1;
            }

            else if (element.isKindTopLevelOnlyOnce())
            {
                s = "There must be exacty one instance.";
                min = 1;
                max = 1;
            }
            else
            {
                s = "There is no restriction on the number of instances.";
                min = 0;
                max = Integer.MAX_VALUE;
            }

            // Counts the instances of the element's top section and checks that count against the
            // range set above; each instance of that section makes the same check on its own.
            final ModelGrouping m = getInstancesOf(
                    element.getTopParentSection());
            if (min > m.size() || m.size() > max)
            {
                ret.add(s, element, element.getOffset(),
                        element.getKeywordLength(),
                        element.getName());
            }
        }

        // A section that must be there but has no instance has nothing in the loop above to
        // report it, so it is reported here, at the start of the text.
        for (final ModelMain.SECTION sec : ModelMain.SECTION.values())
        {
            // A null result means the grammar has no such section, and it is skipped.
            final ModelElement section = grammar.getTopLevelSection(sec.toString(), false);
            if (section != null && getInstancesOf(sec).isEmpty()
                    && (section.isKindTopLevelAtLeastOnce() || section.isKindTopLevelOnlyOnce()))
            {
                ret.add("There must be at least one instance of " + section.getName(), section, 0, 0,
                        section.getName());
            }
        }

        // Parse errors come last, after the model and section-count errors.
        ret.addAll(parsingErrors);
        return ret;

    }

    /**
     * Holds only the elements' own errors, without the count checks or parse errors, and gives
     * null rather than an empty string when there are none.
     */
    public String getAllErrorsAsString()
    {

        StringBuilder sb = new StringBuilder();

        // Retrieve all critical kind errors.
        // Done when the model was parsed and the requisite kinds were not
        // detected.
        for (ModelElement element : instances)
        {
            ErrorList errors = element.getAllErrorsRecursive();
            if (!errors.isEmpty())
            {
                sb.append(errors.toString());
            }
        }

        if (sb.toString().length() == 0)
        {
            return null;
        }
        return sb.toString();

    }

    public boolean getDirty()
    {
        return dirtyBit;
    }

    /**
     * Repeats the indentation howMany times: 2 with two spaces gives four spaces; zero or a
     * negative count gives "".
     */
    private String getIndent(final int howMany, final String indentation)
    {

        String ret = "";
        for (int i = 0; i < howMany; i++)
        {
            ret += indentation;
        }
        return ret;

    }

    public ModelGrouping getInstances()
    {
        // Returns the live field, so changes made through it change the deck.
        return instances;
    }

    /**
     * Collects the instances whose name equals the section constant's toString, ignoring case; the
     * result is a new grouping but holds the same element objects.
     */
    public ModelGrouping getInstancesOf(final ModelMain.SECTION type)
    {
        final ModelGrouping result = new ModelGrouping();
        for (final ModelElement element : instances)
        {

            if (element.getName().equalsIgnoreCase(type.toString()))
            {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * The offset is the length of the text generated before find, 0 for an element at the very
     * start. It is -1 when find is not reached.
     */
    public int getOffset(final ModelElement find)
    {
        final StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (final ModelElement e : instances)
        {
            // Every instance writes into the same builder; the first one that reports reaching
            // find stops the walk, so the builder then holds only the text before it.
            if (e.getTextFromModel(sb, find))
            {
                found = true;
                break;
            }
        }
        final String text = sb.toString();
        if (found)
        {
            return text.length();
        }
        return -1;
    }

    public String getTextFromModel()
    {
        final StringBuilder sb = new StringBuilder();
        for (final ModelElement e : instances)
        {
            // With null as the element to find, each instance writes all of its text, in deck
            // order.
            e.getTextFromModel(sb, null);
        }
        return sb.toString();

    }

    /**
     * Kept only for callers; it does nothing, and initialize2 is the working form.
     */
    @Deprecated
    public void initialize(final Importer importer)
    {
    }

    /**
     * Reads keyword groups until one comes back empty. It clears comments and parse errors but not
     * instances, so the sections it reads are appended to any that are already there.
     */
    public void initialize2(final Importer importer)
    {
        commentList.clear();
        parsingErrors.clear();
        importer.resetCounter();
        Stack<ModelElement> stack = new Stack<ModelElement>();

        KeywordGroup keywordGroup = importer.getNextKeyword2();
        while (keywordGroup.size() > 0)
        {
            KeywordParseObject keyword = keywordGroup.getKeyword();

            if (keyword != null)
            {
                // A keyword that is a grammar section name starts a section: bestmatch picks the
                // constant from the uppercased text, and the new section goes on top of the stack.
                if (grammar.getSectionNameToken().contains(keyword.getValue()))
                {

                    ModelElement ele = newSection(
                            ModelMain.SECTION
                                    .bestmatch(keyword.getValue().toUpperCase()),
                            false);
                    ele.setOffset(keyword.getStartOffset());
                    // An empty comment string is stored as null, both before the keyword and after
                    // it.
                    String precomments = keywordGroup
                            .getPreKeywordCommentsString();
                    ele.setBeforeComment(
                            (precomments.length() > 0 ? precomments : null));

                    String postcomments = keywordGroup
                            .getPostKeywordCommentsString();
                    ele.setInlineComment(
                            (postcomments.length() > 0 ? postcomments : null));

                    stack.push(ele);

                    keywordGroup = importer.getNextKeyword2();
                    continue;
                }

                else
                {
                    // Cloned before processUpdateKey, which pops while it searches, so a keyword
                    // that fails does not lose the current depth.
                    Stack<ModelElement> restoreIteratorStack = (Stack<ModelElement>) stack
                            .clone();
                    Stack<ModelElement> similarElements = new Stack<ModelElement>();

                    boolean success = processUpdateKey(keyword.getValue(),
                            keywordGroup.getPostValueString(),
                            keywordGroup.getPreKeywordCommentsString(),
                            keywordGroup.getPostKeywordCommentsString(), stack,
                            true, keyword.getStartOffset(),
                            keywordGroup.getPostValueStartOffset(),
                            similarElements);
                    if (!success)
                    {
                        stack = restoreIteratorStack;
                        StringBuffer sb = new StringBuffer();
                        for (ModelElement e : similarElements)
                        {
                            sb.append(e.getName()).append(" ");
                        }

                        // The message starts with INVALID_KEYWORD and lists the similar names,
                        // each followed by a space; for "tmp" with one near match "tmp_x" it
                        // reads: Detected an invalid keyword "tmp", possible - tmp_x.
                        parsingErrors.add(new ErrorMessage(
                                keyword.getStartOffset(),
                                keyword.getValue().length(),
                                "Detected an invalid keyword \""
                                        + keyword.getValue() + "\", possible - "
                                        + sb.toString(),
                                keyword.getValue()));
                    }

                    keywordGroup = importer.getNextKeyword2();
                }

            }

            else
            {
                // A group with no keyword is skipped, and its comments are not kept.
                keywordGroup = importer.getNextKeyword2();
            }

        }

    }

    /**
     * Adds this listener to m and then, depth-first, to every element in its nested groupings.
     */
    private void initializePropertyChange(final ModelElement m)
    {
        m.addPropertyChangeListener(this);
        if (m.getPointer() != null)
        {
            for (final ModelGrouping g : m.getPointer())
            {
                for (final ModelElement e : g)
                {
                    initializePropertyChange(e);
                }
            }
        }
        else
        {
            return;
        }
    }

    /**
     * Picks the next free number for the section's ID by reading the part after the first "_" of
     * each existing instance's ID value. For IDs "block_1", "block_3" and "block_x" the highest is
     * 3, so the new section gets 4. "my_block_2" leaves "block_2", which is not a number and is
     * skipped.
     */
    public ModelElement newSection(final ModelMain.SECTION s,
            boolean properyChangeTrigger)
    {
        int highestInt = 0;
        for (final ModelElement e : getInstancesOf(s))
        {

            ModelElement id = e.getIDElement();
            if (id == null)
            {
                continue;
            }

            String val = id.getInstance_value(true);

            if (val == null || val.length() <= 0)
            {
                continue;
            }

            final int sep = val.indexOf("_");
            // An ID with no underscore, or one that starts with it, has no suffix to read.
            if (sep <= 0)
            {
                continue;
            }

            val = val.substring(sep + 1, val.length());
            try
            {
                final int intVal = Integer.parseInt(val);
                if (intVal > highestInt)
                {
                    highestInt = intVal;
                }
            }
            catch (final NumberFormatException n)
            {
                // A suffix that is not a number is skipped, and the scan goes on with the next
                // instance.
                continue;
            }
        }

        // The new section is enabled, listened to and appended before the number is used, so it is
        // in the deck even when properyChangeTrigger is false.
        final ModelElement m = grammar
                .getTopLevelSection(s.toString().toLowerCase(), true);
        m.setInstance_enabled(true);
        initializePropertyChange(m);
        instances.add(m);
        // With no numbered instance the count stays 0, so the first section gets 1.
        highestInt++;

        if (properyChangeTrigger)
        {
            if (m.getIDName() == null)
            {
                // With no ID name, the lowercased section name is used, as in "block_4"; otherwise
                // the number is added to the existing ID name.
                m.setIDName(s.toString().toLowerCase() + "_" + highestInt);
            }
            else
            {
                m.setIDName(m.getIDName() + "_" + highestInt);
            }
        }

        if (properyChangeTrigger)
        {
            changes.firePropertyChange(new PropertyChangeEvent(this,
                    PROP_INPUT_DECK_UPDATED, null, m));
        }

        return m;
    }

    /**
     * Retries the keywords that updateModel2 could not place. Each time one succeeds, it is
     * removed and the pass starts over, since enabling it can let others match. Keywords A and B,
     * where only B fits at first, take three passes: B, then A, then an empty pass. A pass with no
     * success turns every keyword left into an error.
     */
    private void processOutOfOrderKeywords(
            ArrayList<KeywordGroup> outOfOrderKeywords,
            ArrayList<ModelElement> outOfOrderKeywordParent)
    {

        boolean found = true;

        while (true)
        {

            found = false;
            for (int i = 0; i < outOfOrderKeywords.size(); i++)
            {
                KeywordGroup keywordGroup = outOfOrderKeywords.get(i);
                KeywordParseObject keyword = keywordGroup.getKeyword();
                ModelElement parent = outOfOrderKeywordParent
                        .get(i);

                // This must be set at every loop.
                Stack<ModelElement> stack = new Stack<ModelElement>();
                if (parent != null)
                {

                    // The parent's top element gives every enabled nested child, and the last one
                    // pushed is searched first. A null parent leaves the stack empty, so
                    // processUpdateKey fails at once.
                    stack.addAll(parent.getTopParentModelElement().getPointer()
                            .getAllEnabledNestedChildren());
                }
                Stack<ModelElement> similarElements = new Stack<ModelElement>();
                // The keyword's comments were parked at its first try already, so they are not
                // passed again.
                boolean success = processUpdateKey(keyword.getValue(),
                        keywordGroup.getPostValueString(),
                        null,
                        keywordGroup.getPostKeywordCommentsString(), stack,
                        true, keyword.getStartOffset(),
                        keywordGroup.getPostValueStartOffset(),
                        similarElements);

                if (success)
                {
                    found = true;
                    // Removing the same index from both lists keeps them aligned; the break
                    // matters because the later indices have shifted.
                    outOfOrderKeywords.remove(i);
                    outOfOrderKeywordParent.remove(i);
                    break;
                }
            }

            if (!found)
            {
                for (int j = 0; j < outOfOrderKeywords.size(); j++)
                {
                    KeywordGroup keywordGroup = outOfOrderKeywords.get(j);
                    ModelElement parent = outOfOrderKeywordParent.get(j);
                    KeywordParseObject keyword = keywordGroup.getKeyword();
                    StringBuilder matchText = new StringBuilder();
                    if (parent != null)
                    {
                        // Suggestions come from the parent's container, and only the names not yet
                        // enabled are listed; the "Did you mean" header is added whenever there is
                        // any match, even if every match is enabled.
                        final ArrayList<ModelElement> match = parent
                                .getParentGroupingReference().getParentReference()
                                .getUniqueElements(keyword.getValue());
                        if (match.size() > 0)
                        {
                            matchText.append("\n\nDid you mean  \n");
                            for (ModelElement e : match)
                            {
                                
                                if (!e.isInstance_enabled())
                                    matchText.append(e.getName()).append('\n');
                            }
                        }
                    }

                    parsingErrors.add(new ErrorMessage(
                            keyword.getStartOffset(),
                            keyword.getValue().length(),
                            "Detected an invalid keyword \""
                                    + keyword.getValue()
                                    + "\"" + matchText.toString(),
                            keyword.getValue()));

                }
                // Both lists are emptied so the caller, which keeps reusing them, starts clean
                // after each section.
                outOfOrderKeywords.clear();
                outOfOrderKeywordParent.clear();

                return;
            }
        }

    }

    /**
     * Looks the key up among the children of the stack top. On a hit it either reports a
     * duplicate, or enables the element, sets its offsets, comments and value, selects every
     * element up its parent chain and pushes it. On a miss it records similar names, pops, and
     * tries one level up; an empty stack gives false. For stack [section, a, b] and a key under a,
     * b's lookup misses, b is popped, and the stack ends as [section, a, key].
     */
    private boolean processUpdateKey(final String key, final String val,
            String preComment, String inlineComment, final Stack<ModelElement> stack,
            final boolean disableSendingPropertyChange,
            int currOffsetCounter, int currValueOffsetCounter,
            boolean first,
            Stack<ModelElement> similarMatches)
    {

        // Comments are parked before the lookup, so even a failed keyword passes them on; setting
        // preComment to null keeps the recursive calls from adding them again.
        if (preComment != null)
        {
            for (String s : preComment.split("\n"))
            {
                commentList.add(s);
            }
            preComment = null;
        }

        // Check to see if the stack is already at the bottom.
        if (stack.size() == 0)
        {
            return false;
        }

        final ModelContainer c = stack.peek().getPointer();
        ModelElement e = null;
        if (c != null)
        {
            e = c.getUniqueElement(key);
        }
        if (e != null)
        {
            // An element that is already enabled is reported as a duplicate and true is returned
            // without a push, so the caller keeps the popped stack instead of restoring it.
            if (e.isInstance_enabled())
            {
                parsingErrors.add(new ErrorMessage(currOffsetCounter,
                        key.length(),
                        "\""
                                + e.getParentGroupingReference()
                                        .getParentReference()
                                        .getParentElement()
                                        .getName()
                                + "\" already has \""
                                + e.getParentGroupingReference().getSelected()
                                        .getName()
                                + "\" defined.  No need for duplicates.",
                        e.getName()));
                return true;
            }

            // When the grouping already has a selection and holds more than one entry that is not
            // an alias, it allows only one choice; the message says "reselected" when the
            // selection is e itself.
            if (e.getParentGroupingReference().getSelected() != null
                    && e.getParentGroupingReference().sizeNoAlias() > 1)
            {
                parsingErrors.add(new ErrorMessage(currOffsetCounter,
                        key.length(),
                        "\""
                                + e.getParentGroupingReference()
                                        .getParentReference()
                                        .getParentElement()
                                        .getName()
                                + "\" already has \""
                                + e.getParentGroupingReference().getSelected()
                                        .getName()
                                + "\" selected, so \"" + e.getName()
                                + "\" can not be "
                                + (e.getParentGroupingReference()
                                        .getSelected().equals(e) ? "re" : "")
                                + "selected.",
                        e.getName()));
                return true;

            }

            // With the flag set, the setters below run with this element's notifications paused;
            // every caller in this class passes true.
            if (disableSendingPropertyChange)
            {
                e.pausePropertyChange(true);
            }
            e.setInstance_enabled(true);
            e.setOffset(currOffsetCounter);
            e.setKeywordLength(key.length());

            e.setValueOffset(currValueOffsetCounter);

            // Each parked comment line gets a trailing newline and the whole becomes e's leading
            // comment; with none, the comment is reset to null so one from an earlier pass does
            // not remain.
            if (commentList.size() > 0)
            {
                StringBuffer sb = new StringBuffer();
                for (int commentIndex = 0; commentIndex < commentList
                        .size(); commentIndex++)
                {
                    sb.append(commentList.get(commentIndex)).append('\n');
                }

                e.setBeforeComment(sb.toString());
                commentList.clear();

            }
            else
            {
                e.setBeforeComment(null);
            }

            if (inlineComment != null && inlineComment.length() > 0)
            {
                e.setInlineComment(inlineComment);
            }
            else
            {
                e.setInlineComment(null);
            }

            // A value is stored only for int, real or string kinds; any other kind given a
            // non-empty value gets an error at the value offset, and a null or empty value is
            // ignored.
            if (val != null)
            {
                if (e.isKindIntOrRealString())
                {

                    e.setInstance_value(val);
                }
                else
                {
                    if (val.length() > 0)
                    {
                        parsingErrors
                                .add(new ErrorMessage(e.getValueOffset(),
                                        val.length(), e.getSmartDisplayName()
                                                + " does not require a value",
                                        e.getName()));
                    }
                }

            }
            if (disableSendingPropertyChange)
            {
                e.pausePropertyChange(false);
            }

            // Validate path to top.
            ModelElement parentElementSearcher = e;
            // Enables each element and selects it in its grouping, then moves to the parent
            // element of that grouping's container. The loop has no other exit: once any call in
            // the chain throws, e is pushed and the lookup counts as a success.
            while (true)
            {
                try
                {
                    if (disableSendingPropertyChange)
                    {
                        parentElementSearcher.pausePropertyChange(true);
                    }

                    parentElementSearcher.setInstance_enabled(true);
                    parentElementSearcher.getParentGroupingReference()
                            .setSelected(parentElementSearcher);

                    if (disableSendingPropertyChange)
                    {
                        parentElementSearcher.pausePropertyChange(false);
                    }
                    parentElementSearcher = parentElementSearcher
                            .getParentGroupingReference().getParentReference()
                            .getParentElement();

                }
                catch (final Exception exception)
                {
                    stack.push(e);
                    return true;
                }
            }
        }

        // On a miss, names at this level that contain the key or are contained in it, compared
        // case-sensitively, are added to the similar matches.
        if (c != null && similarMatches != null)
        {
            for (final ModelGrouping grouping : c)
            {
                for (final ModelElement element : grouping)
                {
                    if (element.getName().contains(key)
                            || key.contains(element.getName()))
                    {
                        similarMatches.add(element);
                    }

                }
            }
        }

        // Pops this level and repeats the lookup one level up on the same stack, so the caller
        // sees every pop; the recursion is at most as deep as the stack.
        stack.pop();
        return processUpdateKey(key, val, preComment, inlineComment, stack, disableSendingPropertyChange,
                currOffsetCounter, currValueOffsetCounter, false, similarMatches);

    }

    private boolean processUpdateKey(final String key, final String val,
            String preComment, String inlineComment, final Stack<ModelElement> stack,
            final boolean disableSendingPropertyChange,
            int currOffsetCounter, int currValueOffsetCounter,
            Stack<ModelElement> similarMatches)
    {
        // Callers use this overload, which starts the search with first set to true.
        return processUpdateKey(key, val, preComment, inlineComment, stack, disableSendingPropertyChange,
                currOffsetCounter, currValueOffsetCounter, true, similarMatches);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        // Re-fires a copy with the element as source through PropertyChangeSupport, which does not
        // fire when the old and new values are equal and non-null; the dirty flag is set either
        // way.
        changes.firePropertyChange(new PropertyChangeEvent(evt.getSource(),
                evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));

        dirtyBit = true;

    }

    /**
     * Takes this listener off m and, depth-first, off every element in its nested groupings.
     */
    private void removePropertyChange(final ModelElement m)
    {
        m.removePropertyChangeListener(this);
        if (m.getPointer() != null)
        {
            for (final ModelGrouping g : m.getPointer())
            {
                for (final ModelElement e : g)
                {
                    removePropertyChange(e);
                }
            }
        }
        else
        {
            return;
        }
    }

    public void removePropertyChangeListener(final JaguarEditor jaguarEditor)
    {
        changes.removePropertyChangeListener(jaguarEditor);

    }

    /**
     * Detaches the listener from the whole subtree, removes the element from instances and fires
     * the update with the removed element as the new value.
     */
    public void removeTopLevelInstance(final ModelElement elementInstance)
    {
        removePropertyChange(elementInstance);
        instances.remove(elementInstance);

        changes.firePropertyChange(new PropertyChangeEvent(this,
                PROP_INPUT_DECK_UPDATED, null, elementInstance));

    }

    public void setDirty(boolean b)
    {
        dirtyBit = b;
    }

    /**
     * Re-reads the text into the existing model: resets every element, reuses top-level instances
     * whose names match the section keywords, and creates the rest. Keywords that fail are parked
     * with the element on the stack top and retried later. Instances not matched by any section
     * keyword are removed at the end.
     */
    public void updateModel2(final Importer importer)
    {
        parsingErrors.clear();
        commentList.clear();
        disableAll();

        importer.resetCounter();
        ArrayList<KeywordGroup> outOfOrderKeywords = new ArrayList<KeywordGroup>();
        ArrayList<ModelElement> outOfOrderKeywordParent = new ArrayList<ModelElement>();

        ArrayList<ModelElement> alreadyProcessed = new ArrayList<ModelElement>();

        Stack<ModelElement> stack = new Stack<ModelElement>();

        KeywordGroup keywordGroup = importer.getNextKeyword2();
        OUTER_2:
        while (keywordGroup.size() > 0)
        {
            KeywordParseObject keyword = keywordGroup.getKeyword();

            if (keyword != null)
            {
                if (grammar.getSectionNameToken().contains(keyword.getValue()))
                {

                    // Parked keywords are retried before the next section starts, against the
                    // elements enabled so far.
                    processOutOfOrderKeywords(outOfOrderKeywords,
                            outOfOrderKeywordParent);

                    // This could be a new section, or existing one.
                    for (final ModelElement ele : instances)
                    {
                        // The first instance with this name that has not been claimed is reused:
                        // with two "block" keywords and two block instances, each keyword takes
                        // its own instance, and a third keyword creates a new one.
                        if (ele.getName()
                                .equalsIgnoreCase(keyword.getValue())
                                && ele.isTopLevel()
                                && !alreadyProcessed.contains(ele))
                        {
                            ele.setOffset(keyword.getStartOffset());
                            stack.clear();
                            alreadyProcessed.add(ele);
                            String precomments = keywordGroup
                                    .getPreKeywordCommentsString();
                            ele.setBeforeComment((precomments.length() > 0
                                    ? precomments
                                    : null));

                            String postcomments = keywordGroup
                                    .getPostKeywordCommentsString();
                            ele.setInlineComment(
                                    (postcomments.length() > 0 ? postcomments
                                            : null));
                            stack.push(ele);
                            keywordGroup = importer.getNextKeyword2();
                            ele.setInstance_enabled(true);
                            continue OUTER_2;
                        }
                    }

                    // No free instance matched, so a new section is made, appended to instances
                    // and marked as processed, which keeps the final sweep from removing it.
                    ModelElement created = newSection(
                            ModelMain.SECTION
                                    .bestmatch(keyword.getValue().toUpperCase()),
                            false);

                    created.setOffset(keyword.getStartOffset());

                    String precomments = keywordGroup
                            .getPreKeywordCommentsString();
                    created.setBeforeComment(
                            (precomments.length() > 0 ? precomments : null));

                    String postcomments = keywordGroup
                            .getPostKeywordCommentsString();
                    created.setInlineComment((postcomments.length() > 0
                            ? postcomments
                            : null));

                    // A new section starts a fresh stack too.
                    stack.clear();
                    stack.push(created);
                    alreadyProcessed.add(created);

                    keywordGroup = importer.getNextKeyword2();
                }
                else
                {

                    Stack<ModelElement> restoreIteratorStack = (Stack<ModelElement>) stack
                            .clone();
                    Stack<ModelElement> similarElements = new Stack<ModelElement>();

                    boolean success = processUpdateKey(keyword.getValue(),
                            keywordGroup.getPostValueString(),
                            keywordGroup.getPreKeywordCommentsString(),
                            keywordGroup.getPostKeywordCommentsString(), stack,
                            true, keyword.getStartOffset(),
                            keywordGroup.getPostValueStartOffset(),
                            similarElements);
                    if (!success)
                    {
                        // The stack goes back to where it was, and the keyword is parked with the
                        // element on top of it, or with null when the stack is empty.
                        stack = restoreIteratorStack;
                        StringBuffer sb = new StringBuffer();
                        for (ModelElement e : similarElements)
                        {
                            sb.append(e.getName()).append(" ");
                        }

                        outOfOrderKeywords.add(keywordGroup);
                        outOfOrderKeywordParent.add(
                                stack.size() > 0 ? stack.peek() : null);
                    }

                    keywordGroup = importer.getNextKeyword2();
                }

            }

            else
            {
                keywordGroup = importer.getNextKeyword2();
            }
        }
        // Keywords still parked from the last section get their final retry here.
        processOutOfOrderKeywords(outOfOrderKeywords, outOfOrderKeywordParent);

        // Disable the models that were not found in the deck.
        for (int i = instances.size() - 1; i >= 0; i--)
        {
            final ModelElement element = instances.get(i);
            if (!alreadyProcessed.contains(element))
            {
                removeTopLevelInstance(element);
            }
        }

    }

    /**
     * Selects each element in its own grouping up the parent chain without enabling it, and stops
     * at the first exception, which is the loop's only exit.
     */
    public void validatePathToElement(ModelElement e)
    {
        ModelElement current = e;
        while (true)
        {
            try
            {
                current.getParentGroupingReference().setSelected(current);
                current = current.getParentGroupingReference()
                        .getParentReference().getParentElement();
            }
            catch (Exception exception)
            {
                break;
            }
        }

    }

    /**
     * Returns the reference value of each parse error whose text contains INVALID_KEYWORD, in
     * order and with repeats, as left by the last initialize2 or updateModel2 pass;
     * duplicate-keyword errors are not included.
     */
    public ArrayList<String> getUndefinedKeywords(final Importer i)
    {
        final ArrayList<String> ret = new ArrayList<String>();
       
        getAllErrorList();
        for (final ErrorMessage msg : parsingErrors)
        {
            if (msg.getErrorString().contains(INVALID_KEYWORD))
            {
                ret.add(msg.getReferenceValue());
            }
        }


        return ret;
    }

}
