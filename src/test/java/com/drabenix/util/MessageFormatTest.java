/*
 * Checks that MessageFormat fills only placeholders that have an argument, here {0} and {1}.
 * Quotes, XQuery braces such as {$d}, and {2}, which has no argument, stay as written.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageFormatTest
{
    @Test
    public void fillsNumberedPlaceholdersAndLeavesQueryTextAlone()
    {
        String query = "for $d in collection('{0}')[@x = \"{1}\"] return <r a='{$d}'>{0}{2}{ $d }</r>";
        assertEquals("for $d in collection('tig:///db/c')[@x = \"it's\"] return <r a='{$d}'>tig:///db/c{2}{ $d }</r>",
            MessageFormat.format(query, new String[] {"tig:///db/c", "it's"}));
    }
}
