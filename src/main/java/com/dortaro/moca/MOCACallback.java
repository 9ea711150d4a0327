package com.dortaro.moca;

/**
 * Receives the outcome of an asynchronous MOCA operation: success with its result, or failure
 * with the MOCAException that describes the error.
 */
public interface MOCACallback<T> {

    void success(T value);

    void failure(MOCAException e);
}
