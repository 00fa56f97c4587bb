/*
 * Listener given an EventObject through two callbacks, changing and changed.
 */
package com.pelnenor.lang.event;

import java.util.EventListener;
import java.util.EventObject;

public interface NChangeListener extends EventListener {

	void changing(EventObject eo);

	void changed(EventObject eo);

}
