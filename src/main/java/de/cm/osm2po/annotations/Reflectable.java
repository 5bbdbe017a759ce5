package de.cm.osm2po.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks fields and methods that JsonBuilder writes (value=false hides a public field).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
@Documented
public @interface Reflectable {

    boolean value() default true;

    /**
     * Json name, default is the field's or method's name
     */
    String name() default "";

    /**
     * Write the value's toString() unquoted
     */
    boolean raw() default false;

    boolean nullable() default true;
}
