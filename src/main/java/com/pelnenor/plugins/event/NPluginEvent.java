/*
 * Event carrying a plugin alongside the EventObject source; the plugin is set once at construction
 * and only read afterwards.
 */
package com.pelnenor.plugins.event;

import com.pelnenor.plugins.NPlugin;

import java.util.EventObject;

public class NPluginEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private NPlugin plugin;

	public NPluginEvent(Object source, NPlugin plugin) {
		super(source);
		this.plugin = plugin;
	}

	public final NPlugin getPlugin() {
		return plugin;
	}
}
