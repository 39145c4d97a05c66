/*
 * Supplies a class-based bundle with two keys, greeting and farewell, for the resource tests.
 */
package com.valtarex.lib.util;

import java.util.ListResourceBundle;

public class TestMessages extends ListResourceBundle
{
    protected Object[][] getContents()
    {
        return new Object[][] { { "greeting", "Hello" }, { "farewell", "Bye" } };
    }
}
