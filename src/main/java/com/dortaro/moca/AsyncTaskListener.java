/*
 * Callback pair for an async task: success gets the response, failure gets the error.
 */
package com.dortaro.moca;

public interface AsyncTaskListener<ResponseType, ErrorType> {

	void success(ResponseType response);

	void failure(ErrorType error);

}
