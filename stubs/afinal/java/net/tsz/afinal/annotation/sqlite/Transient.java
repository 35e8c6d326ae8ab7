/*
 * Stand-in for afinal's net.tsz.afinal.annotation.sqlite.Transient (afinal is not served). Not
 * the original: a small replacement, written for this project, used by the FinalDb stand-in.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field FinalDb does not store (no column in the table).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {
}
