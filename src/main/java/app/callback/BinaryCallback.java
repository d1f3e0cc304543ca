package app.callback;

/** A two-argument callback (kotlin.jvm.functions.Function2) under the name the Java callbacks implement. */
public interface BinaryCallback extends kotlin.jvm.functions.Function2<Object, Object, Object> {
}
