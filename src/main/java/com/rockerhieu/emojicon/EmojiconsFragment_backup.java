/*
 * Declares an empty public class in the emojicon package.
 */
package com.rockerhieu.emojicon;

/**
 * With no members, only Java's implicit no-argument constructor exists.
 */
public class EmojiconsFragment_backup {}
