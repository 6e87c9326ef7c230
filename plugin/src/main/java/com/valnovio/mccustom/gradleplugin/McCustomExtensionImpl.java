/*
 * Backs each setting with a Gradle property made by the project's object factory, so the build
 * script can set values that are read later. Conventions are defaults that apply only while a
 * property has no value set.
 */
package com.valnovio.mccustom.gradleplugin;

import org.gradle.api.Project;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

public class McCustomExtensionImpl implements McCustomExtensionAPI {

	protected final Property<String> minecraft;
	protected final Property<String> yarn;
	protected final ListProperty<String> patchedClasses;
	protected final Property<Boolean> patchAllClasses;
	protected final Property<Boolean> smartSearch;
	protected final Property<String> patchUrl;

	@Override
	public Property<String> minecraft() {
		return minecraft;
	}

	@Override
	public Property<String> yarn() {
		return yarn;
	}

	@Override
	public ListProperty<String> patchedClasses() {
		return patchedClasses;
	}

	@Override
	public Property<Boolean> patchAllClasses() {
		return patchAllClasses;
	}

	@Override
	public Property<String> patchUrl() {
		return patchUrl;
	}

	@Override
	public Property<Boolean> smartSearch() {
		return smartSearch;
	}

	public McCustomExtensionImpl(Project project) {
		this.minecraft = project.getObjects().property(String.class).convention("1.20.1");
		// Follows minecraft, so the default is "1.20.1+build.1", or build.1 of the version the build
		// script sets.
		this.yarn = project.getObjects().property(String.class).convention(this.minecraft.map(minecraft -> minecraft+"+build.1"));
		// empty() gives the list an empty value instead of leaving it unset, so get() returns an
		// empty list rather than failing when the script adds nothing.
		this.patchedClasses = project.getObjects().listProperty(String.class).empty();
		this.patchAllClasses = project.getObjects().property(Boolean.class).convention(false);
		// No default.
		this.patchUrl = project.getObjects().property(String.class).convention((String) null);
		// Defaults to true, so patch targets come from the patches directory unless the script
		// turns this off.
		this.smartSearch = project.getObjects().property(Boolean.class).convention(true);
	}
}
