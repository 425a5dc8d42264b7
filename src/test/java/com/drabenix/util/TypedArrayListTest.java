/*
 * Checks that a TypedArrayList bound to CharSequence takes a String and a StringBuilder but
 * refuses an Integer with ClassCastException through add, addAll and set.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class TypedArrayListTest
{
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void refusesElementsOfAnotherType()
    {
        TypedArrayList list = new TypedArrayList(CharSequence.class);
        list.add("a");
        list.add(0, new StringBuilder("b"));
        try
        {
            list.add(Integer.valueOf(1));
            fail("an Integer was added");
        }
        catch (ClassCastException expected)
        {
        }
        try
        {
            // The String "c" comes before the Integer, yet the final contents hold no "c", so the
            // whole addAll is refused.
            list.addAll(Arrays.asList("c", Integer.valueOf(2)));
            fail("a collection with an Integer was added");
        }
        catch (ClassCastException expected)
        {
        }
        try
        {
            list.set(0, Integer.valueOf(3));
            fail("an Integer was set");
        }
        catch (ClassCastException expected)
        {
        }
        // "b" is first because it was inserted at index 0, and the refused set left it in place.
        assertEquals("[b, a]", list.toString());
    }
}
