package com.lorsatia.tbird.core.engine.persistentStore.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the table name for a Plain Old Java Object (POJO).
 *
 * <p>Example:</p>
 *
 * <pre>
 *   &#064;TableName(name = "Transmission")
 *   public class Transmission {
 *     ...
 *   }
 * </pre>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableName {
    /**
     * An empty name is used as given, so createTableSql would produce "CREATE TABLE  (" and the
     * prefix for prefixed reads would be a bare underscore.
     */
    String name() default "";
}
