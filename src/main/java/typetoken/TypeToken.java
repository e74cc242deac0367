package typetoken;

import internal.Preconditions;
import internal.Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    final Type type;

    final Class<? super T> rawType;

    final int hash;

    protected TypeToken() {
        this.type =
                getSuperclassTypeArgument(getClass());
        this.rawType = (Class<? super T>) Types.rawType(type);
        this.hash = type.hashCode();
    }

    public static <T> TypeToken<T> fromClass(Class<T> type) {
        return new TypeToken<>(type);
    }

    public static TypeToken<?> fromType(Type type) {
        return new TypeToken<>(type);
    }

    /**
     * Returns the type from super class's type parameter in {@link Types canonical form}.
     */
    static Type getSuperclassTypeArgument(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return Types.canonicalize(parameterized.getActualTypeArguments()[0]);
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
        return other instanceof TypeToken && Types.equals(type, ((TypeToken) other).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return Types.typeToString(type);
    }

    TypeToken(Type type) {
        this.type = Types.canonicalize(Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) Types.rawType(this.type);
        this.hash = this.type.hashCode();
    }
}
