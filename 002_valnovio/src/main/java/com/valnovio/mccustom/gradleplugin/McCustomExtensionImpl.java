package com.valnovio.mccustom.gradleplugin;

import org.gradle.api.Project;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

public class McCustomExtensionImpl implements McCustomExtensionAPI {
    protected final Property<String> minecraft;
    protected final Property<String> yarn;
    protected final ListProperty<String> patchedClasses;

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

    public McCustomExtensionImpl(Project project) {
        this.minecraft = project.getObjects().property(String.class).convention("1.20.1");
        // The convention uses minecraft's value at construction ("1.20.1+build.1"). Setting
        // minecraft later does not change it, so set yarn as well.
        this.yarn = project.getObjects().property(String.class).convention(minecraft.get() + "+build.1");
        // empty() makes get() return an empty list instead of failing when nothing is configured.
        this.patchedClasses = project.getObjects().listProperty(String.class).empty();
    }
}
