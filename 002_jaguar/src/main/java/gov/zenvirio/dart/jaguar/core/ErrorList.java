package gov.zenvirio.dart.jaguar.core;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Ordered list of errors. Vector makes the individual operations synchronized.
 */
@SuppressWarnings("serial")
public class ErrorList extends Vector<ErrorMessage> {
    public void add(String s, ModelElement m,int offset, int length, String reference_value) {
        add(new ErrorMessage(offset,length,s,m,reference_value));
    }

    /**
     * Add an error with no reference. 
     * @param s
     */
    public void add(String s, int offset, int length, String reference_value) {
        add(new ErrorMessage(offset,length,s,reference_value));
    }

    /**
     * Add an error which belongs to a model element but later a couple of the LEAF lines of arraytype 
     * are re-highlighted
     * 
     * @param s
     */
    public void addArrayError(String s, ModelElement m,
            int currOffsetCounter, int lengthOfLine, ArrayList<Integer> array) {
        add(new ErrorArrayMessage(currOffsetCounter,lengthOfLine,s,m,array));
    }

    /**
     * @see java.util.Vector#toString()
     */
    public String toString() {
        // One line per error using the simplified identification. An empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (ErrorMessage er : this) {
            sb.append(er.getErrorString(true)).append('\n');
        }
        return sb.toString();
    }

    /**
     * For each message containing parent, drops everything up to the end of parent plus the one
     * character after it. For example, "top.child: bad" with parent "top" becomes "child: bad".
     * Other messages are kept whole.
     */
    public String toStringWithoutParent(String parent) {
        StringBuilder sb = new StringBuilder();
        for (ErrorMessage er : this) {
            String full = er.getErrorString(false);
            if(full.contains(parent)) {
                sb.append(full.substring(Math.min(full.indexOf(parent)+parent.length()+1, full.length()))).append('\n');
            }
            else {
                sb.append(full).append('\n');
            }            
        }
        return sb.toString();
    }

    /**
     * Returns a nice representation of these error messages
     * @return
     */    
    public String simplifiedErrors() {
        // Produces exactly the same text as toString().
        StringBuilder sb = new StringBuilder();
        for (ErrorMessage er : this) {
            sb.append(er.getErrorString(true)).append('\n');
        }
        return sb.toString();

    }
}
