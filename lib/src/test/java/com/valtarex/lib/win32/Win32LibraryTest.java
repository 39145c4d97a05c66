/*
 * Checks that, with the native library not loaded in the test run, Win32Library calls fail with
 * ExceptionRequestFailed.
 */
package com.valtarex.lib.win32;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import org.junit.jupiter.api.Test;

class Win32LibraryTest
{
    @Test
    void callsWithoutTheNativeLibraryFail()
    {
        assertFalse(Win32Library.isWin32LibLoaded());
        Win32Library library = new Win32Library();
        assertThrows(ExceptionRequestFailed.class, () -> library.getDesktopWorkArea());
        assertThrows(ExceptionRequestFailed.class, () -> library.getSpecialFolderPath(0));
    }
}
