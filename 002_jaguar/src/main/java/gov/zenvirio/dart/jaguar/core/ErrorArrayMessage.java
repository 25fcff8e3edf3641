/*
 * An error message tied to a model element that uses the element's name as its reference value and
 * carries the list of array indices in error; the element must be non-null.
 */
package gov.zenvirio.dart.jaguar.core;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;

import java.util.ArrayList;

public class ErrorArrayMessage extends ErrorMessage{

    public ArrayList<Integer> getErrorIndex() {
        return errorIndex;
    }


    //errors inside the arrays 
    ArrayList<Integer> errorIndex = new ArrayList<Integer>();


    public ErrorArrayMessage(int currOffsetCounter, int lengthOfLine,
            String problem, ModelElement reference, ArrayList<Integer> array) {
        super(currOffsetCounter, lengthOfLine, problem, reference, reference.getName());

        errorIndex = array;

    }
}
