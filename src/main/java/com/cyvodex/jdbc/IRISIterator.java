package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the subscripts of a global node.
 * <p>
 * This iterator is a bi-directional iterator, meaning you can move forward and backward
 * along the subscripts of a node, but can never jump to an arbitrary position
 * other than by restarting with {@link #startFrom}.
 * This iterator cannot add a new subscript or modify an existing one.
 */

public class IRISIterator implements Iterator
{
	/**
	 * The IRIS object used to look up the values for the iterator.
	 */
	private final IRIS iris;

	/**
	 * The name of the global being iterated.
	 */
	private final String globalName;

	/**
	 * The list of subscripts for the node being iterated; the last entry holds
	 * the current subscript.
	 */
	private final Object[] currentSubscriptList;

	/**
	 * The current subscript for the iterator.
	 * When initialized, this is set to the starting position for the iterator.
	 * After moving, it is set to the value of the subscript of the current
	 * node in the iterator.
	 */
	private Object currentSubscript;

	/**
	 * The current value for the iterator.
	 * When initialized, this is set to null.
	 * After moving, it is set to the value of the current node in the iterator.
	 */
	private Object currentValue;

	/**
	 * Indicates whether the current node in the iterator has already been removed.
	 * If {@link #remove} is called, this is set to true until the iterator moves again.
	 */
	private boolean nodeRemoved;

	/**
	 * Indicates whether the iterator has not moved yet.
	 */
	private boolean inStartingPosition;

	/**
	 * Constructor for {@link IRISIterator} that starts before the first subscript.
	 *
	 * @param iris The IRIS object used to look up the nodes.
	 * @param globalName The name of the global to iterate.
	 * @param subscripts The subscripts of the node whose child subscripts are iterated.
	 */
	IRISIterator(IRIS iris, String globalName, Object... subscripts)
	{
		this(iris, 0, globalName, subscripts);
	}

	/**
	 * currentSubscriptList holds the parent subscripts plus one trailing slot for the current
	 * subscript. A null slot means positioned before the first child.
	 */
	IRISIterator(IRIS iris, int prefetchSizeHint, String globalName, Object... subscripts)
	{
		this.iris = iris;
		this.globalName = globalName;
		this.currentSubscriptList = new Object[subscripts.length + 1];
		if (subscripts.length > 0) {
			System.arraycopy(subscripts, 0, this.currentSubscriptList, 0, subscripts.length);
		}
		this.currentSubscriptList[this.currentSubscriptList.length - 1] = null;
		this.currentSubscript = null;
		this.currentValue = null;
		this.nodeRemoved = false;
		this.inStartingPosition = true;
	}

	/**
	 * The next call to next() returns the first subscript after the given one, and previous() the
	 * one before it. Until the iterator moves, getValue and getSubscriptValue throw.
	 */
	public void startFrom(Object subscript)
	{
		this.currentSubscriptList[this.currentSubscriptList.length - 1] = subscript;
		this.currentSubscript = subscript;
		this.currentValue = null;
		this.nodeRemoved = false;
		this.inStartingPosition = true;
	}

	/**
	 * Determines whether there are nodes after the position in this iterator.
	 *
	 * @return true if there is another node in the iterator, otherwise false.
	 */
	@Override
	public boolean hasNext()
	{
		try {
			// Makes one server lookup on every call and does not move the iterator. SQLException
			// is wrapped because Iterator methods cannot declare it.
			ListItem[] result = iris.getNextNode(false, globalName, currentSubscriptList);
			Object nextSubscript = iris.decodeObject(result[0]);
			return (nextSubscript != null);
		}
		catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Moves to and returns the next node in the iterator.
	 *
	 * @return The subscript of the next node.
	 * @throws NoSuchElementException There are no more nodes in the iterator.
	 */
	@Override
	public String next() throws NoSuchElementException
	{
		String nextSubscript;
		Object nextValue;
		try {
			ListItem[] result = iris.getNextNode(false, globalName, currentSubscriptList);
			// Subscripts are treated as strings. A non-string subscript throws ClassCastException.
			nextSubscript = (String) iris.decodeObject(result[0]);
			nextValue = iris.decodeObject(result[1]);
		}
		catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		if (nextSubscript == null) {
			throw new NoSuchElementException("There are no nodes after the current one.");
		}
		else {
			this.nodeRemoved = false;
			this.inStartingPosition = false;
			this.currentSubscript = nextSubscript;
			this.currentValue = nextValue;
			// The lookup key is advanced here, so the next lookup starts from this node.
			this.currentSubscriptList[this.currentSubscriptList.length - 1] = this.currentSubscript;
			return nextSubscript;
		}
	}

	/**
	 * Removes the current node in the iterator.
	 *
	 * @throws IllegalStateException The current node has already been removed or
	 * there is no current node.
	 */
	@Override
	public void remove() throws IllegalStateException
	{
		if (this.currentSubscriptList[this.currentSubscriptList.length - 1] != null && !this.nodeRemoved && !this.inStartingPosition) {
			// The key is cloned before previous() overwrites the trailing slot, so the kill
			// targets the node being removed.
			Object[] subscriptListToRemove = this.currentSubscriptList.clone();
			Object savedCurrentSubscript = this.currentSubscript;
			Object savedCurrentValue = this.currentValue;
			Object savedSubscriptListEnd = this.currentSubscriptList[this.currentSubscriptList.length - 1];
			try {
				// Stepping back first leaves a valid position after the kill. Until the next move,
				// nodeRemoved makes previous() return this predecessor without another lookup.
				this.previous();
			}
			catch (NoSuchElementException ex) {
				// With no predecessor, the iterator returns to before-first, so next() yields the
				// first remaining node.
				this.currentSubscript = null;
				this.currentValue = null;
				this.currentSubscriptList[this.currentSubscriptList.length - 1] = this.currentSubscript;
			}
			this.nodeRemoved = true;
			try {
				iris.kill(globalName, subscriptListToRemove);
			}
			catch (RuntimeException ex) {
				// If the kill fails, the position and state are restored, so the node can still be
				// read or removed again.
				this.currentSubscript = savedCurrentSubscript;
				this.currentValue = savedCurrentValue;
				this.currentSubscriptList[this.currentSubscriptList.length - 1] = savedSubscriptListEnd;
				this.nodeRemoved = false;
				throw ex;
			}
		}
		else {
			throw new IllegalStateException("Call next() or previous() to move to an existing node before removing it.");
		}
	}

	/**
	 * Returns the subscript value associated with the current node.
	 *
	 * @return The subscript value of the current node.
	 * @throws IllegalStateException The current node has already been removed or
	 * there is no current node.
	 */
	public String getSubscriptValue() throws IllegalStateException
	{
		// The removed-state check comes first, so after a remove the caller gets the more specific
		// message.
		if (this.nodeRemoved) {
			throw new IllegalStateException("The current node has been removed. Call next() or previous() to move to an existing node before accessing it.");
		}
		else if (this.currentSubscript == null) {
			throw new IllegalStateException("Call next() to move to an existing node before accessing it.");
		}
		else if (this.inStartingPosition) {
			throw new IllegalStateException("Call next() or previous() to move to an existing node before accessing it.");
		}
		return (String) this.currentSubscript;
	}

	/**
	 * Returns the value associated with the current node.
	 *
	 * @return An Object that represents the value of the current node.
	 * @throws IllegalStateException The current node has already been removed or
	 * there is no current node.
	 */
	public Object getValue() throws IllegalStateException
	{
		if (this.nodeRemoved) {
			throw new IllegalStateException("The current node has been removed. Call next() or previous() to move to an existing node before accessing it.");
		}
		else if (this.currentSubscript == null) {
			throw new IllegalStateException("Call next() to move to an existing node before accessing it.");
		}
		else if (this.inStartingPosition) {
			throw new IllegalStateException("Call next() or previous() to move to an existing node before accessing it.");
		}
		return this.currentValue;
	}

	/**
	 * Determines whether there are nodes before the position in this iterator.
	 *
	 * @return true if there is a previous node in the iterator, otherwise false.
	 */
	public boolean hasPrevious()
	{
		try {
			if (this.nodeRemoved) {
				// After a remove, the iterator already sits on the predecessor, or on null if
				// there was none. No lookup is needed.
				return (this.currentSubscript != null);
			}
			else {
				ListItem[] result = iris.getNextNode(true, globalName, currentSubscriptList);
				Object previousSubscript = iris.decodeObject(result[0]);
				return (previousSubscript != null);
			}
		}
		catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Moves to and returns the previous node in the iterator.
	 *
	 * @return The subscript of the previous node.
	 * @throws NoSuchElementException There are no previous nodes in the iterator.
	 */
	public String previous() throws NoSuchElementException
	{
		if (this.nodeRemoved) {
			if (this.currentSubscript == null) {
				throw new NoSuchElementException("There are no nodes before the current one.");
			}
			else {
				// The predecessor was fetched during remove. Clearing the flag makes it the
				// current node again.
				this.nodeRemoved = false;
				return (String) this.currentSubscript;
			}
		}
		else {
			String prevSubscript;
			Object prevValue;
			try {
				ListItem[] result = iris.getNextNode(true, globalName, currentSubscriptList);
				prevSubscript = (String) iris.decodeObject(result[0]);
				prevValue = iris.decodeObject(result[1]);
			}
			catch (SQLException ex) {
				throw new RuntimeException(ex);
			}
			if (prevSubscript == null) {
				throw new NoSuchElementException("There are no nodes before the current one.");
			}
			else {
				this.inStartingPosition = false;
				this.currentSubscript = prevSubscript;
				this.currentValue = prevValue;
				this.currentSubscriptList[this.currentSubscriptList.length - 1] = this.currentSubscript;
				return prevSubscript;
			}
		}
	}
}
