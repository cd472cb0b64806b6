// Stand-in for Firebase Realtime Database's IgnoreExtraProperties: marks a class whose stored
// data may hold keys it has no field for. The stand-in's mapping ignores such keys for every class.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
