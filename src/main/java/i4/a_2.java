package i4;

/** A no-argument callback (kotlin.jvm.functions.Function0) under the name the Java callbacks implement. */
public interface a_2 extends kotlin.jvm.functions.Function0<Object> {
}
