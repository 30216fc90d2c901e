/*
 * Empty marker interface with no members, implemented by the bean classes.
 */
package com.cylalia.fantasy.app.bean;

public interface NoProguard {
    
}
