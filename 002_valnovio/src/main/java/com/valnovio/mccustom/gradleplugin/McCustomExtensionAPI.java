package com.valnovio.mccustom.gradleplugin;

import org.gradle.api.Project;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

public interface McCustomExtensionAPI {
    Property<String> minecraft();
    Property<String> yarn();
    ListProperty<String> patchedClasses();

    /**
     * getByType throws if the extension is not registered; McCustomPlugin registers it as
     * "mcCustom".
     */
    public static McCustomExtensionAPI get(Project project) {
        return project.getExtensions().getByType(McCustomExtensionAPI.class);
    }
}
