/*
 * Declares the mcCustom build settings as lazy Gradle properties; get returns the instance the
 * project registered under this interface type.
 */
package com.valnovio.mccustom.gradleplugin;

import org.gradle.api.Project;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

public interface McCustomExtensionAPI {
	Property<String> minecraft();
	Property<String> yarn();
	ListProperty<String> patchedClasses();
	Property<Boolean> patchAllClasses();
	Property<String> patchUrl();
	Property<Boolean> smartSearch();

	static McCustomExtensionAPI get(Project project) {
		return project.getExtensions().getByType(McCustomExtensionAPI.class);
	}
}
