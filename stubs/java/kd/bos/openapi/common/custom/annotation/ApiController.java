// Stand-in of the platform's kd.bos API, not the real platform: a class of OpenAPI methods under an app (value).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ApiController {

    String value();

    String desc() default "";
}
