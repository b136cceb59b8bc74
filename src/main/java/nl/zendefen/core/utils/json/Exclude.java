/*
 * Marks a field that Gson must neither write nor read (see AnnotationExcluder). Runtime retention
 * lets the excluder see it through reflection.
 */
package nl.zendefen.core.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Exclude {
}
