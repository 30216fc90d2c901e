/*
 * Plain data holder for an account's uid, name and pic values.
 */
package com.cylalia.fantasy.app.bean;

public class Account implements NoProguard {

    public String uid;

    public String name;

    public String pic;

}
