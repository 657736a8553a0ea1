package com.melvetra.pushcard.entities;

/**
 * The outcome of a backend call: either a result or the error code that api/ErrorMessages maps.
 */
public class Result<T> {

    public T result;
    public String error;

    public boolean isSuccess() {
        return error == null;
    }
}
