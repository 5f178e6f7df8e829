package almero.connector.commons.immutables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.immutables.value.Value;

/**
 * Marks an interface whose {@code ImmutableX} class Immutables generates, with JavaBean accessors and plain builder
 * methods. The compiler needs {@code -Aimmutables.annotation=almero.connector.commons.immutables.ImmutablePojo}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
@Value.Style(get = {"get*", "is*"}, init = "*")
public @interface ImmutablePojo {
}
