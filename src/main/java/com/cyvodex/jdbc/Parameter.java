package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor information for the parameters of a stored routine or of a query.
 */
public class Parameter extends Descriptor {

    // Data members

    public enum ParameterMode {
        UNKNOWN,
        INPUT,
        INPUT_OUTPUT,
        UNUSED,
        OUTPUT,
        REPLACED_LITERAL,
        DEFAULT_PARAMETER,
        RETURN_VALUE
    };
    int truncate;
    Object minVal, maxVal;
    List<Object> values;
    Object value;
    ParameterMode mode;
    boolean bound;
    /**
     * Kept parallel to values: bind and copyCachedInfo add or set the same index in both lists.
     */
    List<Object> extras;
    char paramType;
    boolean executeParam;

    // these member variables help us to determine if parameter marker has been matched with the parameter passed
    public boolean parsermatched;
    public ParameterCollection matchedParamaterList;

    /**
     * Default construtor.
     */
    Parameter() {
        mode = ParameterMode.UNKNOWN;
        values = new ArrayList<Object>();
        extras = new ArrayList<Object>();
        bound = false;
        value = null;
        name="";
        bound = false;
        scale = -1;
    } // Parameter
    
    Parameter(ParameterMode x) {
        mode = x;
        values = new ArrayList<Object>();
        extras = new ArrayList<Object>();
        parsermatched = false;
        matchedParamaterList = null;

        paramType = 'c';
    } // Parameter
    
    public Parameter(Object x) {
        mode = ParameterMode.REPLACED_LITERAL;
        values = new ArrayList<Object>();
        extras = new ArrayList<Object>();
        values.add(x);
        extras.add(null);
    }

    /**
     * values is set only for REPLACED_LITERAL; for other modes, values and extras stay null
     * until assigned.
     */
    Parameter(int t, int p, int s, int n, String nm, ParameterMode m, Object v) {
        type = t;
        precision = p;
        scale = s;
        nullable = n;
        name = nm;
        mode = m;
        if (mode == ParameterMode.REPLACED_LITERAL) {
            values = new ArrayList<Object>();
            values.add(v);
        } // if
    } // Parameter


    /**
     * Constructor. Creates a new instance using the given string value
     * @param val string - parameter marker
     * @param replacedLiteral ParameterMode - mark type of parameter
     */
    public Parameter(String val, ParameterMode replacedLiteral) {
        mode = replacedLiteral;
        value = val;
        bound = false;
        parsermatched = false;
        matchedParamaterList = null;

        paramType = 'c';
    }

    /**
     * Constructor. Creates a new instance with no value
     * @param mode    ParameterMode of the parameter
     * @param type    Type of the parameter
     */
    public Parameter(ParameterMode mode, char type) {
        this.mode = mode;        
        value = null;
        parsermatched = false;
        matchedParamaterList = null;

        paramType = type;
    }
    public Parameter(String val, ParameterMode mode, char type) {
        this.mode = mode;        
        value = val;
        parsermatched = false;
        matchedParamaterList = null;

        paramType = type;
    }

    /**
     * Constructor. Creates a new instance using the given byte array
     * @param bt byte[] - parameter marker
     * @param mode ParameterMode - mark type of parameter
     */
    public Parameter(byte[] bt, ParameterMode mode, int dbType, char ptype) {
        this.mode = mode;
        type = dbType;
        value = bt;
        bound = false;
        parsermatched = false;
        matchedParamaterList = null;

        paramType = ptype;
    }

    /**
     * Copies all the interesting stuff from the reply descriptor into cached descriptor.
     * @param desc Reference to Descriptor
     * @param copyReplaced boolean to indicate if the references to replaced literals need to be maintained in cached descriptor
     */
    void copyCachedInfo(Parameter desc, boolean copyReplaced) {
        type = desc.type;
        precision = desc.precision;
        scale = desc.scale;
        nullable = desc.nullable;
        name = desc.name;
        truncate = desc.truncate;
        minVal = desc.minVal;
        maxVal = desc.maxVal;

        // set out modes
        if (mode != ParameterMode.REPLACED_LITERAL &&  desc.mode != ParameterMode.REPLACED_LITERAL && desc.mode !=ParameterMode.UNKNOWN)
            mode = desc.mode;
        if (!copyReplaced)
            return;
        
        // Only the first literal value is carried over, with a null companion entry.
        if (desc.mode == ParameterMode.REPLACED_LITERAL) {
            mode = ParameterMode.REPLACED_LITERAL;
            values = new ArrayList<Object>();
            extras = new ArrayList<Object>();
            values.add(desc.values.get(0));
            extras.add(null);
        } // if
    } // copyCachedInfo

    /**
     * values, extras, precision, scale and nullable are not copied, so the new parameter has no
     * bound values.
     */
    public Parameter (Parameter p) {
        this.name = p.name;
        this.mode = p.mode;
        this.type = p.type;
        this.value = p.value;
        this.bound = p.bound;
        this.parsermatched = p.parsermatched;
        this.matchedParamaterList = p.matchedParamaterList;
        
        this.paramType = p.paramType;
        
        // copy the additional data fields
        this.truncate = p.truncate;
        this.minVal = p.minVal;
        this.maxVal = p.maxVal;
        
    }
    
    /**
     * The new parameter goes through the value and mode constructor, so values and extras stay
     * null; the name is copied after it.
     */
    public Parameter Clone() {
        Parameter copy = new Parameter(this.name, this.mode);
        copy.name = this.name;
        copy.type = this.type;
        copy.value = this.value;
        copy.bound = this.bound;
        copy.parsermatched = this.parsermatched;
        copy.matchedParamaterList = this.matchedParamaterList;
        
        copy.paramType = this.paramType;
        
        // copy the additional data fields
        copy.truncate = this.truncate;
        copy.minVal = this.minVal;
        copy.maxVal = this.maxVal;
        
        return copy;
    }
        
    /*
     * This method binds an object parameter to the position in the values list corresponding to
     * the passed parameter set.
     */ 
    void bind(Object val, Object extra, int parameterSets) throws SQLException {
        // Set 0 starts a fresh batch, so earlier bound values are dropped.
        if (parameterSets == 0) {
            values.clear();
            extras.clear();
        } // if

        int size = values.size();
        // Binding is allowed only for the current set or the next one; with 2 values, sets 1 and 2
        // pass and set 3 throws.
        if (parameterSets + 1 < size || size < parameterSets)
            throw new SQLException("Not all parameters bound for this set.", "S1000");

        if (parameterSets == size) {
            values.add(val);
            extras.add(extra);
        }
        else {
            // For an existing set, only the last entry is overwritten, not the entry at index
            // parameterSets.
            values.set(size - 1, val);
            extras.set(size - 1, extra);
        }
        bound = true;
        // A bound parameter becomes INPUT unless it already produces output, in which case it
        // becomes INPUT_OUTPUT.
        if (mode != ParameterMode.OUTPUT && mode != ParameterMode.INPUT_OUTPUT)
            mode = ParameterMode.INPUT;
        else
            mode = ParameterMode.INPUT_OUTPUT;
    } // bind

    /**
     * Sets the name of the param marker for which we are added
     * @param sName string
     */
    public void SetName(String sName) {
        name = sName;
    } // SetName

    /**
     * Gets the name of the param marker for which we are added
     * @return string
     */
    public String GetName() {
        return name;
    } // GetName

    /**
     * Gets the type of the param
     * @return ParameterMode
     */
    public ParameterMode GetMode() {
        return mode;
    } // GetMode

    
    /**
     * Sets the type of the param
     * @param mode ParameterMode
     */
    public void SetMode(ParameterMode mode){
        this.mode = mode;
    }
    
    /**
     * Gets the value of the param marker
     * @return the value
     */
    public Object GetValue(){
        return value;
    } // GetValue

    /**
     * Returns the values that were bound to the parameter.
     * @return the values
     */
    public Object GetValues() {
        return values;
    }
    
    public boolean GetBound() {
      return bound;
    }
    
    public char GetParamType(){ 
        return paramType; 
    } // GetParamType
    
    /**
     * Check if this param is added to list of input parameters for execute
     * @return boolean
     */
    public boolean isExecParam() {
        return executeParam;
    }
        
    /**
     * Flag to indicate if this descriptor is added to list of input parameters for execute
     * @param value boolean
     */
    public void SetExecParam(boolean value) {
        executeParam = value;
    } 
} // Parameter
