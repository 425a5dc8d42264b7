package com.drabenix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A {@link java.util.List} that holds only elements of the type it was made for.
 * <p>
 * Adding or setting an element of another type throws {@link ClassCastException}, so a
 * caller reading the list may cast every element to that type. <code>null</code> is accepted,
 * as in a typed array.
 *
 * @param <E> the element type
 */
public class TypedArrayList<E> extends ArrayList<E>
{
    private static final long serialVersionUID = 1L;

    /**
     * The type every element must be an instance of.
     */
    private final Class<?> m_type;

    /**
     * Creates an empty list for the given element type.
     * @param type The element type.
     */
    public TypedArrayList(Class<?> type)
    {
        super();
        m_type = type;
    }

    /**
     * Creates an empty list for the given element type with room for
     * <code>initialCapacity</code> elements.
     * @param initialCapacity The initial capacity.
     * @param type The element type.
     */
    public TypedArrayList(int initialCapacity, Class<?> type)
    {
        super(initialCapacity);
        m_type = type;
    }

    public boolean add(E element)
    {
        return super.add(checked(element));
    }

    public void add(int index, E element)
    {
        super.add(index, checked(element));
    }

    public E set(int index, E element)
    {
        return super.set(index, checked(element));
    }

    public boolean addAll(Collection<? extends E> elements)
    {
        checkedAll(elements);
        return super.addAll(elements);
    }

    public boolean addAll(int index, Collection<? extends E> elements)
    {
        checkedAll(elements);
        return super.addAll(index, elements);
    }

    /**
     * Returns the element unchanged when it is of the list's type.
     * @throws ClassCastException when it is not.
     */
    private E checked(E element)
    {
        if ((element != null) && !m_type.isInstance(element))
        {
            throw new ClassCastException("A list of " + m_type.getName()
                + " cannot hold a " + element.getClass().getName());
        }
        return element;
    }

    /**
     * Checks every element before any is added, so a refused collection leaves the list as it was.
     */
    private void checkedAll(Collection<? extends E> elements)
    {
        for (Iterator<? extends E> i = elements.iterator(); i.hasNext();)
        {
            checked(i.next());
        }
    }
}
