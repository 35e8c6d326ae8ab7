/*
 * Stand-in for afinal's net.tsz.afinal.annotation.sqlite.Id (afinal is not served). Not the
 * original: a small replacement, written for this project, used by the FinalDb stand-in.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the primary key field of an entity (an integer key the database assigns). Without it,
 * FinalDb takes the field named "id".
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
