package com.sytevia.services;

/**
 * Result of an asynchronous data-service call: the data service itself, a task list, a recipe list,
 * a string or a task, depending on the call.
 */
public interface IEdoDataCallback {
    void callback(int result, Object data);
}
