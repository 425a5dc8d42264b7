package com.drabenix.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A last-in first-out stack without synchronisation.
 *
 * @param <E> the type of the elements.
 */
public class Stack<E> {
	private final ArrayList<E> m_elements = new ArrayList<E>();

	/**
	 * Puts an element on top.
	 *
	 * @param element the element; null is allowed.
	 */
	public void push(E element) {
		m_elements.add(element);
	}

	/**
	 * Takes the top element off.
	 *
	 * @return the element that was on top.
	 * @throws EmptyStackException if the stack is empty.
	 */
	public E pop() {
		if (m_elements.isEmpty()) {
			throw new EmptyStackException();
		}
		return m_elements.remove(m_elements.size() - 1);
	}

	/**
	 * @return true when the stack holds no element.
	 */
	public boolean isEmpty() {
		return m_elements.isEmpty();
	}

	/**
	 * @return the number of elements on the stack.
	 */
	public int getSize() {
		return m_elements.size();
	}

	/**
	 * Removes every element.
	 */
	public void clear() {
		m_elements.clear();
	}
}
