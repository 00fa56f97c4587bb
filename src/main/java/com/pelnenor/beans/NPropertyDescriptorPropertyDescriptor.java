/*
 * Adapts an NPropertyDescriptor bound to one component into a java.beans PropertyDescriptor whose
 * getValue and setValue forward to that descriptor for that component.
 */
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NObject;

import java.beans.IntrospectionException;

public final class NPropertyDescriptorPropertyDescriptor extends NTypePropertyDescriptor {

	private final NPropertyDescriptor propertyDescriptor;
	private final NObject component;

	NPropertyDescriptorPropertyDescriptor(NPropertyDescriptor ndp, NObject component) throws IntrospectionException {
		super(ndp.getName(), NPropertyDescriptorPropertyDescriptor.class, "getValue", "setValue", ndp
				.getPropertyType(), ndp.getAttributes());
		this.component = component;
		propertyDescriptor = ndp;
		// A NO_WRITE attribute clears the write method, so java.beans treats the property as
		// read-only.
		if (propertyDescriptor.getAttributes().contains(NAttribute.NO_WRITE)) {
			setWriteMethod(null);
		}
	}

	public void setValue(Object value) {
		propertyDescriptor.setValue(component, value);
	}

	public Object getValue() {
		return propertyDescriptor.getValue(component);
	}

}
