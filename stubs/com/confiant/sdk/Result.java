// Stand-in for the Confiant ad-quality SDK, com.confiant.sdk.Result: a value or an error.
package com.confiant.sdk;

public abstract class Result<V, E> {

    private Result() {
    }

    public static final class Success<V, E> extends Result<V, E> {
        private final V value;

        public Success(V value) {
            this.value = value;
        }

        public V getValue() {
            return value;
        }
    }

    public static final class Failure<V, E> extends Result<V, E> {
        private final E error;

        public Failure(E error) {
            this.error = error;
        }

        public E getError() {
            return error;
        }
    }
}
