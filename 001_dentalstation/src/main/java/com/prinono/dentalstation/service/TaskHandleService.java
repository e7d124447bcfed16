/*
 * Declares one task handler for request type T. It reports which task types it serves, derives its
 * request class by reflection, and handles a task into local files. It also receives ack
 * callbacks, with an optional count check plus after-ack and final hooks. Only handleTypes,
 * handleTask and handleCallback must be implemented; every other member has a default.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.CallbackDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.BaseUploadTaskReq;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 任务执行处理service
 */
public interface TaskHandleService<T extends BaseUploadTaskReq> {

    /**
     * 任务类型
     */
    Set<TaskTypeEnum> handleTypes();

    /**
     * 获取请求参数类
     */
    @SuppressWarnings({"unchecked"})
    default Class<T> taskRequestClass() {
        // Reads the first generic interface of the concrete class, so an implementation must list
        // TaskHandleService<ConcreteType> as its first interface. If that interface is not
        // parameterized, this cast throws ClassCastException.
        ParameterizedType type = (ParameterizedType) getClass().getGenericInterfaces()[0];
        Type actualTypeArgument = type.getActualTypeArguments()[0];
        try {
            // Class.forName uses the type name. A type variable such as T, or an unknown name,
            // throws ClassNotFoundException, which is rethrown unchecked as RuntimeException.
            return (Class<T>) Class.forName(actualTypeArgument.getTypeName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 任务数量，用于校验ack是否全部接收，默认写0直接跳过校验逻辑
     */
    default int taskCount(T taskReq) {
        return 0;
    }

    /**
     * 处理任务
     */
    List<LocalFileDto> handleTask(T taskReq);

    /**
     * 是否接收本次ack回调，命中ack回调处理
     * 默认直接接收
     */
    default boolean acceptCount(CallbackDto callbackDto) {
        return true;
    }

    /**
     * 任务执行ack/回调
     */
    void handleCallback(CallbackDto callbackDto);

    /**
     * ack之后的操作
     */
    default void afterCallback(CallbackDto callbackDto, int currentCount, int allCount) {

    }

    /**
     * 最终回调，在任务过程结束之后执行，需要通知前端
     */
    default void finalCallback(TaskLog taskLog) {

    }

    /**
     * Copies the varargs into a new mutable HashSet, which drops duplicates. A null array gives an
     * empty set, so handleTypes can return asTypes(...) directly.
     */
    default Set<TaskTypeEnum> asTypes(TaskTypeEnum... types) {
        Set<TaskTypeEnum> asTypes = new HashSet<>();
        if (types != null) {
            asTypes.addAll(Arrays.asList(types));
        }
        return asTypes;
    }
}
