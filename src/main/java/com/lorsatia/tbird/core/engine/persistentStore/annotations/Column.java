package com.lorsatia.tbird.core.engine.persistentStore.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a table column for EntityMapper. A type other than 8 (unresolved) or a foreign
 * key puts the column in the schema but leaves reading and writing it to the store.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean primaryKey() default false;

    /**
     * Columns are non-null unless marked otherwise.
     */
    boolean nullable() default false;

    /**
     * A foreign-key field holds the linked entity object, not its ID.
     */
    boolean foreignKey() default false;

    int type() default 8;
}
