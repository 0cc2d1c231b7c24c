/*
 * Runtime-retained annotation carrying one string, placed on fields, parameters or methods and
 * readable by reflection.
 */
package net.lanbevel.installer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckboxMinecraftVersion {
    String value();
}
