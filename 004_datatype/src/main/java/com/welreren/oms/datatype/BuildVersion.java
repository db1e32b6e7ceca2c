/*
 * Reads the project name, release name and build number from a build.properties resource on the
 * class path and serves them through static getters. The first getter call creates the single
 * instance and later calls reuse it. getVersion joins release and build with a dot, so release
 * "2.1" and build "45" give "2.1.45".
 */
package com.welreren.oms.datatype;

import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class BuildVersion {

    private static BuildVersion instance;

    /**
     * Den Release-Namen erfragen
     *
     * @return String release
     */
    @NotNull
    public static String getRelease() {
        return getInstance().release;
    }

    /**
     * Den Projekt-Namen erfragen
     *
     * @return String name
     */
    @NotNull
    public static String getName() {
        return getInstance().name;
    }

    /**
     * Die Build-Nummer erfragen
     *
     * @return String Build
     */
    @NotNull
    public static String getBuild() {
        return getInstance().build;
    }

    /**
     * Die Version (Release und Build-Nummer) erfragen
     *
     * @return String Release.Build
     */
    public static String getVersion() {
        return getRelease() + "." + getBuild();
    }

    @NotNull
    private static BuildVersion getInstance() {
        // The instance is created lazily on first access, so the resource is not read until a
        // getter is called.
        if (instance == null) {
            instance = new BuildVersion();
        }
        return instance;
    }

    @NotNull
    private final String name;
    @NotNull
    private final String release;
    @NotNull
    private final String build;

    private BuildVersion() {
        Properties p = new Properties();
        try {
            // ClassLoader resource paths have no leading slash and are resolved from the class
            // path root, not from this class's package.
            p.load(getClass().getClassLoader().getResourceAsStream("com/welreren/oms/datatype/build.properties"));
            name = p.getProperty("project.name");
            release = p.getProperty("release.name");
            build = p.getProperty("build.number");
        } catch (IOException ex) {
            // An IOException while loading is rethrown unchecked, so the static getters declare no
            // checked exception.
            throw new IllegalStateException(ex);
        }
    }
}
