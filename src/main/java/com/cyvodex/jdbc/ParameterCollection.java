/*
 * Holds a statement's parameters as a list that forwards the List operations to an inner
 * ArrayList, and keeps several lookup tables built over that list. updateParameters fills the list
 * from a source collection and records in userIndex where each '?' entry landed, so user parameter
 * numbers 1..userParamCnt map to list positions. updateNames then maps upper-cased names to
 * positions. prepListIndex and prepDefault read server data into rows whose rowIndex turns a
 * position into a byte offset, and the getListOffset methods need prepListIndex to have run first.
 * The copy constructor and updateParameterInfo carry these tables from one collection to another.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ParameterCollection implements List<Parameter> {
    private ArrayList<Parameter> params;
    /**
     * Keys are names upper-cased by updateNames and values are positions in params; the map stays
     * null until updateNames runs, and the name lookups treat that like an unknown name.
     */
    private HashMap<String, Integer> paramNames;
    private ResultSetRow paramRow;
    ResultSetRow paramDefValues;
    /**
     * Entry i holds the list position of user parameter number i; updateParameters never writes
     * slot 0, so numbering starts at 1.
     */
    int[] userIndex;
    int userParamCnt = 0;
    byte[] rowOfDefaultValues; /* Holds both out and default values wire */
    /**
     * Filled by prepDefault with -1 for untouched slots, 0 or -2 from the default row, and then a
     * 1-based list position for each parameter's slotPosition.
     */
    int[] outParamSlots;
    int node_number;
    /**
     * Set by get(String) and getParameterIndex even when the lookup fails; cleared by clear and by
     * the copy constructor.
     */
    boolean hasBoundByParamName = false; // Did we get any by name

    public ParameterCollection() {
        params = new ArrayList<Parameter>();
        hasBoundByParamName = false;
    }

    ParameterCollection(ParameterCollection params,
            boolean shallowCopy) {
        // A shallow copy shares the source's list, so adding to one shows in the other; a deep
        // copy builds new Parameter objects from the source's cached info.
        if (shallowCopy) {
            this.params = params.params;
            this.paramNames = params.paramNames;
        } else {
            this.params = new ArrayList<Parameter>(params.size());
            for (int i = 0; i < params.size(); i++) {
                Parameter p = new Parameter();
                p.copyCachedInfo(params.get(i), true);
                this.add(p);
            }
        }
        // userIndex, outParamSlots, paramDefValues and rowOfDefaultValues are shared by reference
        // in both modes.
        this.userParamCnt = params.userParamCnt;
        this.userIndex = params.userIndex;
        // Rebuilding gives this copy its own name map, even in the shallow case where it first
        // shared the source's.
        if (params.hasNamedParameters()) {
            updateNames();
        }
        this.outParamSlots = params.outParamSlots;
        this.paramDefValues = params.paramDefValues;
        this.node_number = params.node_number;
        this.hasBoundByParamName = false;
        this.rowOfDefaultValues = params.rowOfDefaultValues;
    }

    public ParameterCollection(int initialSize) {
        params = new ArrayList<Parameter>(initialSize);
        hasBoundByParamName = false;
    }

    public boolean add(Parameter e) {
        return params.add(e);
    }

    /**
     * Counts the entry as a user parameter; updateParameters later overwrites the count with its
     * own tally.
     */
    public boolean addUserParam(Parameter e) {
        ++userParamCnt;
        return params.add(e);
    }

    public void add(int index, Parameter element) {
        params.add(index, element);
    }

    public boolean addAll(Collection<? extends Parameter> c) {
        return params.addAll(c);
    }

    public boolean addAll(int index, Collection<? extends Parameter> c) {
        return params.addAll(index, c);
    }

    /**
     * Only the list, the names and the flag are reset; userIndex, userParamCnt and the row data
     * stay as they were.
     */
    public void clear() {
        params.clear();
        if (paramNames != null)
            paramNames.clear();
        hasBoundByParamName = false;
    }

    public boolean contains(Object o) {
        return params.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        return params.containsAll(c);
    }

    public Parameter get(int index) {
        return params.get(index);
    }

    public Parameter get(String lParamName) throws SQLException {
        try {
            hasBoundByParamName = true;
            // Names match case-insensitively. An unknown name unboxes a null Integer and a null
            // map throws too; both are caught and give null rather than an SQLException.
            return params.get(paramNames.get(lParamName.toUpperCase()));
        } catch (Exception ex) {
            return null;
        }
    }

    Parameter getUserParameter(int userParamNumber) throws SQLException {
        try {
            return get(userIndex[userParamNumber]);
        } catch (Exception ex) {
            throw new SQLException("Invalid parameter number: " + userParamNumber,
                    "S1002", 463);
        }
    }

    /**
     * Reverse lookup that finds the user number i whose userIndex[i] equals the named entry's list
     * position. Example: with userIndex[1]=1, userIndex[2]=3 and the name at position 3, the
     * result is 2. An unknown name, a null map or no match all end in S1093.
     */
    public int getUserParameterNumber(String lParamName) throws SQLException {
        try {
            Integer rc = paramNames.get(lParamName.toUpperCase());
            if (rc != null)
                for (int i = 1; i <= userParamCnt; i++) {
                    if (userIndex[i] == rc)
                        return i;
                }
        } catch (Exception ex) {
        }
        throw new SQLException("No such parameter: " + lParamName,
                "S1093", 466);
    }

    public int getParameterIndex(String lParamName) throws SQLException {
        try {
            hasBoundByParamName = true;
            Integer rc = paramNames.get(lParamName.toUpperCase());
            if (rc == null)
                throw new SQLException("No such parameter: " + lParamName,
                        "S1093", 466);
            return rc;
        } catch (Exception ex) {
            throw new SQLException("No such parameter: " + lParamName,
                    "S1093", 466);
        }
    }

    int getUserParameterIndex(int userParamNumber) throws SQLException {
        try {
            int rInt = userIndex[userParamNumber];
            // This throw happens inside the try, so it is caught and replaced by the identical
            // S1002 error below, as is an index past the array.
            if (rInt == -1) {
                throw new SQLException("Invalid parameter number: " + userParamNumber,
                        "S1002", 463);
            }

            return rInt;
        } catch (Exception ex) {
        }
        throw new SQLException("Invalid parameter number: " + userParamNumber,
                "S1002", 463);
    }

    int getListOffset(String name) throws SQLException {
        // Needs paramRow from prepListIndex; a bad name already fails in getParameterIndex with
        // S1093.
        return paramRow.rowIndex[getParameterIndex(name)];
    }

    int getListOffset(int index) throws SQLException {
        try {
            return paramRow.rowIndex[index];
        } catch (Exception ex) {
        }
        throw new SQLException("Invalid parameter number " + index,
                "S1093", 466);
    }

    int getUserListOffset(int userParamNumber) throws SQLException {
        try {
            // Maps the user number to a list position and then to a row offset; any failure,
            // including a null paramRow, becomes S1002.
            return paramRow.rowIndex[userIndex[userParamNumber]];
        } catch (Exception ex) {
        }
        throw new SQLException("Invalid parameter number " + userParamNumber,
                "S1002", 463);
    }

    void prepListIndex(ListReader inFromServer) throws SQLException {
        // Builds one row entry per list element, so the list must be complete before this call.
        paramRow = new ResultSetRow(this.size(), inFromServer);
    }

    void prepDefault(ListReader inFromServer, int itemCnt, int keyCount) throws SQLException {
        rowOfDefaultValues = inFromServer.getByteArray();
        node_number = 1;
        /*
           * keyCount is the index of the name or owner if we have a user defined
           * function or TVF
        */
        this.paramDefValues = new ResultSetRow(itemCnt, rowOfDefaultValues);
        this.outParamSlots = new int[itemCnt];
        Arrays.fill(outParamSlots, -1);
        // Entries before keyCount are skipped and keep -1.
        int tpos = keyCount;
        while (tpos < itemCnt) {
            // The entry length is the gap between consecutive offsets. Example: offsets 10 and 12
            // give a 2-byte entry; if byte 11 is 1 the slot becomes 0 and node_number rises,
            // otherwise the slot becomes -2.
            int dataLen = paramDefValues.rowIndex[tpos + 1] - paramDefValues.rowIndex[tpos];
            if (dataLen == 2) {
                if (rowOfDefaultValues[paramDefValues.rowIndex[tpos] + 1] == 1) {
                    outParamSlots[tpos] = 0;
                    ++node_number;
                } else
                    outParamSlots[tpos] = -2;
            } else {
                // Longer entries are marked -2, while entries of 0 or 1 bytes keep -1.
                if (dataLen > 2)
                    outParamSlots[tpos] = -2;
            }
            ++tpos;
        }
        // This second pass overwrites slots with each parameter's 1-based list position, replacing
        // any mark from the first pass; a slotPosition of 0 or above itemCnt throws
        // ArrayIndexOutOfBoundsException.
        tpos = 0;
        while (tpos < params.size()) {
            // Slot positions are 1-based, our list is 0-based
            outParamSlots[params.get(tpos).slotPosition - 1] = tpos + 1;
            ++tpos;
        }
    }

    public int indexOf(Object o) {
        return params.indexOf(o);
    }

    public boolean isEmpty() {
        return params.isEmpty();
    }

    public boolean hasNamedParameters() {
        return paramNames != null && !paramNames.isEmpty();
    }

    public Iterator<Parameter> iterator() {
        return params.iterator();
    }

    public int lastIndexOf(Object o) {
        return params.lastIndexOf(o);
    }

    public ListIterator<Parameter> listIterator() {
        return params.listIterator();
    }

    public ListIterator<Parameter> listIterator(int index) {
        return params.listIterator(index);
    }

    public boolean remove(Object o) {
        return params.remove(o);
    }

    public Parameter remove(int index) {
        return params.remove(index);
    }

    public boolean removeAll(Collection<?> c) {
        return params.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return params.retainAll(c);
    }

    public Parameter set(int index, Parameter element) {
        return params.set(index, element);
    }

    public int size() {
        return params.size();
    }

    public int userParametersSize() {
        // With no userIndex, as when updateParameters never ran or had empty input, every entry
        // counts as a user parameter.
        if (userIndex == null)
            return params.size();
        return userParamCnt;
    }

    public List<Parameter> subList(int fromIndex, int toIndex) {
        return params.subList(fromIndex, toIndex);
    }

    public Object[] toArray() {
        return params.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return params.toArray(a);
    }

    public void updateNames() {
        // Builds a fresh map, so stale names disappear; if two names differ only in case, the
        // later position wins.
        paramNames = new HashMap<String, Integer>(size() + 1);

        for (int i = 0; i < size(); i++) {
            paramNames.put(params.get(i).name.toUpperCase(), i);
        }
    }

    void updateParameterInfo(ParameterCollection parameters) throws SQLException {
        try {
            // Copies entry by entry, so this list must be at least as long as the source; a
            // shorter list throws, and the catch reports that as a mismatch.
            for (int i = 0; i < parameters.size(); i++) {
                this.get(i).copyCachedInfo(parameters.get(i), false);
            }
            // The source's user mapping replaces this one only when this count differs from the
            // source's list size.
            if (this.userParamCnt != parameters.size()) {
                this.userParamCnt = parameters.userParamCnt;
                this.userIndex = parameters.userIndex;
            }
            if (parameters.hasNamedParameters()) {
                updateNames();
            }
            this.outParamSlots = parameters.outParamSlots;
            this.paramDefValues = parameters.paramDefValues;
            this.node_number = parameters.node_number;
            this.rowOfDefaultValues = parameters.rowOfDefaultValues;
        } catch (Exception ex) {
            // Equal sizes mean the failure came from elsewhere, so it is rethrown unchanged.
            if (parameters.size() != this.size()) {
                throw new SQLException("Parameter mismatch.");
            } else
                throw ex;
        }
    }

    /**
     * Appends one entry per source entry by its marker type: 'c' keeps its constant value, '?'
     * becomes an empty user parameter whose userIndex slot holds its position in this list, 'd' a
     * default-mode entry; any other type is an Error. Empty input leaves
     * userIndex and the count untouched. userIndex gets one extra slot so numbering starts at 1.
     */
    void updateParameters(ParameterCollection params) {

        int ceiling = params.size();
        if (ceiling == 0)
            return;
        userIndex = new int[ceiling + 1];
        int userParams = 0;
        for (int i = 0; i < ceiling; i++) {
            Parameter source = params.get(i);
            switch (source.paramType) {
                case ('c'):
                    // Constant dummy the values up
                    this.add(new Parameter(source.GetValue()));

                    break;
                case ('?'):
                    // Add to the user parameter set and dummy this up
                    this.addUserParam(new Parameter());
                    // Example: sources c, ?, d, ? appended to an empty list give userIndex[1]=1
                    // and userIndex[2]=3.
                    userIndex[++userParams] = this.size() - 1;
                    break;
                case ('d'):
                    this.add(new Parameter(Parameter.ParameterMode.DEFAULT_PARAMETER));
                    break;
                default:
                    throw new Error("Should not have gotten here...");
            }
        }
        // Replaces whatever addUserParam counted with this call's tally, so user entries already
        // in the list before this call are not counted.
        userParamCnt = userParams;
    }
}
