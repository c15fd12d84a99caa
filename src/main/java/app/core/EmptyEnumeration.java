/*
 * An enumeration that never has elements: hasMoreElements always returns false and nextElement
 * always throws NoSuchElementException.
 */
package app.core;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class EmptyEnumeration
	implements Enumeration
{
	EmptyEnumeration(EnumerationChain enumerationChain) {}

	public final boolean hasMoreElements() {
		return false;
	}
	
	public final Object nextElement() {
		throw new NoSuchElementException();
	}
}
