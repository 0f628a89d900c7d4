/*
 * Marks methods whose bodies the processor rewrites into a CompletableFuture that runs them
 * asynchronously.
 */
package pellano.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source retention is enough, since only the compiler's annotation processing reads it.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface async {
}
