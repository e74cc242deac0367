/*
 * Captures a generic Java Type at runtime and wraps it in a value object keyed by its canonical
 * form. A subclass made with a type argument, such as an anonymous new TypeToken<List<String>>()
 * {}, has that argument read from its generic superclass. fromClass and fromType wrap a known Type
 * directly. Either way the type is canonicalized once, and its raw class and hash code are
 * computed and stored, so equality, hashing and printing all work on the canonical form.
 */
package typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    final Type type;

    final Class<? super T> rawType;

    final int hash;

    /**
     * Must run from a subclass that supplies T; a subclass that extends the raw TypeToken makes
     * getSuperclassTypeArgument throw.
     */
    protected TypeToken() {
        this.type =
                getSuperclassTypeArgument(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        this.hash = type.hashCode();
    }

    public static <T> TypeToken<T> fromClass(Class<T> type) {
        return new TypeToken<>(type);
    }

    public static TypeToken<?> fromType(Type type) {
        return new TypeToken<>(type);
    }

    /**
     * Returns the type from super class's type parameter in {@link $Gson$Types canonical form}.
     */
    static Type getSuperclassTypeArgument(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A plain Class here means no type argument was written, so there is nothing to capture.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    /**
     * Gets underlying {@code Type} instance.
     */
    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object other) {
        // Compares canonical types structurally, so two tokens built from different Type objects
        // describing the same type are equal.
        return other instanceof TypeToken && $Gson$Types.equals(type, ((TypeToken) other).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }

    TypeToken(Type type) {
        // Rejects a null type before canonicalizing it.
        this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }
}
