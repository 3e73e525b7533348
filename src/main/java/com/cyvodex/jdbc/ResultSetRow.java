package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.List;

/**
 * Holds an offset index into a row buffer: one entry per column boundary plus a final entry
 * holding where the next row starts.
 */
class ResultSetRow {
    int[] rowIndex;
    int[] colIndex;
    int[] colIndexOffsets;
    boolean m_fastSelect;
    ListItem li;
    boolean newBuffer;
    boolean partialIndex;
    private int m_colCount;

    private int m_firstOffset;

    /* Constructor for a plain row index starting at the given offset */
    ResultSetRow(int count, int offset) {
        m_colCount = count;
        m_firstOffset = offset;
        newBuffer = true;
        partialIndex = false;
    }

    /* Constructor used for fast select, rowcount does not include the result set oid */
    ResultSetRow(int rowcount, List<IRISStatement.Column> cols, int offset) {
        int colIndexSize = cols.size() + 1;
        colIndex = new int[colIndexSize];
        colIndex[0] = 0; // add OID to start of index
        for (int i = 0; i < cols.size(); i++) {
            // slotPosition starts at 1, so 1 is subtracted to get a 0-based slot; slot 0 holds the
            // result set OID at the start of the index.
            colIndex[i + 1] = cols.get(i).slotPosition - 1;
        }
        m_fastSelect = true;
        li = null;
        m_colCount = rowcount;
        m_firstOffset = offset;
        newBuffer = true;
        partialIndex = false;
    }
    
    /* Constructor used for pre-building indexes from a column list */
    ResultSetRow(List<IRISStatement.Column> cols, int rowcount, int offset){
       int colIndexSize = cols.size();
       colIndex = new int[colIndexSize];
       for (int i = 0; i < colIndexSize; i++) {
          colIndex[i] = cols.get(i).slotPosition - 1;
       }
       m_fastSelect = true;
       li = null;
       m_colCount = rowcount;
       m_firstOffset = offset;
       newBuffer = true;
       partialIndex = false;
    }

      

    /* Constructor that indexes the row held by a ListReader */
    ResultSetRow(int count, ListReader outParamList) throws SQLException {
        m_colCount = count;
        m_firstOffset = outParamList.getOffset();
        newBuffer = true;
        partialIndex = false;
        indexRow(outParamList.getTCPBuffer(), outParamList.getEndLength());
    }

    /* Constructor that indexes the row held in a byte array */
    ResultSetRow(int count, byte[] inBuffer) throws SQLException {
        m_colCount = count;
        m_firstOffset = 0;
        newBuffer = true;
        partialIndex = false;
        indexRow(inBuffer, inBuffer.length);
    }

    private void Update(int[] index) {
        newBuffer = false;
        if (m_fastSelect) {
            int colIndexSize = colIndex.length;
            // One extra entry stores the next row's offset so the next indexRow call can resume
            // from it.
            colIndexOffsets = new int[colIndexSize + 1];
            for (int ii = 0; ii < colIndexSize; ii++)
                colIndexOffsets[ii] = index[colIndex[ii]];
            colIndexOffsets[colIndexSize] = li.nextOffset;
            synchronized (this) {
                // rowIndex is swapped under the lock so readers see either the whole old index or
                // the whole new one.
                rowIndex = colIndexOffsets;
            }
        } else {
            synchronized (this) {
                rowIndex = index;
            }
        }
    }

    boolean indexRow(byte[] buffer, int length, int offset) throws SQLException {
        m_firstOffset = offset;
        newBuffer = true;
        return indexRow(buffer, length);
    }
    
    boolean indexRow(byte[] buffer, int length) throws SQLException {
        int i = 0;
        int j = 0, tmpLength;
        int index[] = new int[m_colCount + 1];
        if (newBuffer) {
            i = m_firstOffset;
            m_firstOffset = 0;
        } else {
            // Without a new buffer, indexing resumes at the next-row offset saved as the last
            // entry of the previous index.
            i = rowIndex[rowIndex.length - 1];
        }

        partialIndex = false;

        // if fast select, just get the next row as a list element and index from there
        if (m_fastSelect) {
            if (i >= length) {
                // Clearing the saved offset makes the next call on this buffer start from 0.
                if (rowIndex != null) rowIndex[rowIndex.length - 1] = 0;
                return false;
            }
            if (li == null)
                li = new ListItem(buffer);
            else if (newBuffer) {
                li.buffer = buffer;
            }
            length = DBList.getListElement(i, li);
            i = li.dataOffset;
            // if empty, loop through index and set all to -1
            if (li.dataLength == 0) {
                // An empty list element is a row whose columns are all null, marked with -1.
                for (; j < m_colCount; j++)
                    index[j] = -1;
                Update(index);
                return true;
            }
        }
        for (; j <= m_colCount; j++) {
            if (i > length) {
                throw new SQLException("CacheResultSetRow::createIndexRowCursor offset out of range.");
            }
            if (i == length) {
                if (j != 0) {
                    if (m_fastSelect) {
                        // A fast-select row that ends early has its remaining columns marked -1,
                        // shifted down by one to match this layout.
                        for (; (j) <= m_colCount; j++)
                            index[j - 1] = -1;
                        Update(index);
                        return true;
                    } else {
                        // The row continues past the end of this buffer
                        partialIndex = true;
                        if (newBuffer && rowIndex != null) rowIndex[rowIndex.length - 1] = 0;
                    }
                } else if (rowIndex != null)
                    rowIndex[rowIndex.length - 1] = 0;
                return false;
            }
            if (j == 0) {
                // Null indicator
                index[0] = i;
            } else {
                // Add length of string etc. to index
                if (buffer[i] != 0) {
                    // A non-zero first byte is the element's total length, header included.
                    i += buffer[i] & 0xFF;
                } else if (buffer[i + 1] == 0 && buffer[i + 2] == 0) {
                    if (i + 6 < length) {
                        // A 0,0 prefix means a 4-byte little-endian length follows; the header is
                        // 7 bytes. For example, bytes 0,0,0,0x10,0x27,0,0 give 10000, so the step is
                        // 10007.
                        tmpLength = (buffer[i + 3] & 0xFF | ((buffer[i + 4] & 0xFF) << 8) | ((buffer[i + 5] & 0xFF) << 16) | ((buffer[i + 6] & 0xFF) << 24));
                        i += 7 + tmpLength;
                    }
                } else {
                    if (i + 2 < length) {
                        // A 0 prefix means a 2-byte little-endian length follows with a 3-byte
                        // header; 0,0xE8,0x03 advances by 1003.
                        tmpLength = (buffer[i + 1] & 0xFF | ((buffer[i + 2] & 0xFF) << 8));
                        i += 3 + tmpLength;
                    }
                }
                index[j] = i;
            }
        }
        Update(index);

        return true;
    }

    int getOffset(int index) {
        return rowIndex[index];
    }

    int getLastOffset() {
        return rowIndex[rowIndex.length - 1];
    }

}
