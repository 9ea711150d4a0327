/*
 * Receives a query's outcome: onCompleted with its data, or onFailed with the error.
 */
package com.dortaro.moca.core;

public interface MOCAQueryListener<T>
{
    public void onCompleted(T data);

    public void onFailed(Exception e);
}
