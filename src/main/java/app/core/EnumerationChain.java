package app.core;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class EnumerationChain
	implements Enumeration
{
	private Vector enumerations;
	private int index, lastIndex;
	
	private Enumeration current;
	
	public EnumerationChain() {
		enumerations = new Vector();
		
		// need to keep index in range [0; lastIndex]
		final Enumeration emptyEnum = new EmptyEnumeration(this);
		// The empty sentinel keeps current non-null and index within [0, lastIndex] before
		// anything is appended.
		enumerations.addElement(emptyEnum);
		current = emptyEnum;
		lastIndex = 0;
		index = 0;
	}
	
	/**
	* Appends an <code>Enumeration</code> to the chain. Enumerations
	* without elements are ignored.
	*/
	
	public final void append(Enumeration enumeration) {
		// Only non-empty enumerations are stored, so index < lastIndex means more elements remain,
		// as long as no stored enumeration was drained from outside.
		if (enumeration != null && enumeration.hasMoreElements()) {
			enumerations.addElement(enumeration);
				// will not add if failed the check above
			lastIndex = enumerations.size() - 1;
		}
	}
	
	/**
	* Returns <code>true</code> if there are additional elements in
	* one of appended <code>Enumeration</code>s.
	*/
	
	public final boolean hasMoreElements() {
		if (index < lastIndex)
			return true;
		else
			return current.hasMoreElements();
	}
	
	/**
	* Returns next element of the first available <code>Enumeration</code>
	* until it will be exhausted.
	*/
	
	public final Object nextElement() {
		while (!current.hasMoreElements()) {
			// Skips exhausted enumerations until one has an element or the chain ends.
			if (++index <= lastIndex)
				current = (Enumeration)enumerations.elementAt(index);
			else
				throw new NoSuchElementException();
		}
		
		return current.nextElement();
	}
}
