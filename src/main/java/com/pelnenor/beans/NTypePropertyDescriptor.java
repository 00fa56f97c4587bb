/*
 * Property descriptor whose reported type comes from a native NType converted by NType.toClass,
 * not from accessor signatures; the superclass constructor still resolves the named read and write
 * methods on beanClass.
 */
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NType;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.EnumSet;

abstract class NTypePropertyDescriptor extends PropertyDescriptor {

	private Class<?> propertyType;

	NTypePropertyDescriptor(String name, Class<?> beanClass, String readMethod, String writeMethod, NType nativeType,
			EnumSet<NAttribute> attributes) throws IntrospectionException {
		super(name, beanClass, readMethod, writeMethod);
		// Runs after super, so a failed accessor lookup shows up first as IntrospectionException.
		if (nativeType == null) {
			throw new NullPointerException("nativeType");
		}
		propertyType = NType.toClass(nativeType, attributes, true);
	}

	@Override
	public synchronized Class<?> getPropertyType() {
		return propertyType;
	}

}
