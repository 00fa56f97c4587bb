/*
 * Declares a listener whose stateChanged method receives a ChangeEvent.
 */
package com.pelnenor.event;

import java.util.EventListener;

public interface ChangeListener extends EventListener {

	void stateChanged(ChangeEvent e);

}
