/*
 * Returns the first element whose toString equals the name, throwing IllegalArgumentException when
 * no element matches or the collection is empty.
 */
package com.fenvetro.options.calcgui;

import java.util.Collection;

class ValueUtil {
	public static <T> T findValue(String name, Collection<T> values) {
		return values.stream()
			.filter(value -> value.toString().equals(name))
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);
	}
}
