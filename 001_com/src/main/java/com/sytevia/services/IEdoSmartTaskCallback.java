package com.sytevia.services;

import java.util.List;

import com.sytevia.task.Task;

/** Result of a task-list query; the list is never null and may be changed by the receiver. */
public interface IEdoSmartTaskCallback {
    void callback(int result, List<Task> tasks, Object userData);
}
