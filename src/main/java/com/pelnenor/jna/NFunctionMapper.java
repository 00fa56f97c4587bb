/*
 * Extends JNA's Win32 API function mapper, passing through the unicode flag.
 */
package com.pelnenor.jna;

import com.sun.jna.win32.W32APIFunctionMapper;

public class NFunctionMapper extends W32APIFunctionMapper {

	protected NFunctionMapper(boolean unicode) {
		super(unicode);
	}

}
