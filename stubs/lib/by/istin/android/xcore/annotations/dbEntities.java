// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import by.istin.android.xcore.gson.IJsonConverter;

/**
 * A nested JSON array stored as rows of clazz linked to the parent row, or, with a jsonConverter,
 * folded into the parent's values by that converter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface dbEntities {
    Class<?> clazz();

    String contentValuesKey();

    /** IJsonConverter itself means "no converter". */
    Class<? extends IJsonConverter> jsonConverter() default IJsonConverter.class;
}
