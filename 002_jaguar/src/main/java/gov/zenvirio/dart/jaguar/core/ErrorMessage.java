package gov.zenvirio.dart.jaguar.core;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;

/**
 * An error tied to a text range (offset and length) in the input, and optionally to a grammar
 * element.
 */
public class ErrorMessage{

    /**
     * Which kind of error are we seeing
     *
     */
    public enum ERROR_TYPE{ERROR,UNDEFINE};

    ModelElement reference = null;
    String message = "";
    /**
     * Every constructor overwrites these defaults.
     */
    int currOffsetCounter = -1;
    int lengthOfLine = -1;
    ERROR_TYPE type;
    //which reference value causes this error
    String reference_value;

    /**
     * Construct an error message without reference
     *
     * @param currOffsetCounter
     * @param lengthOfLine
     * @param problem
     * @param reference_value
     */
    public ErrorMessage(int currOffsetCounter, int lengthOfLine, String problem, String reference_value) {
        // With no element, the type is UNDEFINE. The constructor with an element uses ERROR.
        this(currOffsetCounter,lengthOfLine, problem, null, ERROR_TYPE.UNDEFINE, reference_value);
    }


    /**
     * Construct an error message with reference
     *
     * @param currOffsetCounter
     * @param lengthOfLine
     * @param problem
     * @param _reference
     * @param reference_value
     */
    public ErrorMessage(int currOffsetCounter, int lengthOfLine, String problem, ModelElement _reference, String reference_value) {
        this(currOffsetCounter, lengthOfLine, problem, _reference, ERROR_TYPE.ERROR, reference_value);
    }

    /**
     * Full constructor
     *
     * @param currOffsetCounter
     * @param lengthOfLine
     * @param problem
     * @param reference
     * @param type
     * @param reference_value
     */
    public ErrorMessage(int currOffsetCounter, int lengthOfLine, String problem,ModelElement _reference, ERROR_TYPE type, String reference_value) {
        this.currOffsetCounter = currOffsetCounter;
        this.lengthOfLine = lengthOfLine;
        this.message = problem;
        this.reference = _reference;
        this.type = type;
        this.reference_value = reference_value;

    }

    public String getErrorString() {
        // The default form uses the non-simplified identification.
        return getErrorString(false);
    }


    public String getErrorString(boolean simplified) {
        // With a reference, the message is prefixed by the element's identification and ": ".
        // Otherwise the message is returned alone.
        if(reference!=null)
            return reference.getIdentification(simplified) + ": " + message;
        else
            return message;
    }

    /**
     * @return the reference
     */
    public ModelElement getReference() {
        return reference;
    }


    public String getMessage() {
        return message;
    }


    public int getCurrOffsetCounter() {
        return currOffsetCounter;
    }


    public int getLengthOfLine() {
        return lengthOfLine;
    }


    public ERROR_TYPE getType() {
        return type;
    }

    public String getReferenceValue() {
        return reference_value;
    }
}
