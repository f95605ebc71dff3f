package com.peldatia.band.annotations.annotation;

import com.peldatia.band.annotations.api.Scheme;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a GET call. The path in value has no host, and its prefix decides which
 * response parser is used.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Get {
	
	/**
	 * host가 포함되지 않은 url을 지정한다.
	 * @return
	 */
    String value();
    
    /**
	 * 해당 url의 scheme을 지정한다.
	 * <ul>
	 * 	<li><code>CONDITIONAL</code>: 조건에 따라 http 또는 https로 지정</li>
	 * 	<li><code>HTTP</code>: http</li>
	 * 	<li><code>HTTPS</code>: https</li>
	 * </ul>
	 * @return
	 */
    Scheme scheme() default Scheme.CONDITIONAL;
    
	/**
	 * Defaults to false, the same as in Post and Batch.
	 */
	boolean isMockable() default false;

    /**
     * 호출 결과에 대한 checksum 알고리즘
     * @return
     */
    String checksumAlgorithm() default "";
}
