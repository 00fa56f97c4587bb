package com.pelnenor.lang;

import com.pelnenor.beans.NPropertyDescriptor;
import com.pelnenor.beans.NTypeDescriptor;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link SimpleBeanInfo} implementation describing an {@link NObject}.
 * 
 * @see SimpleBeanInfo
 */
public final class NObjectBeanInfo extends SimpleBeanInfo {

	private NObject object;

	/**
	 * Creates instance of {@link NObjectBeanInfo} with provided object.
	 * 
	 * @param object object to be analyzed by this {@link NObjectBeanInfo}
	 */
	public NObjectBeanInfo(NObject object) {
		this.object = object;
	}

	/**
	 * Returns {@link BeanDescriptor} of this object.
	 * 	 
	 * @return descriptor of a bean described by this {@link NObjectBeanInfo}
	 * 
	 * @see BeanDescriptor
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		// The bean class is always NObject; only the display name, taken from toString, varies per
		// instance.
		BeanDescriptor bd = new BeanDescriptor(NObject.class);
		bd.setDisplayName(object.toString());
		return bd;
	}

	/**
	 * Returns {@link PropertyDescriptor}s of this object, sorted by name ignoring case.
	 * 	 
	 * @return array of {@link PropertyDescriptor}s that describes properties of this bean.
	 *  
	 * @see NTypeDescriptor#getProperties(NObject)
	 * @see NObject
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		List<PropertyDescriptor> propertyDescriptors = new ArrayList<PropertyDescriptor>();
		NPropertyDescriptor[] nativeDescriptors = NTypeDescriptor.getProperties(object);
		for (NPropertyDescriptor descriptor : nativeDescriptors) {
			// A property whose asPropertyDescriptor throws IntrospectionException is left out, so
			// the result can be shorter than nativeDescriptors.
			try {
				propertyDescriptors.add(descriptor.asPropertyDescriptor(object));
			} catch (IntrospectionException e) {
				// Properties that cannot be described are skipped.
			}
		}

		Collections.sort(propertyDescriptors, new Comparator<PropertyDescriptor>() {

			@Override
			public int compare(PropertyDescriptor object1, PropertyDescriptor object2) {
				// Lower-cases both names with the default locale. Names differing only in case
				// compare equal, and Collections.sort, being stable, keeps their order from
				// getProperties.
				return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
			}
		});
		return propertyDescriptors.toArray(new PropertyDescriptor[propertyDescriptors.size()]);
	}
}
