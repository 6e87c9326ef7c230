/*
 * Holds the Gradle build script text, as a Java text block, for the subproject that compiles the
 * patched sources.
 */
package com.valnovio.mccustom.constants;

public class MinecraftSubproject {
    /**
     * The script applies the shadow plugin and compiles against the jars in .install/libraries.
     * Only mcp/mcp.jar goes into the shade configuration, so the shadow jar bundles it.
     * src/patches is added as a source directory, so the patched sources compile alongside the
     * unpatched classes in mcp.jar.
     */
    public static String BUILD_GRADLE = """
buildscript {
    repositories {
        gradlePluginPortal()
    }
    dependencies {
        classpath 'gradle.plugin.com.github.johnrengelman:shadow:7.1.2'
    }
}
apply plugin: 'com.github.johnrengelman.shadow'
apply plugin: "java"

repositories {
    maven {
        url = "https://maven.minecraftforge.net/"
    }
    maven {
        url = "https://maven.fabricmc.net/"
    }
}
configurations {
    shade
}
dependencies {
    implementation "net.fabricmc:cfr:0.2.0"
    implementation fileTree(include: ['*.jar'], dir: '.install/libraries')
    shade(implementation fileTree(include: ['mcp.jar'], dir: 'mcp'))
    implementation 'org.jetbrains:annotations:23.0.0'
    // https://mvnrepository.com/artifact/javax.annotation/javax.annotation-api
    implementation 'javax.annotation:javax.annotation-api:1.3.2'

    implementation 'com.google.code.findbugs:jsr305:3.0.2'
}

shadowJar {
    configurations = [project.configurations.shade]
}

sourceSets {
    main {
        java {
            srcDirs += ["src/patches"]
        }
    }
}
""";
}
