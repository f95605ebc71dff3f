package com.peldatia.band.annotations.annotation;

import com.peldatia.band.annotations.api.Scheme;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 조립 주소를 추출하고자 하는 메소드에 선언한다.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Url {

	/**
	 * host가 포함되지 않은 url을 지정한다.
	 * @return
	 */
    String value();

    /**
	 * 해당 url의 scheme을 지정한다.
	 * <ul>
	 * 	<li><code>HTTP</code>: http</li>
	 * 	<li><code>HTTPS</code>: https</li>
	 * </ul>
	 * @return
	 */
    Scheme scheme() default Scheme.HTTP;
	
}
