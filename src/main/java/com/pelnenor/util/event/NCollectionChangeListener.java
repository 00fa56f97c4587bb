/*
 * Listener receiving NCollectionChangeEvent through its single collectionChanged callback.
 */
package com.pelnenor.util.event;

import java.util.EventListener;

public interface NCollectionChangeListener extends EventListener {

	void collectionChanged(NCollectionChangeEvent e);

}
