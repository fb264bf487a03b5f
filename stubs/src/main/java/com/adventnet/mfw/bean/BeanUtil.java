// Stand-in for the framework's bean registry: looks up the persistence beans by name.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

public class BeanUtil {

	private static final Persistence PERSISTENCE = new Persistence();

	public static Object lookup(String beanName) {
		if (beanName.contains("ReadOnly") || beanName.contains("Cached")) {
			return new ReadOnlyPersistence();
		}
		return PERSISTENCE;
	}
}
