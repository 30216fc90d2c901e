/*
 * Holds one path constant for theme zip packages.
 */
package com.cylalia.fantasy.util;

public interface UriUtil {

	String PATH_THEME_PACKAGE = "/fantasy/theme/zip";
}
