package com.peldatia.band.annotations.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * WebUrls에 들어갈 클래스에 선언한다.
 * 공통 Host정보를 정의한다.
 *
 */
@Target(ElementType.TYPE)
@Retention (RetentionPolicy.CLASS)
public @interface Urls {
	// Host shared by every web url method in the annotated class.
	String host();
}
